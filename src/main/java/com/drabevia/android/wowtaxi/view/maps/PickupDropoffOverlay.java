/*
 * Marks a pickup location (green pin) or dropoff location (red pin) on the map and shows its
 * address in a toast when tapped. draw places the pin with its left edge on the point's x and its
 * bottom on the point's y. It also stores a hit rect that is widened by padding pixels on every
 * side, which enlarges the tap target beyond the pin. onTap checks that rect and calls
 * popUpAddress.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.wowtaxi.R;

public class PickupDropoffOverlay extends Overlay {

    private final int padding = 15;
    private Context context;
    private Bitmap bm;
    private GeoPoint geoPoint;
    private Address address;
    private Rect rect;
    /**
     * Time of the last popup, used to allow at most one toast per 2000 ms.
     */
    private long lastPopupTime = 0;

    public PickupDropoffOverlay(Context _context, GeoPoint _geoPoint, Address _address, boolean isDropoff) {
        context = _context;
        geoPoint = _geoPoint;
        address = _address;
        rect = null;
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(isDropoff ? R.drawable.pin_red : R.drawable.pin_green);
        bm = bitmapDrawable.getBitmap();
    }
    
 
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      if (!shadow) {
          int wid = bm.getWidth();
          int ht = bm.getHeight();
          Point point = mapView.getProjection().toPixels(geoPoint, null);
          int x = point.x;
          int y = point.y - ht;

          super.draw(canvas, mapView, shadow);
          canvas.drawBitmap(bm, x, y, new Paint());

          // Example: a 30x40 pin at (100,200) is drawn from (100,160); with 15 px of padding, the
          // hit rect runs from (85,145) to (145,215).
          synchronized(this) {
              x -= padding;
              y -= padding;
              wid += (padding * 2);
              ht += (padding * 2);
              rect = new Rect(x, y, x + wid, y + ht);
          }
      }
  }

  @Override
  public boolean onTap(GeoPoint p, MapView mapView) {
    boolean ret = false;
    Point point = mapView.getProjection().toPixels(p, null);
    
    if (rect != null && rect.contains(point.x, point.y)) {
        popUpAddress();
        ret = true;
    }
    return ret;
  }

  /**
   * Uses the long formatted address and falls back to the short one when the long one is null or
   * blank after trimming. If both are empty, no toast appears, but the 2-second window still
   * restarts.
   */
  private void popUpAddress() {
      long time = System.currentTimeMillis();
      if (time - lastPopupTime > 2000) {
          lastPopupTime = time;
          String add = address.getFormattedLong();
          if (add != null) {
              add = add.trim();
          } else {
              add = "";
          }
          if (add.length() == 0) {
              add = address.getFormattedShort();
          }
          if (add != null) {
              add = add.trim();
          } else {
              add = "";
          }
          if (add.length() != 0) {
              Toast toast = Toast.makeText(context, add, Toast.LENGTH_SHORT);
              // Adding the padding back places the toast at the top-left corner of the pin bitmap.
              toast.setGravity(Gravity.TOP|Gravity.LEFT, rect.left + padding, rect.top + padding);
              toast.show();
          }
      }
  }

  public GeoPoint getGeoPoint() {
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
