/*
 * Draws the yellow taxi icon at the ride's car position whenever GPS is available, and opens or
 * closes a MessageTaxiOverlay callout when the icon is tapped. draw centers the icon horizontally
 * on the car's projected point, with the icon's top edge at that point, and records its bounds in
 * rect for onTap. A tap on the icon when no callout is showing adds a new callout to the map's
 * overlay list. Any other tap removes the current callout and clears messageTaxi.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

public class TaxiOverlay extends Overlay {
    
    private Context context;
    private Bitmap bm;
    private Ride ride;
    private Rect rect;
    /**
     * The callout currently on the map, or null when none is shown.
     */
    MessageTaxiOverlay messageTaxi;

    public TaxiOverlay(Context _context, Ride _ride) {
        context = _context;
        ride = _ride;
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.taxi_yellow_small);
        bm = bitmapDrawable.getBitmap();
        rect = null;
        messageTaxi = null;
    }    
 
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      // With no GPS fix, nothing is drawn and rect keeps its last value until clearRect.
      if (!shadow && ride.isGpsAvailable()) {
          int latitudeE6 = (int) (ride.getCarLatitude() * Constants.MILLION);
          int longitudeE6 = (int) (ride.getCarLongitude() * Constants.MILLION);
          
          GeoPoint geoPoint =  new GeoPoint(latitudeE6, longitudeE6);
          Point point = mapView.getProjection().toPixels(geoPoint, null);

          int wid = bm.getWidth();
          int ht = bm.getHeight();
          int x = point.x - (wid >> 1);
          int y = point.y;
          canvas.drawBitmap(bm, x, y, new Paint());

          synchronized(this) {
              rect = new Rect(x, y, x + wid, y + ht);
          }
      }
  }

  @Override
  public boolean onTap(GeoPoint p, MapView mapView) {
    boolean ret = false;
    Point point = mapView.getProjection().toPixels(p, null);
    
    // Tapping the icon while a callout is shown falls into the else branch and closes it, so
    // repeated taps open and close the callout in turn; only opening returns true.
    if (rect != null && rect.contains(point.x, point.y) && messageTaxi == null) {
        messageTaxi = new MessageTaxiOverlay(context, ride, rect);
        mapView.getOverlays().add(messageTaxi);
        ret = true;
    } else {
        if (mapView != null) {
            mapView.getOverlays().remove(messageTaxi);
            messageTaxi = null;
        }
    }
    return ret;
}
  /**
   * Returns null when the ride has no GPS fix.
   */
  public GeoPoint getGeoPoint() {
      GeoPoint geoPoint = null;
      if (ride.isGpsAvailable()) {
          int latitudeE6 = (int) (ride.getCarLatitude() * Constants.MILLION);
          int longitudeE6 = (int) (ride.getCarLongitude() * Constants.MILLION);
          
          geoPoint =  new GeoPoint(latitudeE6, longitudeE6);
      }
      return geoPoint;
  }   
  
  public Rect getRect() {
      synchronized(this) {
          return rect;
      }
  }
  
  public void clearRect() {
      synchronized(this) {
          rect = null;
      }
  }
  
}
