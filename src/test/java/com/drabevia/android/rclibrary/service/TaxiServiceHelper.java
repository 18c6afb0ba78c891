package com.drabevia.android.rclibrary.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.state.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.taxi.TaxiServiceStandIn;

/**
 * Sets up what the app sets before any command (AppProperties against a fresh taxi stand-in, a
 * device at a place, a new AppState), and collects the messages the commands send its handler.
 */
class TaxiServiceHelper {

	final TaxiServiceStandIn taxi;
	final List<Message> messages = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the original once handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	TaxiServiceHelper(double latitude, double longitude) throws Exception {
		taxi = TaxiServiceStandIn.start();
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
		prefs.edit().putString(AppProperties.baseServerURLKey, taxi.baseServerURL()).commit();
		AppProperties props = new AppProperties();
		props.setSharedPreferences(prefs);
		props.setAppProperty(AppProperties.AppNameKey, false);
		props.setDeviceID("device-1");
		props.setFileDir(context.getFilesDir());
		props.setAppProperty("latitude", latitude);
		props.setAppProperty("longitude", longitude);
		props.setAppProperty("accuracy", 10.0);
		new AppState();
	}

	/** Sends the command as the app does and returns the message "what" it leads to. */
	Message send(ServerCommand command, int what) throws Exception {
		// Cleared so a message from an earlier command with the same "what" cannot match.
		messages.clear();
		ServerCommand.sendCommand(command);
		return await(what);
	}

	Message await(int what) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		// Polls for up to 15 s every 10 ms; idle() delivers the handler messages posted so far.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Rebuilt on each pass, so the failure lists only the last set seen.
			seen.clear();
			for (Message m : messages) {
				if (m.what == what)
					return m;
				seen.add(m.what);
			}
		}
		fail("no message " + what + ", got " + seen);
		return null;
	}

	/** Logs the seeded user in on this device and books Midtown Cab Co (101) at Times Square. */
	void book() throws Exception {
		// Each send waits for its own message, so login, provider, address and booking happen
		// strictly in turn.
		send(new AssociateUserCommand(handler, "pat@example.com", "secret1"), 9);
		AppState.getInstance().setCurrentProvider(new Provider(new JSONObject().put("id", "101")));
		send(new ConfirmAddressCommand(handler, "Times Square"), 6);
		send(new BookCommand(handler, "Ring twice & wait", null), 12);
	}
}
