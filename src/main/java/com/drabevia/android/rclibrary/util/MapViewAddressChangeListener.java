/*
 * Receives map events: a touch release with its point and address, a new center's address, or
 * plain movement.
 */
package com.drabevia.android.rclibrary.util;

import android.location.Address;

import com.google.android.maps.GeoPoint;

public interface MapViewAddressChangeListener {
	public void mapTouchUp(GeoPoint location, Address address);
	public void mapCenterChanged(Address address);
	public void mapMovement();
}
