// Stand-in for the maps library's MapView: not the real library. No map tiles are drawn: it is a
// plain ViewGroup, inflatable from a layout, that keeps a centre, a zoom and a list of overlays,
// fills itself with one plain colour (darker in satellite mode), draws its overlays on top, pans
// when dragged and offers touches and taps to its overlays (topmost first).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	private boolean satellite;
	private List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private MapController controller = new MapController(this);
	private Projection projection = new Projection(this);
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
		}
		return zoomControls;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child fills the whole view here, unlike the maps library, which places
			// children by MapView.LayoutParams.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(230, 228, 220));
		for (Overlay overlay : overlays) {
			// Overlays are drawn once, with shadow false; the maps library draws a shadow pass
			// first.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		List<Overlay> top = new ArrayList<Overlay>(overlays);
		Collections.reverse(top);
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			moved |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (moved) {
				// Dragging moves the map with the finger, so the centre goes the other way.
				double scale = projection.scale();
				center = new GeoPoint((int) Math.round(center.getLatitudeE6() + (y - lastY) / scale),
						(int) Math.round(center.getLongitudeE6() - (x - lastX) / scale));
				lastX = x;
				lastY = y;
				invalidate();
			}
			break;
		}
		for (Overlay overlay : top) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
			GeoPoint p = projection.fromPixels((int) x, (int) y);
			for (Overlay overlay : top) {
				if (overlay.onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
