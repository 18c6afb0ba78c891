package com.drabevia.android.rclibrary.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.state.AppState;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How the models read what the server sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

	@Before
	public void setUp() {
		new AppProperties().setFileDir(RuntimeEnvironment.getApplication().getFilesDir());
		new AppState();
	}

	@Test
	public void addressReadsTheServersLocalTime() throws Exception {
		Address address = new Address(new JSONObject().put("city", "New York").put("state", "NY")
				.put("postal_code", "10036").put("line1", "1 Times Sq").put("formatted_short", "1 Times Sq")
				.put("formatted_long", "1 Times Sq, New York, NY").put("formatted_geocode", "40.757,-73.986")
				.put("current_local_time", "03/14/2012 09:05PM"));
		Calendar at = Calendar.getInstance();
		at.clear();
		at.set(2012, Calendar.MARCH, 14, 21, 5);
		assertEquals(at.getTime(), address.getCurrentTimeDate());
	}

	@Test
	public void paymentMethodWithoutDescriptionHasAnEmptyLabel() throws Exception {
		PaymentMethod card = new PaymentMethod(new JSONObject().put("id", "c1").put("type", "CreditCard"));
		assertEquals("", card.changePaymentString());
	}

	@Test
	public void userWithoutNamesFromTheServerIsKept() throws Exception {
		User user = AppState.getInstance().getCurrentUser();
		user.update(new JSONObject().put("id", "u1").put("email", "pat@example.com"), true);
		User loaded = new User();
		loaded.load();
		assertEquals("u1", loaded.getPk());
		assertEquals("", loaded.getFirstName());
	}
}
