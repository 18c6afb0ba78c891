/*
 * Draws a callout bubble above the taxi's GPS position that shows the ride's title and subtitle
 * and, when the driver can be messaged, a message button; a tap inside the bubble then opens
 * MDTMessageScreen. The bubble is built from bitmaps in this order: a left cap, filler tiles, a
 * middle anchor tile, more filler tiles and a right cap. The number of filler tiles is chosen so
 * the pieces span the measured text. Each draw stores the bubble's bounds in rect, and onTap tests
 * taps against those bounds.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.view.MDTMessageScreen;

public class MessageTaxiOverlay extends Overlay {
    
    private Context context;
    private Ride ride;
    private Bitmap fillerCallOut;
    private Bitmap middleCallOut;
    private Bitmap leftCapCallOut;
    private Bitmap rightCapCallOut;
    private Bitmap messageDriverButton;
    private Rect rect;
    private Rect taxiOffset;
    
    /**
     * onTap casts the context to Activity, so it must be one for taps on the bubble to work.
     */
    public MessageTaxiOverlay(Context _context, Ride _ride, Rect _taxiOffset) {
        context = _context;
        ride = _ride;
        BitmapDrawable fillerCalloutDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.callout_view_background);
        fillerCallOut  = fillerCalloutDrawable.getBitmap();
        BitmapDrawable middleCalloutDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.callout_view_bottom_anchor);
        middleCallOut  = middleCalloutDrawable.getBitmap();
        BitmapDrawable leftCapCalloutDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.callout_view_left_cap);
        leftCapCallOut  = leftCapCalloutDrawable.getBitmap();
        BitmapDrawable rightCapCalloutDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.callout_view_right_cap);
        rightCapCallOut  = rightCapCalloutDrawable.getBitmap();
        BitmapDrawable messageDriverButtonDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.message_button);
        messageDriverButton  = messageDriverButtonDrawable.getBitmap();
        rect = null;
        taxiOffset = _taxiOffset;
    }
    
 
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      // While the ride has no GPS fix, nothing is drawn and rect keeps its previous value.
      if (!shadow && ride.isGpsAvailable()) {
          // The anti-alias, subpixel text and kerning flags apply to both the bitmaps and the text
          // drawn with this paint.
          Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
          boolean driverMessagable = ride.driverMessagable();
          
          int latitudeE6 = (int) (ride.getCarLatitude() * Constants.MILLION);
          int longitudeE6 = (int) (ride.getCarLongitude() * Constants.MILLION);
          
          GeoPoint geoPoint =  new GeoPoint(latitudeE6, longitudeE6);
          Point point = mapView.getProjection().toPixels(geoPoint, null);
          
          int leftCapCallOutWidth = leftCapCallOut.getWidth();
          int rightCapCallOutWidth = rightCapCallOut.getWidth();
          int fillerCallOutWidth = fillerCallOut.getWidth();
          int middleCallOutWidth = middleCallOut.getWidth(); 
          int middleCallOutHeight = middleCallOut.getHeight(); 
          String title = ride.getTitle();
          String subTitle = ride.getSubTitle();
          painter.setColor(Color.WHITE);
          painter.setTextSize(22);
          // The title is measured with fake bold on because it is drawn bold; the subtitle is
          // measured and drawn without it.
          painter.setFakeBoldText(true); 
          Rect titleRect = new Rect();
          painter.getTextBounds(title, 0, title.length(), titleRect);
          painter.setFakeBoldText(false);
          Rect subTitleRect = new Rect();
          painter.getTextBounds(subTitle, 0, subTitle.length(), subTitleRect);
          // The text area is the wider of the two lines plus 40 px of side margin.
          int textWidth = (Math.max(titleRect.width(), subTitleRect.width()) + 40);
          int messageDriverButtonWidth = 0;          
          if (driverMessagable) {
              messageDriverButtonWidth = messageDriverButton.getWidth() + 10;
          }
          // Integer division rounds toward zero, so the tiles can fall short of the text by up to
          // one tile width. Example: text 200, no button, caps of 20 and 20, a middle of 40 and a
          // filler of 10 give (200-80)/10=12 tiles and a 200 px bubble. If the fixed pieces are
          // already wider than the text, the count is zero or less and no filler tile is drawn.
          int numberOfFillerSpacers = (textWidth + messageDriverButtonWidth - leftCapCallOutWidth - middleCallOutWidth - rightCapCallOutWidth) / fillerCallOutWidth;
          int messageOverlayWidth = (fillerCallOutWidth * numberOfFillerSpacers) + leftCapCallOutWidth + middleCallOutWidth + rightCapCallOutWidth;
          // Centers the bubble on the car; its bottom edge lands 10 px below point.y, where
          // TaxiOverlay draws the top of the taxi icon.
          int x = point.x - (messageOverlayWidth>>1);
          int y = point.y - middleCallOutHeight + 10;
          canvas.drawBitmap(leftCapCallOut, x, y, painter);
          x += leftCapCallOutWidth;
          // Half of the filler tiles go left of the anchor tile and the rest go right, so 13 tiles
          // split as 6 and 7.
          for (int i=0; i<numberOfFillerSpacers/2; ++i) {
              canvas.drawBitmap(fillerCallOut, x, y, painter);
              x += fillerCallOutWidth;
          }
          canvas.drawBitmap(middleCallOut, x, y, painter);
          x += middleCallOutWidth;
          for (int i=numberOfFillerSpacers/2; i<numberOfFillerSpacers; ++i) {
              canvas.drawBitmap(fillerCallOut, x, y, painter);
              x += fillerCallOutWidth;
          }
          canvas.drawBitmap(rightCapCallOut, x, y, painter);
          // Text starts 20 px inside the bubble, with the title baseline 30 px below the bubble
          // top and the subtitle one title height plus 10 px lower.
          x = point.x - (messageOverlayWidth>>1) + 20;
          y += 30;
          painter.setFakeBoldText(true);  
          canvas.drawText(title, x, y, painter);
          painter.setFakeBoldText(false);
          canvas.drawText(subTitle, x, y + titleRect.height() + 10, painter);
          if (driverMessagable) {
              painter.setColor(Color.DKGRAY);
              // A dark gray rounded rect, 1 px larger than the button on every side, frames it;
              // the button's top-left sits 30 px left of the text area's right end and 20 px above
              // the title baseline.
              canvas.drawRoundRect(new RectF(x + textWidth - 31, y - 21, x + textWidth - 29 + messageDriverButton.getWidth(), y - 19 + messageDriverButton.getHeight()), 10, 10, painter);
              canvas.drawBitmap(messageDriverButton, x + textWidth - 30, y - 20, painter);
          }
          
          // x and y were advanced while drawing, so the bubble origin is recomputed before its
          // bounds are stored.
          x = point.x - (messageOverlayWidth>>1);
          y = point.y - middleCallOutHeight + 10;
          synchronized(this) {
              rect = new Rect(x, y, x + messageOverlayWidth, y + middleCallOutHeight);
          }
      }
  }

  @Override
  public boolean onTap(GeoPoint p, MapView mapView) {
    boolean ret = false;
    Point point = mapView.getProjection().toPixels(p, null);
    
    // Taps in the bubble do nothing unless the driver is messagable at tap time; when handled, the
    // message screen is started with request code 0.
    if (rect != null && rect.contains(point.x, point.y) && ride.driverMessagable()) {
        Intent i =  new Intent(context, MDTMessageScreen.class);
        ((Activity)context).startActivityForResult(i, 0);
        ret = true;
    } 
    return ret;
  }
  
}
