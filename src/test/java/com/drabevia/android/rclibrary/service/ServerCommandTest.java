/*
 * Tests ServerCommand against a local HTTPS server: request URLs with device query and nonce hash,
 * retry on invalid_token, and how parsed replies turn into handler messages and AppState changes.
 * The server answers each request with the next queued reply and records its path and query, so a
 * test queues replies first and then reads requests in order. Most tests skip the network and feed
 * JSON straight to parseResults. Messages reach a main-looper handler that Robolectric runs only
 * when the looper is idled, which is why every wait step idles it.
 */
package com.drabevia.android.rclibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.entity.BasicHttpEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerCommandTest {

	/**
	 * Bound to port 0, so the system picks a free port, which setUp then stores as the base URL.
	 */
	private HttpsServer server;
	/**
	 * Filled by tests before a command is sent and consumed one reply per request by the server
	 * thread, hence the concurrent queue.
	 */
	private final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	/**
	 * Blocking, so next can wait for the server thread to record a request.
	 */
	private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final List<String> messages = new ArrayList<String>();
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		// An HTTPS server using the default SSL context.
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			// Stored as raw path plus "?" plus raw query, so expected URLs below are compared in
			// their encoded form.
			requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			byte[] body = replies.remove().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
		// The base URL is stored with no scheme, only "//" and host and port.
		prefs.edit().putString(AppProperties.baseServerURLKey, "//localhost:" + server.getAddress().getPort()).commit();
		AppProperties props = new AppProperties();
		props.setSharedPreferences(prefs);
		// The device id, version and location set here are the values expected in the query string
		// of the first test.
		props.setAppProperty(AppProperties.AppNameKey, false);
		props.setDeviceID("dev-1");
		props.setAppVersion("2.0");
		props.setFileDir(context.getFilesDir());
		props.setAppProperty("latitude", 38.9);
		props.setAppProperty("longitude", -77.0);
		props.setAppProperty("accuracy", 10.0);
		new AppState();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Records "what", plus ":" and the object when there is one, so a test compares
				// plain strings such as "10:Wrong password".
				messages.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
			}
		};
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String hash(String nonce) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The device id set in setUp goes between fixed text and the nonce. Each byte becomes two
		// uppercase hex digits, so a SHA-1 gives 40 characters.
		for (byte b : MessageDigest.getInstance("SHA1").digest(("!-&-dev-1" + nonce + ":-P").getBytes())) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private String next() throws InterruptedException {
		// Waits up to five seconds and returns null if no request came, which then fails the
		// comparison it feeds.
		return requests.poll(5, TimeUnit.SECONDS);
	}

	private void awaitMessages(int count) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 seconds, idling the main looper each time so
		// posted messages are handled; it returns early once enough have arrived.
		for (int i = 0; i < 300 && messages.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> parse(ServerCommand command, String response) {
		// Wraps the reply in the same outer "response" object the server sends, then parses it
		// with no network call.
		command.parseResults("{\"response\":" + response + "}");
		shadowOf(Looper.getMainLooper()).idle();
		// Returns a copy and clears the list, so each parse call sees only its own messages.
		List<String> ret = new ArrayList<String>(messages);
		messages.clear();
		return ret;
	}

	@Test
	public void nonceThenCommandCarryDeviceQueryAndHashOfLastNonce() throws Exception {
		replies.add("{\"response\":{\"origin\":\"v\",\"v\":\"N1\"}}");
		ServerCommand.sendGetNonce(handler);
		awaitMessages(1);
		// No nonce is stored before the first reply, and the expected v is the hash of the text
		// "null".
		assertEquals("/en_US/services/taxi_magic_pay/v?app=wow&app_version=2.0&os_version=" + Build.VERSION.RELEASE
				+ "&device_type=android&identifier=dev-1&brand=wow&uses_metric=0&device_push_disabled=true"
				+ "&latitude=38.9&longitude=-77.0&accuracy=10.0&v=" + hash("null"), next());

		// invalid_token: the same command goes out again, hashed with the nonce that reply brought
		replies.add("{\"response\":{\"invalid_token\":true,\"v\":\"N2\"}}");
		// Two replies are queued for one command: the invalid_token reply and then the reply to
		// the resent command.
		replies.add("{\"response\":{\"origin\":\"settings\",\"v\":\"N3\"}}");
		ServerCommand.sendCommand(new SettingsCommand(handler));
		awaitMessages(2);
		// The first settings request is hashed with N1, the nonce from the earlier reply.
		assertTrue(next().endsWith("&accuracy=10.0&v=" + hash("N1")));
		String resent = next();
		assertTrue(resent, resent.startsWith("/en_US/services/taxi_magic_pay/settings?app=wow&"));
		assertTrue(resent.endsWith("&v=" + hash("N2")));
		// One message each from the nonce command and the settings command. The invalid_token
		// reply adds none.
		assertEquals(Arrays.asList("3", "17"), messages);
		// The nonce from the last reply is the one kept.
		assertEquals("N3", AppProperties.getInstance().getAppProperty("nonce"));
		// Exactly two settings requests went out: no retry beyond the first.
		assertTrue(requests.isEmpty());
	}

	@Test
	public void authedFalseLogsOutALoggedInUserExceptOnLogin() throws Exception {
		User user = AppState.getInstance().getCurrentUser();
		user.setPk("u1");
		Ride ride = AppState.getInstance().getCurrentRide();
		ride.update(new JSONObject("{\"ride\":{\"id\":\"r1\"}}"));

		String notAuthed = "{\"authed\":false,\"associated_message\":\"Wrong password\",\"origin\":\"x\"}";
		// On the associate command, authed false only reports the server's message; the user stays
		// logged in.
		assertEquals(Arrays.asList("10:Wrong password"), parse(new AssociateUserCommand(handler, "a@b.example", "pw"), notAuthed));
		assertTrue(user.isLoggedIn());

		// The same reply to any other command logs the user out and clears the current ride's id.
		assertEquals(Arrays.asList("78"), parse(new SettingsCommand(handler), notAuthed));
		assertFalse(user.isLoggedIn());
		assertEquals("", ride.getRideId());

		// Once the user is logged out, the same reply sends no message at all.
		assertEquals(Arrays.asList(), parse(new SettingsCommand(handler), notAuthed));
	}

	@Test
	public void zoneMessagesPlainAndObjectForms() {
		AppState state = AppState.getInstance();
		state.addDropOffAddress(new Address(true));
		// The zone message comes as a plain string here. The drop-off address added just before
		// must be gone afterwards.
		parse(new SettingsCommand(handler), "{\"origin\":\"x\",\"zone_messages\":{\"zone_message\":\"Plain\"}}");
		assertEquals(Arrays.asList("Plain"), state.getZoneMessages());
		assertTrue(state.getDropOffAddresses().isEmpty());

		// Nested array form: the empty entry is dropped, giving ["A", "B"].
		parse(new SettingsCommand(handler), "{\"origin\":\"x\",\"zone_messages\":{\"zone_message\":{\"zone_message\":[\"A\",\"\",\"B\"]}}}");
		assertEquals(Arrays.asList("A", "B"), state.getZoneMessages());

		// Object form with a "message" key.
		parse(new SettingsCommand(handler), "{\"origin\":\"x\",\"zone_messages\":{\"zone_message\":{\"message\":\"M\"}}}");
		assertEquals(Arrays.asList("M"), state.getZoneMessages());
		assertTrue(state.hasZoneMessages());
	}

	@Test
	public void errorsAreJoinedIntoMessage8() {
		String start = "{\"origin\":\"settings\",\"errors\":{\"error\":";
		// Three errors join as "a, b, and c", with commas and "and" before the last.
		assertEquals(Arrays.asList("8:a, b, and c"), parse(new SettingsCommand(handler), start + "[\"a\",\"b\",\"c\"]}}"));
		// A single error string is trimmed before it is sent.
		assertEquals(Arrays.asList("8:Card declined"), parse(new SettingsCommand(handler), start + "\" Card declined \"}}"));
		// A blank error sends no error message, only the command's usual message.
		assertEquals(Arrays.asList("17"), parse(new SettingsCommand(handler), start + "\" \"}}"));
	}

	@Test
	public void aSingleRatingQuestionReplacesTheOldOnes() {
		String start = "{\"origin\":\"rating_questions\",\"rating_questions\":{\"rating_question\":";
		// Two questions are stored first, so the next reply can be checked to replace them, not
		// add to them.
		parse(new GetDriverRatingQuestionsCommand(handler, "r1"), start
				+ "[{\"id\":\"q1\",\"question\":\"Was the driver courteous?\"},{\"id\":\"q2\",\"question\":\"Was the car clean?\"}]}}");
		// The second reply holds one object instead of an array, and it must leave exactly one
		// question, q3.
		assertEquals(Arrays.asList("56"), parse(new GetDriverRatingQuestionsCommand(handler, "r2"), start
				+ "{\"id\":\"q3\",\"question\":\"Did the driver know the way?\"}}}"));
		Vector<Question> questions = AppState.getInstance().getDriverRatingQuestions();
		assertEquals(1, questions.size());
		assertEquals("q3", questions.get(0).getPK());
	}

	@Test
	public void imageOfUnknownLengthIsSent() {
		// a chunked reply has no content length (-1)
		BasicHttpEntity chunked = new BasicHttpEntity();
		// No length is set on the entity, so its content length stays -1.
		chunked.setContent(new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' }));
		// handleContent is called directly with the entity, as the HTTP layer would.
		new FetchImageCommand(handler, "/images/logos/101.png", "logo").handleContent(chunked);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("35:"));
	}
}
