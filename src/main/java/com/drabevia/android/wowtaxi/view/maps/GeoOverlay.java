/*
 * Turns map pans into address lookups. When a touch is released, the map center is queued. A
 * background thread started by start() then takes the newest queued point, reverse-geocodes it to
 * one Address, and passes the result to the listener's mapCenterChanged on that thread. A touch
 * move only calls mapMovement. The queue holds at most one point because enqueue clears it before
 * adding, so older centers are dropped. enqueue, dequeue and stop share this object's monitor for
 * wait and notify, and stop clears go so the worker loop ends.
 */
package com.drabevia.android.wowtaxi.view.maps;

import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MapViewAddressChangeListener;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class GeoOverlay extends Overlay implements Runnable {

    Geocoder geoCoder;
    MapViewAddressChangeListener addressChangeListener; 
    private Vector<GeoPoint> queue = new Vector<GeoPoint>();
    private volatile boolean go;

    public GeoOverlay(Geocoder _geoCoder, MapViewAddressChangeListener _addressChangeListener) {
        geoCoder = _geoCoder;
        addressChangeListener = _addressChangeListener;
    }

    /**
     * Returns null for a null point, for an empty geocoder result, or when the lookup throws
     * IOException, which is only printed.
     */
    private Address addressFromPoint(GeoPoint p) {
        Address address = null;
        if (p != null) {
            try {
                List<Address> addresses = geoCoder.getFromLocation(p.getLatitudeE6()/Constants.MILLION, p.getLongitudeE6()/Constants.MILLION, 1);
                if (addresses.size() > 0) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
        return address;
    }
    
    
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        boolean ret = false;
        // Only a release is consumed; moves return false and are left to the map.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = mapView.getMapCenter();
            enqueue(p);
            ret = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            addressChangeListener.mapMovement();
        }
        return ret;
    }
    
    /**
     * Blocks until a point is queued or stop is called; wait releases the monitor so enqueue can
     * run. Returns null when stopped with an empty queue or when interrupted.
     */
    synchronized GeoPoint dequeue() {
        GeoPoint point = null;
        try {
            while (go && queue.size() == 0) {
                wait();
            }
            synchronized (queue) {
                int size = queue.size();
                if (size > 0) {
                    point = queue.remove(size - 1);
                    queue.removeAllElements();
                }
            }
        } catch (InterruptedException e) {
        }
        return point;
    }
    
    public synchronized void enqueue(GeoPoint p) {
        synchronized (queue) {
            queue.removeAllElements();
            queue.add(p);
            notify();
        }
    }
    
    public void start() {
        go = true;
        new Thread(this).start();
    }
    
    public synchronized void stop() {
        go = false;
        notify();
    }
    
    public void run() {
        while (go) {
            GeoPoint p = dequeue();
            Address address = addressFromPoint(p);
            if (go && address != null) {
                addressChangeListener.mapCenterChanged(address);
            }
        }
    }
}
