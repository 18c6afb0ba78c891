// Stand-in for the taxi service that rclibrary's commands call: not the real service; a small
// https server on this machine that answers every command from the state it keeps.
package standin.taxi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Serves GET {@code /en_US/services/taxi_magic_pay/<command>?...} over https on localhost, with
 * the key store named by {@code javax.net.ssl.keyStore}. Point the app at it with the
 * {@code baseServerURL} preference set to {@link #baseServerURL()}.
 *
 * <p>Every answer is {@code {"response":{"origin":<command>,"v":<nonce>,...}}}. The {@code v}
 * command gives the device (by {@code identifier}) a new nonce; every other request must carry
 * {@code v} = the SHA-1 the app makes from it, else the answer is {@code invalid_token} (the app
 * then sends again). Errors come as {@code errors.error}. Commands for an account answer
 * {@code authed:false} with an error while the device has no user ({@code credit_cards}: no cards).
 *
 * <p>Known places (find_reference_location; a search takes the zone message of the city within 30
 * miles): New York NY (40.7580,-73.9855), Boston MA (42.3601,-71.0589; plain zone message), San
 * Francisco CA (37.7793,-122.4193; html zone message), Chicago IL (41.8781,-87.6298).
 *
 * <p>Known addresses (found by their words, e.g. "Times Square" or "350 5th Ave"; a
 * formatted_geocode "lat,lng" gives the known address within 0.1 mile or an address made for the
 * point): Times Square, 1 Times Sq, New York (40.7570,-73.9862); Grand Central Terminal, 89 E 42nd
 * St, New York (40.7527,-73.9772); Empire State Building, 350 5th Ave, New York (40.7484,-73.9857);
 * 100 Broadway, New York (40.7081,-74.0110) and 100 Broadway, Brooklyn (40.7106,-73.9633), so
 * "100 Broadway" gives pick_address; JFK Airport (40.6441,-73.7822, airport); South Station, Boston
 * (42.3523,-71.0552); Logan Airport (42.3656,-71.0096, airport); Ferry Building, San Francisco
 * (37.7955,-122.3937); SFO Airport (37.6213,-122.3790, airport); Union Station, Chicago
 * (41.8789,-87.6403).
 *
 * <p>Providers (id, name, kind, centre, miles served): 101 Midtown Cab Co, bookable taxi
 * (40.7549,-73.9840, 8); 102 Hudson Radio Taxi, bookable cash-only taxi (40.7831,-73.9712, 3:
 * serves Times Square, not 100 Broadway, which gives the mismatch search); 103 Empire Black Car,
 * unbookable sedan (40.7549,-73.9840, 15); 104 Gotham Sedans, bookable sedan, delayed billing
 * (40.7549,-73.9840, 30; airline and flight asked at airports); 201 Harbor Taxi, bookable
 * (42.3601,-71.0589, 10); 202 Back Bay Cabs, unbookable (42.3503,-71.0810, 5); 301 Golden Gate
 * Cab, bookable (37.7793,-122.4193, 15); 302 Bay Sedans, bookable sedan, delayed billing (same
 * centre, 25); 401 Lakeshore Taxi, bookable (41.8781,-87.6298, 10). Logos: PNG at each
 * mobile_logo_path {@code /images/logos/<id>.png}.
 *
 * <p>One user exists: Pat Rider, pat@example.com, phone 2125550100, password "secret1", with the
 * card c1 (Visa 1111). A booked ride moves on with each detail call: booked, dispatched (car 1.2
 * then 0.6 miles away), on_site, meter_on, each change with a mobile ride alert.
 */
public class TaxiServiceStandIn {

	private static final String SERVICE_PATH = "/en_US/services/taxi_magic_pay/";

	private final HttpsServer server;
	private final Service service = new Service();

	private TaxiServiceStandIn(HttpsServer server) {
		this.server = server;
	}

	/** Starts the service on a free port of localhost. */
	public static TaxiServiceStandIn start() throws IOException {
		try {
			char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
			try {
				keys.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(factory.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			final TaxiServiceStandIn standIn = new TaxiServiceStandIn(server);
			server.createContext("/", exchange -> standIn.handle(exchange));
			server.start();
			return standIn;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The value for the app's baseServerURL preference. */
	public String baseServerURL() {
		return "//localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Raises a mobile ride alert on a ride, as its provider would: "provider_cancel" cancels the
	 * ride, "ride_not_dispatched" keeps it from being dispatched.
	 */
	public synchronized void raiseAlert(String rideId, String code, String title, String message) throws Exception {
		service.alert(service.rides.get(rideId), code, title, message);
	}

	/** The commands received so far with their own parameters, e.g. "phoned_provider?provider_id=101". */
	public synchronized List<String> received() {
		return new ArrayList<String>(service.received);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/images/logos/") && Seed.provider(path.substring(14).replace(".png", "")) != null) {
				body = logo(path.substring(14).replace(".png", ""));
				type = "image/png";
			} else {
				if (!path.startsWith(SERVICE_PATH)) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				body = answer(path.substring(SERVICE_PATH.length()), exchange.getRequestURI().getRawQuery())
						.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("<!DOCTYPE html><p>" + e + "</p>").getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String command, String query) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// the command's own parameters come before the device's, which start at "app"
		String own = "";
		boolean deviceQuery = false;
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			deviceQuery |= key.equals("app");
			if (!deviceQuery)
				own += (own.length() == 0 ? "" : "&") + key + "=" + value;
			p.put(key, p.containsKey(key) && key.endsWith("[]") ? p.get(key) + "," + value : value);
		}
		command = command.replace(".json", "");
		service.received.add(command + (own.length() == 0 ? "" : "?" + own));
		String identifier = p.containsKey("identifier") ? p.get("identifier") : "";
		Service.Device device = service.device(identifier);
		String origin = command.equals("save_rating") ? "record_questions" : command;
		JSONObject response;
		if (!command.equals("v") && !sha1("!-&-" + identifier + device.nonce + ":-P").equals(p.get("v"))) {
			if (device.nonce == null)
				device.nonce = service.newNonce();
			response = new JSONObject().put("invalid_token", true);
		} else {
			response = service.answer(command, p, device);
		}
		response.put("origin", origin).put("v", device.nonce);
		return new JSONObject().put("response", response).toString();
	}

	private static String decode(String raw) {
		try {
			// a "+" reaches the service as sent: it is not a space here
			return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return raw;
		}
	}

	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes()))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** A plain logo: one solid square whose colour comes from the provider id. */
	private static byte[] logo(String id) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() % 12) / 12f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
