/*
 * Loads the marker bitmap once in the constructor. In each non-shadow draw pass, it projects the
 * latest fix to screen pixels and paints the marker there, without calling the base class's
 * drawing.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.drabevia.android.wowtaxi.R;

/**
 * The device's location overlay, drawing the fix with the app's own my_location marker centred on
 * it.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

    private Bitmap bm;

    public FixedMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.my_location);
        bm = bitmapDrawable.getBitmap();
    }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      GeoPoint geoPoint = getMyLocation();
      // The shadow pass draws nothing, and neither does a pass with no fix yet.
      if (!shadow && geoPoint != null) {
          Point point = mapView.getProjection().toPixels(geoPoint, null);
          // The shifts halve the bitmap size to centre it: a 32x32 marker at pixel (100,200) is
          // drawn from (84,184).
          canvas.drawBitmap(bm, point.x - (bm.getWidth() >> 1), point.y - (bm.getHeight() >> 1), new Paint());
      }
  }
}
