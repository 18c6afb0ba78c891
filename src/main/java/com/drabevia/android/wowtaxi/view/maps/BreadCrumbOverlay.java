/*
 * Draws one bread-crumb marker on a Google map and shows its title and subtitle in a toast when
 * the marker is tapped. The marker's latitude and longitude are scaled by Constants.MILLION into
 * the integer E6 form that GeoPoint takes, projected to screen pixels, and the crumb_dot bitmap is
 * drawn there. Each draw stores the bitmap's screen bounds in rect under this object's lock, and
 * onTap tests the tapped pixel against that rect, so a tap can only hit after a draw and before
 * clearRect. The paint getters create their Paint objects on first use and reuse them afterwards.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.model.BreadCrumbMarker;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

public class BreadCrumbOverlay extends Overlay {
    
    private Context context;
    private BreadCrumbMarker breadCrumb;
    private Bitmap bm;
    private Rect rect;
    /**
     * Created on demand by the getters below; the title paint takes its typeface from the subtitle
     * paint.
     */
    private Paint innerPaint, borderPaint, titleTextPaint, subTitleTextPaint;
    /**
     * Border is the margin between the bubble edge and its text; pad is the vertical gap between
     * the title and subtitle lines.
     */
    private final int border = 12;
    private final int pad = 8;

    public BreadCrumbOverlay(Context _context, BreadCrumbMarker _marker) {
        context = _context;
        breadCrumb = _marker;
        // The drawable is cast to BitmapDrawable, so this resource must be a plain bitmap or the
        // cast throws ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.crumb_dot);
        bm = bitmapDrawable.getBitmap();
        rect = null;
    }
    
 
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      // Overlay.draw is called for a shadow pass and a normal pass; the marker is drawn only in
      // the normal pass.
      if (!shadow) {
          int latitudeE6 = (int) (breadCrumb.getCarLatitude() * Constants.MILLION);
          int longitudeE6 = (int) (breadCrumb.getCarLongitude() * Constants.MILLION);
          
          GeoPoint geoPoint =  new GeoPoint(latitudeE6, longitudeE6);
          Point point = mapView.getProjection().toPixels(geoPoint, null);

          int wid = bm.getWidth();
          int ht = bm.getHeight();
          // The bitmap is centered horizontally on the point and hangs below it: a 10 px wide
          // bitmap at x=100 is drawn from x=95, with its top edge at point.y.
          int x = point.x - (wid >> 1);
          int y = point.y;
          canvas.drawBitmap(bm, x, y, new Paint());

          // Records the drawn bounds for onTap, on the same monitor that getRect and clearRect
          // use.
          synchronized(this) {
              rect = new Rect(x, y, x + wid, y + ht);
          }
      }
  }

  @Override
  public boolean onTap(GeoPoint p, MapView mapView) {
    boolean ret = false;
    Point point = mapView.getProjection().toPixels(p, null);
    
    // Taps outside the last drawn bounds, or before any draw, return false so the tap is reported
    // as not handled.
    if (rect != null && rect.contains(point.x, point.y)) {
        String title = breadCrumb.getTitle();
        String subTitle = breadCrumb.getSubtitle();
        String message = title + "\n" + subTitle;
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Places the toast at the marker's top-left pixel.
        toast.setGravity(Gravity.TOP|Gravity.LEFT, rect.left, rect.top);
        toast.show();
        ret = true;
    }
    return ret;
  }

  /**
   * Lays out a rounded info bubble whose bottom sits on point.y and whose right edge ends half a
   * bitmap width right of point.x. Its height is both line heights plus two borders and the pad,
   * so line heights of 20 and 16 give 20+16+24+8=68 px. Its width is the wider text plus two
   * borders.
   */
  private void drawBubble(Canvas canvas, Point point) {
      String title = breadCrumb.getTitle();
      String subTitle = breadCrumb.getSubtitle();
      subTitleTextPaint = getSubTitleTextPaint();
      titleTextPaint = getTitleTextPaint();
      int titleHt = (int)(-titleTextPaint.ascent() + titleTextPaint.descent());
      int subTitleHt = (int)(-subTitleTextPaint.ascent() + subTitleTextPaint.descent());
      int ht = titleHt + subTitleHt + (2 * border) + pad;
      int titleWid = (int)titleTextPaint.measureText(title);
      int subTitleWid = (int)subTitleTextPaint.measureText(subTitle);
      int wid = (Math.max(titleWid, subTitleWid) + (2 * border));
      int left = point.x - wid + (bm.getWidth() >> 1);
      int top = point.y - ht;
      int right = left + wid;
      int bottom = point.y;
      RectF infoWindowRect = new RectF(left, top, right, bottom);

      // Draws the fill first and then the 2 px white stroke, so the outline lies over the
      // translucent fill.
      canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
      canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());
      // The title baseline is one border plus the title ascent below the bubble top, so the tops
      // of the glyphs sit one border inside the edge.
      int x = left + border;
      int y = top + border + (int)-titleTextPaint.ascent();
      canvas.drawText(title, x, y, getTitleTextPaint());
      canvas.drawText(subTitle, x, y + titleHt + pad, getSubTitleTextPaint());

      // Replaces the marker bounds with a rect that runs from the title's baseline origin to the
      // bubble's bottom-right corner.
      synchronized(this) {
          rect = new Rect(x, y, right, bottom);
      }
  }

  /**
   * Builds a new GeoPoint from the marker's current coordinates on each call, using the same
   * scaling as draw.
   */
  public GeoPoint getGeoPoint() {
      int latitudeE6 = (int) (breadCrumb.getCarLatitude() * Constants.MILLION);
      int longitudeE6 = (int) (breadCrumb.getCarLongitude() * Constants.MILLION);
      
      GeoPoint geoPoint =  new GeoPoint(latitudeE6, longitudeE6);
      return geoPoint;
  }   
  
  /**
   * Returns the bounds from the last draw, or null before any draw or after clearRect.
   */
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
  
  private Paint getInnerPaint() {
      if (innerPaint == null) {
          innerPaint = new Paint();
          // An alpha of 192 out of 255 makes the dark gray fill partly transparent.
          innerPaint.setARGB(192, 75, 75, 75);
          innerPaint.setAntiAlias(true);
      }
      return innerPaint;
  }
  private Paint getBorderPaint() {
      if (borderPaint == null) {
          borderPaint = new Paint();
          borderPaint.setARGB(255, 255, 255, 255);
          borderPaint.setAntiAlias(true);
          borderPaint.setStyle(Style.STROKE);
          borderPaint.setStrokeWidth(2);
      }
      return borderPaint;
  }
  private Paint getSubTitleTextPaint() {
      if (subTitleTextPaint == null) {
          subTitleTextPaint = new Paint();
          subTitleTextPaint.setARGB(255, 255, 255, 255);
          subTitleTextPaint.setAntiAlias(true);
      }
      return subTitleTextPaint;
  }
  /**
   * Derives a bold version of the subtitle typeface, creating the subtitle paint first if needed,
   * so both lines use one font family.
   */
  private Paint getTitleTextPaint() {
      if (titleTextPaint == null) {
          titleTextPaint = new Paint();
          titleTextPaint.setARGB(255, 255, 255, 255);
          titleTextPaint.setAntiAlias(true);
          subTitleTextPaint = getSubTitleTextPaint();
          Typeface subTypeface = subTitleTextPaint.getTypeface();
          Typeface typeface = Typeface.create(subTypeface, Typeface.BOLD);
          titleTextPaint.setTypeface(typeface);
      }
      return titleTextPaint;
  }

}
