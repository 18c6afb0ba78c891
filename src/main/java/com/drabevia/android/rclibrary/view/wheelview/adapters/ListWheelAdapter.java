package com.drabevia.android.rclibrary.view.wheelview.adapters;

import android.content.Context;

import java.util.List;

/**
 * Wheel adapter over a list: item i shows items.get(i).toString().
 * @param <T> the element type
 */
public class ListWheelAdapter<T> {

    private List<T> items;

    /**
     * @param context the context
     * @param itemResource the item layout; the wheel draws each item's text itself
     * @param items the items
     */
    public ListWheelAdapter(Context context, int itemResource, List<T> items) {
        // The list is kept as given, so later changes to it show on the next draw.
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public CharSequence getItemText(int index) {
        // A null element makes this throw NullPointerException.
        return items.get(index).toString();
    }
}
