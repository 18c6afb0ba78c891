// Stand-in for the maps library's Projection: not the real library. A plain linear projection
// around the map's centre: 256 * 2^zoom pixels for 360 degrees on both axes (no Mercator).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Pixels per microdegree at the map's zoom.
	 */
	double scale() {
		return 256.0 * Math.pow(2, mapView.zoom) / 360E6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double scale = scale();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double scale = scale();
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale),
				(int) Math.round(center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale));
	}
}
