package com.drabevia.android.wowtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.wowtaxi.view.BusyScreen;
import com.drabevia.android.wowtaxi.view.ProviderListScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun(40.7570, -73.9862); // Times Square
	}

	@After
	public void tearDown() {
		// This runs after every test, including failed ones, so each test starts its own run.
		run.stop();
	}

	/** The launcher's chain (nonce, device state, search) ends on the providers near the device. */
	@Test
	public void launchListsProvidersNearTheDevice() throws Exception {
		ProviderListScreen screen = run.launch().waitFor(ProviderListScreen.class);
		List<String> names = new ArrayList<String>();
		// The names are read in adapter order because the assertion checks that order.
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			names.add(((Provider) screen.getListAdapter().getItem(i)).getName());
		// bookable ones first; none from another city
		assertEquals(Arrays.asList("Midtown Cab Co", "Gotham Sedans", "Hudson Radio Taxi", "Empire Black Car"), names);
		// The first two texts are the heading and then the first provider.
		assertEquals(Arrays.asList("Taxis near New York, NY", "Midtown Cab Co"), AppRun.texts(screen).subList(0, 2));

		// Back on the first screen ends the app.
		screen.onBackPressed();
		run.waitFor(null);
	}

	/** A server that can't be reached leaves the busy screen showing why. */
	@Test
	public void unreachableServerShowsTheError() throws Exception {
		// This must be written before launch so the launch's first request goes to this address;
		// commit writes it at once.
		AppProperties.getInstance().getSharedPreferences().edit().putString(AppProperties.baseServerURLKey, "//localhost:1").commit();
		run.launch().settle();
		assertTrue(run.top() instanceof BusyScreen);
		// The error is shown in a dialog over the busy screen, not on the screen itself.
		assertTrue(AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow()).contains(run.top().getString(R.string.network_error)));
	}
}
