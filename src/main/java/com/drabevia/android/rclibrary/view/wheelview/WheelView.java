/*
 * Draws every row's text itself from a ListWheelAdapter, with no child views. onMeasure asks for
 * visibleItems rows of twice the text size. onDraw paints a white background, a highlight band in
 * the vertical middle and the items around currentItem. onTouchEvent turns vertical drags into
 * whole-row steps that change currentItem and redraw.
 */
package com.drabevia.android.rclibrary.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabevia.android.rclibrary.view.wheelview.adapters.ListWheelAdapter;

/**
 * Wheel picker: shows the given number of adapter items, the one in the middle band being the
 * current item (0 at first). Dragging up or down moves the next or previous items into the band.
 */
public class WheelView extends View {

    /**
     * While null, nothing but the background and band is drawn and touches are not consumed.
     */
    private ListWheelAdapter<?> adapter;
    /**
     * onDraw shows visibleItems / 2 rows on each side of the current one, so an even count such as
     * 4 draws 5 rows in a view measured for 4.
     */
    private int visibleItems = 5;
    private int currentItem = 0;
    /**
     * Drag reference point, moved only by whole rows so partial drags carry over.
     */
    private float lastY;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 18 sp text converted to pixels, centred horizontally on the x given to drawText.
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    /**
     * A new adapter always starts at item 0.
     */
    public void setViewAdapter(ListWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private float getItemHeight() {
        // With 18 sp at a scaled density of 2, the text is 36 px and each row 72 px.
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (getItemHeight() * visibleItems), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getItemHeight();
        // A 360 px view with 72 px rows puts the band's top at 144.
        float top = (getHeight() - itemHeight) / 2;
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.rgb(200, 220, 255));
        canvas.drawRect(0, top, getWidth(), top + itemHeight, paint);
        paint.setColor(Color.BLACK);
        if (adapter != null) {
            for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
                if (i >= 0 && i < adapter.getItemsCount()) {
                    // Subtracting half of descent plus ascent moves the baseline so the text sits
                    // centred in its row.
                    float y = top + (i - currentItem) * itemHeight + itemHeight / 2 - (paint.descent() + paint.ascent()) / 2;
                    canvas.drawText(adapter.getItemText(i).toString(), getWidth() / 2f, y, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // One item per item height dragged; dragging up brings the later items in.
                int steps = (int) ((lastY - event.getY()) / getItemHeight());
                if (steps != 0) {
                    // Clamped to the adapter's range; with an empty adapter the upper bound is -1
                    // and the result is 0.
                    currentItem = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
                    // With 72 px rows, a 100 px drag up gives one step and lowers lastY by 72,
                    // leaving 28 px toward the next step.
                    lastY -= steps * getItemHeight();
                    invalidate();
                }
                break;
        }
        // Every event is consumed while an adapter is set.
        return true;
    }
}
