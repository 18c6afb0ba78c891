/*
 * Holds the current ride as server-supplied text fields, car coordinates, flags and
 * pickup/creation times, together with pickup and dropoff Address objects and a PaymentMethod that
 * are persisted apart from it. update merges the keys of a response into the fields, adds a
 * breadcrumb whenever the car reaches a new non-zero position, and saves only when asked. save,
 * load and reset keep the three linked stores in step with the ride, while getData and setData
 * define the ride's own stored record as a Hashtable. Text getters pass every field through
 * text(), so null and "null" read as "".
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.persistence.PersistentStorage;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current ride. Its own fields are stored under ride.dat; the pickup and dropoff addresses and
 * the payment method are stored as their own data objects. update() takes the whole "response"
 * object and reads its "ride" object, where only the keys present overwrite fields.
 */
public class Ride extends AbstractDataObject {

	/**
	 * Returned by getStoreName as the name of the ride's own record; the linked objects use their
	 * own names.
	 */
	private static final String storeName = "ride.dat";

	/**
	 * Keys of the Hashtable written by getData and read by setData; renaming one makes an older
	 * stored value read as missing, so a string becomes null (shown as "" by the getters), a
	 * number keeps its init default and a flag becomes false.
	 */
	private final String rideIdKey = "rideId";
	private final String rideStatusKey = "rideStatus";
	private final String dispatchTimeKey = "dispatchTime";
	private final String carModelKey = "carModel";
	private final String vehicleNumberKey = "vehicleNumber";
	private final String etaKey = "eta";
	private final String driverPhoneKey = "driverPhone";
	private final String driverNameKey = "driverName";
	private final String distanceFromPickupKey = "distanceFromPickup";
	private final String distanceFromPickupTimeKey = "distanceFromPickupTime";
	private final String feeStringKey = "feeString";
	private final String paymentAmountKey = "paymentAmount";
	private final String confirmationNumberKey = "confirmationNumber";
	private final String specialInstructionsKey = "specialInstructions";
	private final String estimateAmountKey = "estimateAmount";
	private final String estimateStringKey = "estimateString";
	private final String airlineInformationKey = "airlineInformation";
	private final String flightInformationKey = "flightInformation";
	private final String carLatitudeKey = "carLatitude";
	private final String carLongitudeKey = "carLongitude";
	private final String refreshRateKey = "refreshRate";
	private final String autoRefreshKey = "autoRefresh";
	private final String driverMessagableKey = "driverMessagable";
	private final String rateableKey = "rateable";
	private final String ratingKey = "rating";
	private final String asapKey = "asap";
	private final String pickupTimeKey = "pickupTime";
	private final String creationTimeKey = "creationTime";

	/**
	 * Text held as received: setData can leave null here, and org.json's getString turns a JSON
	 * null into the text "null", which is why every getter goes through text().
	 */
	private String rideId;
	private String rideStatus;
	private String dispatchTime;
	private String carModel;
	private String vehicleNumber;
	private String eta;
	private String driverPhone;
	private String driverName;
	private String distanceFromPickup;
	private String distanceFromPickupTime;
	private String feeString;
	private String paymentAmount;
	private String confirmationNumber;
	private String specialInstructions;
	private String estimateAmount;
	private String estimateString;
	private String airlineInformation;
	private String flightInformation;
	/**
	 * Together 0 and 0 mean no known position, both for isGpsAvailable and for the breadcrumb test
	 * in update.
	 */
	private double carLatitude;
	private double carLongitude;
	// seconds between two detail calls
	private int refreshRate;
	/**
	 * Flags copied from the server; setData turns any missing one into false.
	 */
	private boolean autoRefresh;
	private boolean driverMessagable;
	private boolean rateable;
	/**
	 * 0 means not yet rated, which isRateable relies on; setRating with any other value ends
	 * rateability.
	 */
	private int rating;
	/**
	 * When true, getPickupTimeDescription returns "ASAP" whatever pickupTime holds.
	 */
	private boolean asap;
	/**
	 * Written to the Hashtable only when non-null, and read back as null when absent.
	 */
	private Calendar pickupTime;
	private Calendar creationTime;

	/**
	 * Not part of getData; save, load and reset handle each through its own store.
	 */
	private Address pickupLocation;
	private Address dropoffLocation;
	private PaymentMethod paymentMethod;
	/**
	 * Set by setUserAddresses and cleared by init; it is not written by getData.
	 */
	private ArrayList<Address> userAddresses;
	// not stored: BreadCrumbMarker is not Serializable
	private ArrayList<BreadCrumbMarker> breadcrumbs = new ArrayList<BreadCrumbMarker>();

	public Ride() {
		super();
		init();
	}

	/**
	 * Shared defaults for the constructor, reset and setData, so setData always starts from these
	 * before laying stored values over them; the breadcrumb list is not touched here.
	 */
	private void init() {
		rideId = rideStatus = dispatchTime = carModel = vehicleNumber = eta = "";
		driverPhone = driverName = distanceFromPickup = distanceFromPickupTime = "";
		feeString = paymentAmount = confirmationNumber = specialInstructions = "";
		estimateAmount = estimateString = airlineInformation = flightInformation = "";
		carLatitude = carLongitude = 0;
		refreshRate = 30;
		autoRefresh = driverMessagable = rateable = asap = false;
		rating = 0;
		pickupTime = creationTime = null;
		pickupLocation = dropoffLocation = null;
		paymentMethod = null;
		userAddresses = null;
	}

	@Override
	public void update(JSONObject json) throws JSONException {
		// Merges without saving.
		update(json, false);
	}

	/**
	 * Reads the "ride" object of the response; a response without one changes nothing. The live
	 * updates text keys in the ride object go to AppState's LiveUpdatesScreenText.
	 */
	@Override
	public void update(JSONObject response, boolean doSave) throws JSONException {
		// Only keys present in the ride object are copied, so a partial response leaves every
		// other field as it was.
		JSONObject json = response.optJSONObject("ride");
		if (json != null) {
			if (json.has("id"))
				rideId = json.getString("id");
			if (json.has("status"))
				rideStatus = json.getString("status");
			if (json.has("dispatch_time"))
				dispatchTime = json.getString("dispatch_time");
			if (json.has("car_model"))
				carModel = json.getString("car_model");
			if (json.has("vehicle_number"))
				vehicleNumber = json.getString("vehicle_number");
			if (json.has("eta"))
				eta = json.getString("eta");
			if (json.has("driver_phone"))
				driverPhone = json.getString("driver_phone");
			if (json.has("driver_name"))
				driverName = json.getString("driver_name");
			if (json.has("distance_from_pickup"))
				distanceFromPickup = json.getString("distance_from_pickup");
			if (json.has("distance_from_pickup_time"))
				distanceFromPickupTime = json.getString("distance_from_pickup_time");
			if (json.has("fee_string"))
				feeString = json.getString("fee_string");
			if (json.has("payment_amount"))
				paymentAmount = json.getString("payment_amount");
			if (json.has("confirmation_number"))
				confirmationNumber = json.getString("confirmation_number");
			if (json.has("special_instructions"))
				specialInstructions = json.getString("special_instructions");
			if (json.has("airline"))
				airlineInformation = json.getString("airline");
			if (json.has("flight_number"))
				flightInformation = json.getString("flight_number");
			if (json.has("refresh_rate"))
				refreshRate = json.optInt("refresh_rate", refreshRate);
			if (json.has("auto_refresh"))
				autoRefresh = json.optBoolean("auto_refresh");
			if (json.has("driver_messagable"))
				driverMessagable = json.optBoolean("driver_messagable");
			if (json.has("rateable"))
				rateable = json.optBoolean("rateable");
			if (json.has("pickup_address"))
				setPickupLocation(new Address(json.getJSONObject("pickup_address"), false));
			if (json.has("dropoff_address"))
				setDropoffLocation(new Address(json.getJSONObject("dropoff_address"), true));
			if (json.has("payment_method"))
				paymentMethod = new PaymentMethod(json.getJSONObject("payment_method"));
			// The position moves only when both coordinates are present; a response with just one
			// of them keeps the old position.
			if (json.has("latitude") && json.has("longitude")) {
				// A coordinate that cannot be read as a number counts as 0.0.
				double latitude = json.optDouble("latitude", 0.0);
				double longitude = json.optDouble("longitude", 0.0);
				// each new car position leaves a breadcrumb
				if ((latitude != 0 || longitude != 0) && (latitude != carLatitude || longitude != carLongitude)) {
					// Arguments go longitude first, and the distance text is the one just read
					// above in this same call, so the crumb carries the distance reported with its
					// position.
					BreadCrumbMarker marker = new BreadCrumbMarker(longitude, latitude);
					marker.setDistanceToPickup(distanceFromPickup);
					breadcrumbs.add(marker);
				}
				// Stored even when both are 0, which turns isGpsAvailable off; for example, moving
				// from (47.6, -122.3) to (47.6, -122.4) adds one crumb, a second (47.6, -122.4)
				// adds none, and (0, 0) adds none but clears the position.
				carLatitude = latitude;
				carLongitude = longitude;
			}
			// Runs only for responses that carry a ride object, after the ride's own fields are
			// updated.
			AppState.getInstance().getLiveUpdatesScreenText().update(json);
		}
		// With doSave the state is written even when the response had no ride object, so the
		// unchanged ride is saved again.
		if (doSave)
			save();
	}

	/**
	 * Saves the ride, and its addresses and payment method under their own store names; a missing
	 * one has its stored file deleted.
	 */
	@Override
	public void save() {
		// The ride's own record is written first, then each linked object; a null address is
		// cleared through a fresh Address built with the flag for its role.
		super.save();
		if (pickupLocation != null)
			pickupLocation.save();
		else
			new Address(false).reset();
		if (dropoffLocation != null)
			dropoffLocation.save();
		else
			new Address(true).reset();
		if (paymentMethod != null)
			paymentMethod.save();
		else
			new PaymentMethod().delete();
	}

	@Override
	public void load() {
		// Each linked object is rebuilt only when its store returns data and is null otherwise, so
		// a load after reset keeps no stale address or payment method; the breadcrumb list is not
		// stored and keeps whatever it held.
		super.load();
		pickupLocation = loadAddress(false);
		dropoffLocation = loadAddress(true);
		// A throwaway PaymentMethod supplies the store name to read.
		Serializable data = PersistentStorage.load(new PaymentMethod().getStoreName());
		paymentMethod = null;
		if (data != null) {
			paymentMethod = new PaymentMethod();
			paymentMethod.setData(data);
		}
	}

	/**
	 * Returns null rather than an empty Address when nothing is stored, so callers can tell "no
	 * address" from an empty one.
	 */
	private Address loadAddress(boolean isDropoff) {
		Address address = new Address(isDropoff);
		Serializable data = PersistentStorage.load(address.getStoreName());
		if (data == null)
			return null;
		address.setData(data);
		return address;
	}

	/**
	 * Clears every field and deletes the stored ride, addresses and payment method.
	 */
	public void reset() {
		// Memory is cleared first, then the breadcrumbs, then the ride's own record and the three
		// linked stores.
		init();
		clearBreadcrumbs();
		delete();
		new Address(false).reset();
		new Address(true).reset();
		new PaymentMethod().delete();
	}

	/**
	 * A rebooked ride starts again without the car, driver, payment and rating of the old one.
	 */
	public void clearFieldsAfterRebook() {
		// Keeps the id, status, addresses, payment method, times, fee, estimate, instructions,
		// flight details, rateable flag and refresh settings; nothing is saved here, so the stored
		// ride keeps the old values until save runs.
		dispatchTime = carModel = vehicleNumber = eta = driverPhone = driverName = "";
		distanceFromPickup = distanceFromPickupTime = paymentAmount = confirmationNumber = "";
		carLatitude = carLongitude = 0;
		driverMessagable = false;
		rating = 0;
		clearBreadcrumbs();
	}

	public void clearBreadcrumbs() {
		// The list and BreadCrumbMarker's static count are cleared together.
		breadcrumbs.clear();
		BreadCrumbMarker.clearCount();
	}

	public ArrayList<BreadCrumbMarker> getBreadcrumbs() {
		// The live list itself, so changes made by a caller change the ride's breadcrumbs.
		return breadcrumbs;
	}

	// turns null and the literal "null" into ""
	private static String text(String value) {
		// Trims first and matches case-sensitively: " null " gives "", " 12 " gives "12", while
		// "NULL" stays "NULL".
		return (value == null || value.trim().equals("null")) ? "" : value.trim();
	}

	public String getRideId() {
		return text(rideId);
	}

	public String getRideStatus() {
		return text(rideStatus);
	}

	public void setRideStatus(String rideStatus) {
		// Stored as given; getRideStatus trims it and hides null.
		this.rideStatus = rideStatus;
	}

	/**
	 * The Constants ride state of the status; an unknown status (and "paid") reads as booked.
	 */
	public int getRideState() {
		// Compares the trimmed status ignoring case, so a new ride with status "" reads as booked.
		String status = getRideStatus();
		if (status.equalsIgnoreCase(Constants.rideStatusDispatched))
			return Constants.kRideStateDispatched;
		if (status.equalsIgnoreCase(Constants.rideStatusMeterOn))
			return Constants.kRideStateMeterOn;
		if (status.equalsIgnoreCase(Constants.rideStatusOnSite))
			return Constants.kRideStateOnSite;
		if (status.equalsIgnoreCase(Constants.rideStatusCanceled))
			return Constants.kRideStateCanceled;
		if (status.equalsIgnoreCase(Constants.rideStatusCompleted))
			return Constants.kRideStateCompleted;
		return Constants.kRideStateBooked;
	}

	public boolean dispatched() {
		// True only for dispatched, on site and meter on; booked, canceled, completed and any
		// unknown status give false.
		int state = getRideState();
		return state == Constants.kRideStateDispatched || state == Constants.kRideStateOnSite
				|| state == Constants.kRideStateMeterOn;
	}

	public Address getPickupLocation() {
		return pickupLocation;
	}

	public void setPickupLocation(Address pickupLocation) {
		// The flag is forced so the address is saved under the pickup store whatever it was built
		// with; null is allowed and makes save clear the stored pickup.
		if (pickupLocation != null)
			pickupLocation.setIsDropoff(false);
		this.pickupLocation = pickupLocation;
	}

	public Address getDropoffLocation() {
		return dropoffLocation;
	}

	public void setDropoffLocation(Address dropoffLocation) {
		// stored under the dropoff name whatever flag the address was built with
		if (dropoffLocation != null)
			dropoffLocation.setIsDropoff(true);
		this.dropoffLocation = dropoffLocation;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		// Null makes the next save delete the stored payment method.
		this.paymentMethod = paymentMethod;
	}

	/**
	 * Null means as soon as possible.
	 */
	public Calendar getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(Calendar pickupTime) {
		this.pickupTime = pickupTime;
	}

	public void setASAP(boolean asap) {
		this.asap = asap;
	}

	public String getPickupTimeDescription() {
		// Otherwise the time is formatted as month abbreviation, day and 12-hour time with AM/PM,
		// using the default locale and default time zone rather than the Calendar's own zone.
		if (asap || pickupTime == null)
			return "ASAP";
		return new SimpleDateFormat("MMM d, h:mm a").format(pickupTime.getTime());
	}

	public void setCreationTime() {
		// Only set here and by setData.
		creationTime = Calendar.getInstance();
	}

	public void setEstimateAmount(String estimateAmount) {
		this.estimateAmount = estimateAmount;
	}

	public void setEstimateString(String estimateString) {
		this.estimateString = estimateString;
	}

	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	public String getPaymentAmount() {
		return text(paymentAmount);
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.confirmationNumber = confirmationNumber;
	}

	public String getPaymentConfirmationNumber() {
		return text(confirmationNumber);
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * A ride the server lets rate, and not rated yet.
	 */
	public boolean isRateable() {
		// A rateable ride rated 3, for example, reads as not rateable.
		return rateable && rating == 0;
	}

	public void setUserAddresses(ArrayList<Address> userAddresses) {
		this.userAddresses = userAddresses;
	}

	public String getAirlineInformation() {
		return text(airlineInformation);
	}

	public String getFlightInformation() {
		return text(flightInformation);
	}

	public String getSpecialInstructions() {
		return text(specialInstructions);
	}

	public String getFeeString() {
		return text(feeString);
	}

	public String getDispatchTime() {
		return text(dispatchTime);
	}

	public String getCarModel() {
		return text(carModel);
	}

	public String getVehicleNumber() {
		return text(vehicleNumber);
	}

	public String getEta() {
		return text(eta);
	}

	public String getDriverPhone() {
		return text(driverPhone);
	}

	public String getDriverName() {
		return text(driverName);
	}

	public String getDistanceFromPickup() {
		return text(distanceFromPickup);
	}

	public String getDistanceFromPickupTime() {
		return text(distanceFromPickupTime);
	}

	/**
	 * The car for the taxi callout: model and vehicle number.
	 */
	public String getTitle() {
		String number = getVehicleNumber();
		// A model "Camry" with number "42" gives "Camry #42", without a number "Camry", and with
		// no model but number "42" the trim gives "#42".
		return (getCarModel() + (number.length() > 0 ? " #" + number : "")).trim();
	}

	/**
	 * The distance from the pickup through the app property "rideSubtitleFormat" (the distance),
	 * or "rideSubtitleFormat2" (the distance, then the time it was measured) when that time is
	 * known; "" without a distance or a format.
	 */
	public String getSubTitle() {
		// The time picks the format, and both values are always passed; String.format ignores
		// extra arguments, so a one-value format like "%s away" with distance "2 mi" gives "2 mi
		// away" even when a time is known but unused.
		String time = getDistanceFromPickupTime();
		String format = (String) AppProperties.getInstance().getAppProperty(
				time.length() > 0 ? AppProperties.rideSubtitleFormat2 : AppProperties.rideSubtitleFormat);
		if (format == null || getDistanceFromPickup().length() == 0)
			return "";
		return String.format(format, getDistanceFromPickup(), time);
	}

	public boolean isGpsAvailable() {
		// Only the exact point (0, 0) counts as unknown, matching the test in update.
		return carLatitude != 0 || carLongitude != 0;
	}

	public double getCarLatitude() {
		return carLatitude;
	}

	public double getCarLongitude() {
		return carLongitude;
	}

	public boolean driverMessagable() {
		return driverMessagable;
	}

	public boolean shouldAutoRefresh() {
		return autoRefresh;
	}

	public int getRefreshRate() {
		// 30 until the server sends refresh_rate.
		return refreshRate;
	}

	@Override
	public Serializable getData() {
		// Text goes through the getters, so stored strings are trimmed and never null; the numbers
		// and flags are boxed as Double, Integer and Boolean, the types setData casts back.
		Hashtable<String, Object> h = new Hashtable<String, Object>();
		h.put(rideIdKey, getRideId());
		h.put(rideStatusKey, getRideStatus());
		h.put(dispatchTimeKey, getDispatchTime());
		h.put(carModelKey, getCarModel());
		h.put(vehicleNumberKey, getVehicleNumber());
		h.put(etaKey, getEta());
		h.put(driverPhoneKey, getDriverPhone());
		h.put(driverNameKey, getDriverName());
		h.put(distanceFromPickupKey, getDistanceFromPickup());
		h.put(distanceFromPickupTimeKey, getDistanceFromPickupTime());
		h.put(feeStringKey, getFeeString());
		h.put(paymentAmountKey, getPaymentAmount());
		h.put(confirmationNumberKey, getPaymentConfirmationNumber());
		h.put(specialInstructionsKey, getSpecialInstructions());
		h.put(estimateAmountKey, text(estimateAmount));
		h.put(estimateStringKey, text(estimateString));
		h.put(airlineInformationKey, getAirlineInformation());
		h.put(flightInformationKey, getFlightInformation());
		h.put(carLatitudeKey, carLatitude);
		h.put(carLongitudeKey, carLongitude);
		h.put(refreshRateKey, refreshRate);
		h.put(autoRefreshKey, autoRefresh);
		h.put(driverMessagableKey, driverMessagable);
		h.put(rateableKey, rateable);
		h.put(ratingKey, rating);
		h.put(asapKey, asap);
		// Hashtable rejects null values, so an unset time is left out and read back as null.
		if (pickupTime != null)
			h.put(pickupTimeKey, pickupTime);
		if (creationTime != null)
			h.put(creationTimeKey, creationTime);
		return h;
	}

	/**
	 * Takes the Hashtable getData writes; missing keys keep the defaults of a new ride.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setData(Serializable serializable) {
		// A Serializable that is not this Hashtable throws ClassCastException; init also nulls the
		// addresses, payment method and user addresses, so linked objects must be set after
		// setData runs.
		Hashtable<String, Object> h = (Hashtable<String, Object>) serializable;
		init();
		// A missing text key leaves null in place of init's "", which the getters still show as
		// "".
		rideId = (String) h.get(rideIdKey);
		rideStatus = (String) h.get(rideStatusKey);
		dispatchTime = (String) h.get(dispatchTimeKey);
		carModel = (String) h.get(carModelKey);
		vehicleNumber = (String) h.get(vehicleNumberKey);
		eta = (String) h.get(etaKey);
		driverPhone = (String) h.get(driverPhoneKey);
		driverName = (String) h.get(driverNameKey);
		distanceFromPickup = (String) h.get(distanceFromPickupKey);
		distanceFromPickupTime = (String) h.get(distanceFromPickupTimeKey);
		feeString = (String) h.get(feeStringKey);
		paymentAmount = (String) h.get(paymentAmountKey);
		confirmationNumber = (String) h.get(confirmationNumberKey);
		specialInstructions = (String) h.get(specialInstructionsKey);
		estimateAmount = (String) h.get(estimateAmountKey);
		estimateString = (String) h.get(estimateStringKey);
		airlineInformation = (String) h.get(airlineInformationKey);
		flightInformation = (String) h.get(flightInformationKey);
		// Numbers are read only when present, keeping the init defaults, and must have the boxed
		// types getData wrote.
		if (h.get(carLatitudeKey) != null)
			carLatitude = (Double) h.get(carLatitudeKey);
		if (h.get(carLongitudeKey) != null)
			carLongitude = (Double) h.get(carLongitudeKey);
		if (h.get(refreshRateKey) != null)
			refreshRate = (Integer) h.get(refreshRateKey);
		if (h.get(ratingKey) != null)
			rating = (Integer) h.get(ratingKey);
		// Boolean.TRUE.equals makes a missing or non-Boolean value false without a cast.
		autoRefresh = Boolean.TRUE.equals(h.get(autoRefreshKey));
		driverMessagable = Boolean.TRUE.equals(h.get(driverMessagableKey));
		rateable = Boolean.TRUE.equals(h.get(rateableKey));
		asap = Boolean.TRUE.equals(h.get(asapKey));
		// A missing pickup time reads as null, which getPickupTimeDescription shows as "ASAP".
		pickupTime = (Calendar) h.get(pickupTimeKey);
		creationTime = (Calendar) h.get(creationTimeKey);
	}

	@Override
	public String getStoreName() {
		return storeName;
	}
}
