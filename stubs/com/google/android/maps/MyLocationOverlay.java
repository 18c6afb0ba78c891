// Stand-in for the maps library's MyLocationOverlay: not the real library. Takes the device's fix
// from the LocationManager (last known fix, then updates) while enabled, and runs the runOnFirstFix
// runnables on the main thread once a fix is there. It draws nothing itself.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private MapView mapView;
	private LocationManager locationManager;
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setFix(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns false when no location provider is enabled.
	 */
	public boolean enableMyLocation() {
		Location last = null;
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			try {
				locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
				// No location permission: no fix from this provider.
			}
		}
		if (last != null) {
			setFix(last);
		}
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable at once if there is a fix (returns true), else after the first fix.
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			handler.post(runnable);
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	private synchronized void setFix(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		for (Runnable runnable : firstFixRunnables) {
			handler.post(runnable);
		}
		firstFixRunnables.clear();
		mapView.postInvalidate();
	}
}
