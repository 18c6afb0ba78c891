/*
 * Keeps a car position together with the time it was created and a sequence number, and builds a
 * map-marker title and subtitle from them. Each constructor takes the next value of one static
 * counter, so compareTo sorts markers in creation order until clearCount restarts that count.
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.state.AppState;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Formatter;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadCrumbMarker extends AbstractDataObject implements Comparable<BreadCrumbMarker> {

  private Calendar date;
  private double carLatitude;
  private double carLongitude;
  private double distanceToPickup;
  private double age;
  /**
   * This counter is shared by every marker. Ages start again from 0 after clearCount.
   */
  private static double count;

  public BreadCrumbMarker() {
    carLatitude = 0;
    carLongitude = 0;
    distanceToPickup = 0;
    date = Calendar.getInstance();
    age = BreadCrumbMarker.count++;
  }

  public BreadCrumbMarker(double longitude, double latitude) {
    carLatitude = latitude;
    carLongitude = longitude;
    // store date/time
    date = Calendar.getInstance();

    age = count++;
  }

  public static void clearCount() {
    count = 0;
  }

  @Override
  public void update(JSONObject jsonObject) throws JSONException {
  }

  @Override
  public void update(JSONObject jsonObject, boolean save) throws JSONException {
  }

  // this part handles the saving process
  @Override
  public Serializable getData() {
    return null;
  }

  @Override
  public void setData(Serializable data) {
  }

  @Override
  public String getStoreName() {
    return null;
  }

  public String getTitle() {
    Ride ride = AppState.getInstance().getCurrentRide();
    // Calendar.HOUR is the 12-hour field and runs from 0 to 11, so noon and midnight are shown as
    // 12. For example, 13:05 gives HOUR 1, MINUTE 5 and AM_PM 1, which makes the title "1:05 PM".
    int hours = date.get(Calendar.HOUR);
    if (hours == 0)
      hours = 12;
    // The title is empty when the current ride in AppState has no pickup location.
    return ride.getPickupLocation() != null ? hours + ":"
        + String.format("%02d", date.get(Calendar.MINUTE)) + " "
        + (date.get(Calendar.AM_PM) == 0 ? "AM" : "PM") : "";
  }

  public String getSubtitle() {
    String base = (String) AppProperties.getInstance().getAppProperty("BreadCrumbMarkerKey");
    // The app property is a format pattern that gets the distance as its only argument.
    return new Formatter().format(base, Double.valueOf(distanceToPickup)).toString();
  }

  public double getCarLatitude() {
    return carLatitude;
  }

  public double getCarLongitude() {
    return carLongitude;
  }

  public void setDistanceToPickup(String distanceToPickup) {
    try {
      // Text that is not a number sets the distance to 0.
      this.distanceToPickup = Double.valueOf(distanceToPickup);
    } catch (NumberFormatException e) {
      this.distanceToPickup = 0;
    }
  }

  @Override
  public boolean equals(Object o) {
    // Only exact BreadCrumbMarker instances can be equal, and only the coordinates are compared,
    // not the time or the age.
    if (o.getClass() == BreadCrumbMarker.class) {
      return ((BreadCrumbMarker) o).carLatitude == carLatitude
          && ((BreadCrumbMarker) o).carLongitude == carLongitude;
    }
    return false;
  }

  @Override
  public int compareTo(BreadCrumbMarker marker) {
    // Ages 3 and 5 give -2, so the marker created earlier sorts first.
    return (int) (age - marker.age);
  }
}
