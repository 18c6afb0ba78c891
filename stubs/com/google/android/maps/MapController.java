// Stand-in for the maps library's MapController: not the real library. Sets the stand-in
// MapView's centre and zoom at once (no animation).
package com.google.android.maps;

public class MapController {

	private MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Zoom is kept between 1 and 21; returns the zoom set.
	 */
	public int setZoom(int zoom) {
		mapView.zoom = Math.max(1, Math.min(21, zoom));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/**
	 * Picks the largest zoom at which both spans (microdegrees) fit into the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = 21;
		while (zoom > 1 && (latSpanE6 * 256.0 * Math.pow(2, zoom) / 360E6 > mapView.getHeight()
				|| lonSpanE6 * 256.0 * Math.pow(2, zoom) / 360E6 > mapView.getWidth())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
