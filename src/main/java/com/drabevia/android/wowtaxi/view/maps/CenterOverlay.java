/*
 * Draws the reticle_black bitmap centered on the map's current center during the normal draw pass,
 * so the reticle stays at the screen center while the map moves. Half the bitmap's width and
 * height are subtracted from the projected point, so a 40x40 reticle at (240,400) is drawn from
 * (220,380).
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
import com.google.android.maps.Overlay;
import com.drabevia.android.wowtaxi.R;

public class CenterOverlay extends Overlay {
    
    Bitmap bm;

    public CenterOverlay(Context context) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.reticle_black);
        bm = bitmapDrawable.getBitmap();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            GeoPoint geoPoint = mapView.getMapCenter();
            Point point = mapView.getProjection().toPixels(geoPoint, null);
            int x = point.x - (bm.getWidth()>>1);
            int y = point.y - (bm.getHeight()>>1);

            super.draw(canvas, mapView, shadow);
            canvas.drawBitmap(bm, x, y, new Paint());
        }
    }
}
