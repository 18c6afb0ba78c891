/*
 * Models one address with coordinates and persists it through the inherited save, load and delete,
 * which rely on getStoreName, getData and setData; the dropoff flag picks one of two storage
 * names. Instances start from init's empty values and are then filled from a platform geocoder
 * result, from a server JSON object via update, or from a stored Hashtable via setData. String
 * getters normalise null and the literal text "null" to a trimmed empty string and write that back
 * into the field.
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.persistence.PersistentStorage;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address with coordinates, stored either as the pickup or the dropoff address.
 */
public class Address extends AbstractDataObject {
	private static final String TAG = Address.class.getSimpleName();
	
	/**
	 * Names handed to PersistentStorage through getStoreName; all pickup addresses share one name
	 * and all dropoff addresses share the other.
	 */
	private static final String pickupStoreName = "pickupAddress.dat";
	private static final String dropoffStoreName = "dropoffAddress.dat";
	
    private String name;
    private String city;
    private String state;
    private String postalCode;
    private String line1;
    private String formattedShort;
    private String formattedLong;
    private String formattedGeoCode;
    private String currentTimeString;
    private Date currentTimeDate;
    /**
     * 0 after init, and -1.0 after an update whose JSON lacks distance_from_reference; getData
     * does not store it.
     */
    private double distanceFromReference;
    private double latitude;
    private double longitude;
    private boolean isDropOff;
    
    /**
     * Hashtable keys used by getData and setData; renaming one makes previously stored data load
     * as empty strings or zero coordinates.
     */
    private final String nameKey = "name";
    private final String cityKey = "city";
    private final String stateKey = "state";
    private final String postalCodeKey = "postalCode";
    private final String line1Key = "line1";
    private final String formattedShortKey = "formattedShort";
    private final String formattedLongKey = "formattedLong";
    private final String formattedGeoCodeKey = "formattedGeoCode";
    private final String currentTimeStringKey = "currentTimeString";
    private final String latitudeKey = "latitude";
    private final String longitudeKey = "longitude";
    
    /**
     * Copies only the fields the platform address supplies, and any it lacks keep init's empty
     * string or 0.0; isDropOff stays false, so the address is stored as a pickup.
     */
    public Address(android.location.Address androidLocation) {
      	super();

       	init();
       	if (androidLocation.getAddressLine(0) != null) {
       	    this.line1 = androidLocation.getAddressLine(0);
       	}
    	
    	// City is the text before the first comma of the second address line, so "Springfield, IL"
    	// gives "Springfield"; with no comma, or one at index 0, it falls back to the locality.
    	String line2 = androidLocation.getAddressLine(1);
    	if (line2 != null) {
    		int locationOfComma = line2.indexOf(",");
    		if (locationOfComma > 0) {
    	    	this.city = line2.substring(0, locationOfComma);
    		}
    		else {
    			this.city = androidLocation.getLocality();
    		}
    	}
    	else if (androidLocation.getLocality() != null) {
	      this.city = androidLocation.getLocality();
    	}
      	
      	if (androidLocation.getAdminArea() != null) {
	      this.state = androidLocation.getAdminArea();
      	}
      	
      	if (androidLocation.getPostalCode() != null) {
	      this.postalCode = androidLocation.getPostalCode();
      	}
      	
      	if (androidLocation.hasLatitude()) {
    		this.latitude = androidLocation.getLatitude();
      	}
      	
      	if (androidLocation.hasLongitude()) {
    		this.longitude = androidLocation.getLongitude();
      	}
    }
    
    public Address(JSONObject json) throws JSONException {
    	super();
       	init();
    	// Fills the fields from JSON without saving; isDropOff stays false.
    	update(json, false);
    }
    
    public Address(JSONObject json, boolean _isDropOff) throws JSONException {
    	super();
       	init();
       	update(json);
       	// The flag is set after update, which does not save here, so no store name is needed
       	// before the flag is known.
       	isDropOff = _isDropOff;
    }

    public Address(boolean _isDropOff) {
    	super();
       	init();
       	isDropOff = _isDropOff;
    }
    
    /**
     * Gives every string field a non-null value so the getters and getData have something to trim.
     */
    private void init() {
    	currentTimeString = "";
    	formattedGeoCode = "";
    	formattedLong = "";
    	formattedShort = "";
    	line1 = "";
    	postalCode = "";
    	state = "";
    	city = "";
    	name = "";
    	distanceFromReference = 0;
		longitude = 0.0;
		latitude = 0.0;
    }

    /**
     * Updates the fields from JSON without saving
     */
    @Override
    public void update(JSONObject json) throws JSONException {
    	update(json, false);
    }

    @Override
    public void update(JSONObject json, boolean save) throws JSONException {
    	// optString yields the empty string when name is absent, and the literal text "null" is
    	// cleared as well.
    	name = json.optString("name");
    	if (name.equalsIgnoreCase("null")) {
    		name = "";
    	}
    	// These keys are required: getString throws JSONException when one is missing, and the
    	// fields assigned before it stay overwritten.
    	city = json.getString("city");
    	state = json.getString("state");
    	postalCode = json.getString("postal_code");
    	line1 = json.getString("line1");
    	formattedShort = json.getString("formatted_short");
    	formattedLong = json.getString("formatted_long");
    	formattedGeoCode = json.getString("formatted_geocode");
		setCurrentTimeString(json.getString("current_local_time"));
		
		// Coordinates are replaced only when present, so updating an existing address otherwise
		// keeps its old coordinates.
		if (json.has("latitude")) {
			latitude = json.optDouble("latitude", 0.0);
		}
		if (json.has("longitude")) { 
			longitude = json.optDouble("longitude", 0.0);
		}
		if (json.has("distance_from_reference")) {
			distanceFromReference = json.optDouble("distance_from_reference", 0.0);
		}
		else{
			// -1.0 marks a missing distance, unlike the 0 set by init.
			distanceFromReference = -1.0;
		}
		if(save){
			// Persists via PersistentStorage under getStoreName, so isDropOff must already be
			// correct.
			save();
		}
	}

    /**
     * Sets the name or nickname of the Address
     * @param _name
     */
    public void setName(String _name) {
    	this.name = _name;
    }

    /**
     * @return gets the name or nickname of the Address
     */
    public String getName() {
    	return this.name;
    }

    /**
     * Sets city
     * @param _city
     */
    public void setCity(String _city) {
    	this.city = _city;
    }

    /**
     * gets city
     */
    public String getCity() {
    	// Like the other string getters, this repairs the field in place: null becomes empty,
    	// whitespace is trimmed and the literal text "null" becomes empty.
    	if (city == null) {
    		city = "";
    	}
    	city = city.trim();
    	if (city.equals("null")) {
    		city = "";
    	}
    	return this.city;
    }

    /**
     * Sets state
     * @param _state
     */
    public void setState(String _state) {
    	this.state = _state;
    }

    /**
     * gets state
     */
    public String getState() {
    	if (state == null) {
    		state = "";
    	}
    	state = state.trim();
    	if (state.equals("null")) {
    		state = "";
    	}
    	return this.state;
    }

    /**
     * Sets postalCode
     * @param _postalCode
     */
    public void setPostalCode(String _postalCode) {
    	this.postalCode = _postalCode;
    }

    /**
     * gets postal code
     */
    public String getPostalCode() {
    	if (postalCode == null) {
    		postalCode = "";
    	}
    	postalCode = postalCode.trim();
    	if (postalCode.equals("null")) {
    		postalCode = "";
    	}
    	return this.postalCode;
    }

    /**
     * Sets line1
     * @param _line1
     */
    public void setLine1(String _line1) {
    	this.line1 = _line1;
    }

    /**
     * gets line1
     */
    public String getLine1() {
    	if (line1 == null) {
    		line1 = "";
    	}
    	line1 = line1.trim();
    	if (line1.equals("null")) {
    		line1 = "";
    	}
    	return this.line1;
    }

    /**
     * Sets Formatted Short
     * @param _formattedShort
     */
    public void setFormattedShort(String _formattedShort) {
    	this.formattedShort = _formattedShort;
    }

    /**
     * gets Formatted Short
     */
    public String getFormattedShort() {
    	if (formattedShort == null) {
    		formattedShort = "";
    	}
    	formattedShort = formattedShort.trim();
    	if (formattedShort.equals("null")) {
    		formattedShort = "";
    	}
    	return this.formattedShort;
    }

    /**
     * Sets formattedLong
     * @param _formattedLong
     */
    public void setFormattedLong(String _formattedLong) {
    	this.formattedLong = _formattedLong;
    }

    /**
     * gets formattedLong
     */
    public String getFormattedLong() {
    	if (formattedLong == null) {
    		formattedLong = "";
    	}
    	formattedLong = formattedLong.trim();
    	if (formattedLong.equals("null")) {
    		formattedLong = "";
    	}
    	return this.formattedLong;
    }

    /**
     * Sets formattedGeoCode
     * @param _formattedGeoCode
     */
    public void setFormattedGeoCode(String _formattedGeoCode) {
    	this.formattedGeoCode = _formattedGeoCode;
    }

    /**
     * gets formattedGeoCode
     */
    public String getFormattedGeoCode() {
    	if (formattedGeoCode == null) {
    		formattedGeoCode = "";
    	}
    	formattedGeoCode = formattedGeoCode.trim();
    	if (formattedGeoCode.equals("null")) {
    		formattedGeoCode = "";
    	}
    	return this.formattedGeoCode;
    }

    /**
     * Sets currentTimeString
     * @param _currentTimeString
     */
    public void setCurrentTimeString(String _currentTimeString) {
    	this.currentTimeString = _currentTimeString;
    }

    /**
     * gets currentTimeString
     */
    public String getCurrentTimeString() {
    	if (currentTimeString == null) {
    		currentTimeString = "";
    	}
    	currentTimeString = currentTimeString.trim();
    	if (currentTimeString.equals("null")) {
    		currentTimeString = "";
    	}
    	return this.currentTimeString;
    }

    /**
     * Sets currentTimeDate
     * @param _currentDateTime Date instance
     */
    public void setCurrentTimeDate(Date _currentDateTime) {
    	this.currentTimeDate = _currentDateTime;
    }

    /**
     * gets currentTimeDate, parsed from currentTimeString ("MM/dd/yyyy hh:mma"),
     * or the current time if that is missing or has another length
     */
    public Date getCurrentTimeDate() {
    	// Recomputed from currentTimeString on every call, so a date given to setCurrentTimeDate
    	// survives only when the string has the right length but fails to parse.
    	if (currentTimeString == null) {
    		currentTimeDate = Calendar.getInstance().getTime();
    	}
    	else {
    		currentTimeString = currentTimeString.trim();
    		if (currentTimeString.length() == 0) {
        		currentTimeDate = Calendar.getInstance().getTime();
	    	}
	    	else {
	    		// 18 characters, as the marker "a" gives two letters. For example, "03/14/2012 09:05PM".
	    		int formatLength = "MM/dd/yyyy hh:mma".length() + 1;
	    		if (currentTimeString.length() == formatLength) {
		    		// Uses the default locale, so the AM/PM marker is matched against that
		    		// locale's strings.
		    		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mma");
		    		try {
		    			currentTimeDate = formatter.parse(currentTimeString);
		    		} catch (ParseException e) {
		    		}
	    		}
	    		else {
		    		currentTimeDate = Calendar.getInstance().getTime();	    			
	    		}
    		}
    	}
    	
    	if (currentTimeDate == null) {
    		currentTimeDate = Calendar.getInstance().getTime();
    	}
    	
    	return this.currentTimeDate;
    }

    /**
     * Sets distanceFromReference
     * @param _distanceFromReference
     */
    public void setDistanceFromReference(float _distanceFromReference) {
    	// The float widens to double, so the stored value carries float precision.
    	this.distanceFromReference = _distanceFromReference;
    }

    /**
     * gets distanceFromReference
     */
    public double getDistanceFromReference() {
    	return distanceFromReference;
    }

    
    /**
     * Sets latitude
     * @param _latitude
     */
    public void setLatitude(double _latitude) {
    	this.latitude = _latitude;
    }

    /**
     * gets latitude
     */
    public double getLatitude() {
    	return latitude;
    }

    
    /**
     * Sets longitude
     * @param _longitude
     */
    public void setLongitude(double _longitude) {
    	this.longitude = _longitude;
    }

    /**
     * gets longitude
     */
    public double getLongitude() {
    	return longitude;
    }

	@Override
	public String getStoreName() {
		// The same object can switch between the two stores by calling setIsDropoff before save or
		// load.
		return isDropOff ? dropoffStoreName : pickupStoreName;
	}
	
	public void reset() {
		// Deletes only the stored data under the current name; this object's fields keep their
		// values.
		PersistentStorage.delete(getStoreName());
	}
	
	private void setDefaults() {
		// Runs before getData trims the strings and after setData reads them, because stored
		// tables may lack keys and the setters accept null.
		if (this.name == null) {
			this.name = "";
		}
		if (this.city == null) {
			this.city = "";
		}
		if (this.state == null) {
			this.state = "";
		}
		if (this.postalCode == null) {
			this.postalCode = "";
		}
		if (this.line1 == null) {
			this.line1 = "";
		}
		if (this.formattedShort == null) {
			this.formattedShort = "";
		}
		if (this.formattedLong == null) {
			this.formattedLong = "";
		}
		if (this.formattedGeoCode == null) {
			this.formattedGeoCode = "";
		}
		if (this.currentTimeString == null) {
			this.currentTimeString = "";
		}
	}
	
	 @Override
	 public Serializable getData() {
	    	// Only the strings and coordinates are stored; distance, the parsed date and the
	    	// dropoff flag are not, so load leaves them unchanged.
	    	Hashtable<String,Object> h = new Hashtable<String,Object>();
	    	
	    	setDefaults();
	    	
	    	h.put(nameKey, this.name.trim());
	    	h.put(cityKey, this.city.trim());
	    	h.put(stateKey, this.state.trim());
	    	h.put(postalCodeKey, this.postalCode.trim());
	    	h.put(line1Key, this.line1.trim());
	    	h.put(formattedShortKey, this.formattedShort.trim());
	    	h.put(formattedLongKey, this.formattedLong.trim());
	    	h.put(formattedGeoCodeKey, this.formattedGeoCode.trim());
	    	h.put(currentTimeStringKey, this.currentTimeString.trim());
	    	// Coordinates are autoboxed to Double, which setData casts back.
	    	h.put(latitudeKey, this.latitude);
	    	h.put(longitudeKey, this.longitude);
			
			return h;
	 }
	 
	    @Override
	    @SuppressWarnings("unchecked")
		public void setData(Serializable serializable) {
	    	
	    	// Expects the Hashtable built by getData; any other type throws ClassCastException.
	    	Hashtable<String,Object> h = (Hashtable<String,Object>) serializable;

	    	name = (String) h.get(nameKey);
	    	city = (String) h.get(cityKey);
	    	state = (String) h.get(stateKey);
	    	postalCode = (String) h.get(postalCodeKey);
	    	line1 = (String) h.get(line1Key);
	    	formattedShort = (String) h.get(formattedShortKey);
	    	formattedLong = (String) h.get(formattedLongKey);
	    	formattedGeoCode = (String) h.get(formattedGeoCodeKey);
	    	currentTimeString = (String) h.get(currentTimeStringKey);
	    	setDefaults();
	    	
	    	// Missing coordinates load as 0 instead of keeping earlier values.
	    	Double coordinate = (Double) h.get(latitudeKey);
	    	if (coordinate != null) {
	    		latitude = coordinate;
	    	}
	    	else {
	    		latitude = 0;
	    	}
	    	
	    	coordinate = (Double) h.get(longitudeKey);
	    	if (coordinate != null) {
	    		longitude = coordinate;
	    	}
	    	else {
	    		longitude = 0;
	    	}
	    }

		public void setIsDropoff(boolean b) {
			isDropOff = b;
		}

		public boolean isDropoff() {
			return isDropOff;
		}
		
		
		// returns false when the first word of line1 contains a hyphen
		public boolean validate() {
			boolean isCrossStreet = false;
			
			// Only the first word of line1 is tested: "12-14 Main St" gives "12-14", which
			// contains a hyphen, so the result is false, while "100 Main St" gives true; a line
			// with no space is tested whole, and an empty line1 gives true.
			int spaceIndex = line1.indexOf(" ");
			String initLine = spaceIndex >= 0 ? line1.substring(0, spaceIndex) : line1;
			if ((initLine != null) && (initLine.contains("-") == true)) {
				isCrossStreet = false;
			}
			else {
				isCrossStreet = true;
			}
			
			return isCrossStreet;
		}
}
