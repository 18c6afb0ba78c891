/*
 * Holds one service provider's listing, filled from server JSON and saved or restored as a
 * Hashtable through the AbstractDataObject overrides. update copies only the keys that are
 * present, so repeated calls merge into the current state, while additional_booking_data sets the
 * airline and flight-number flags and detail_lines is rebuilt on every call. Most String getters
 * trim the stored value and turn null or the literal text "null" into "", writing the result back
 * to the field. getData and setData both run setDefaults, so the table gets no nulls for the
 * fields it carries, and only a subset of the fields is carried.
 */
package com.drabevia.android.rclibrary.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provider extends AbstractDataObject {

	@SuppressWarnings("unused")
	private final static String TAG = Provider.class.getSimpleName ();

	/**
	 * Starts from init, so every String is "" and every flag false, unlike the JSON constructor.
	 */
	public Provider () {
		init ();
	}

	/**
	 * Skips init, so any String key missing from the JSON stays null until a normalizing getter or
	 * setDefaults replaces it.
	 */
	public Provider (JSONObject json) throws JSONException {
		update (json);
	}

	public void update (JSONObject json) throws JSONException {
		update (json, false);
	}

	private void init () {
		tapToEstimateString = "";
		icon = "";
		note = "";
		providerId = "";
		phoneNumber = "";
		serviceType = "";
		name = "";
		timeToDispatchMessage = "";
		mobileLogoPath = "";
		mobileLogo = "";
		tagLine = "";
		mission = "";
		sponsored = false;
		estimatable = false;
		cashOnly = false;
		dropoffRequired = false;
		delayedBilling = false;
		bookable = false;
		requiresAirline = false;
		requiresFlightNumber = false;
		comingSoon = false;
		deviceDefault = false;
		detailLines = null;
	}

	/**
	 * Each field is overwritten only when its key is present, so absent keys keep earlier values.
	 * getString and getBoolean throw JSONException on a value of the wrong type, which stops the
	 * update midway with the earlier fields already changed.
	 */
	public void update (JSONObject json, boolean save) throws JSONException {
		if (json.has ("name"))
			name = json.getString ("name");
		if (json.has ("service_type"))
			serviceType = json.getString ("service_type");
		if (json.has ("phone_number"))
			phoneNumber = json.getString ("phone_number");
		if (json.has ("id"))
			providerId = json.getString ("id");
		if (json.has ("note"))
			note = json.getString ("note");
		if (json.has ("icon"))
			icon = json.getString ("icon");
		if (json.has ("tap_to_estimate_string"))
			tapToEstimateString = json.getString ("tap_to_estimate_string");
		if (json.has ("estimatable"))
			estimatable = json.getBoolean ("estimatable");
		if (json.has ("delayed_billing"))
			delayedBilling = json.getBoolean ("delayed_billing");
		if (json.has ("cash_only"))
			cashOnly = json.getBoolean ("cash_only");
		if (json.has ("bookable"))
			bookable = json.getBoolean ("bookable");
		if (json.has ("coming_soon"))
			comingSoon = json.getBoolean ("coming_soon");
		if (json.has ("priority_provider_id"))
			priorityProviderId = json.getString ("priority_provider_id");
		if (json.has ("mission"))
			mission = json.getString ("mission");
		if (json.has ("tag_line"))
			tagLine = json.getString ("tag_line");
		if (json.has ("reasons.reason"));
		if (json.has ("mobile_logo"))
			mobileLogo = json.getString ("mobile_logo");
		if (json.has ("mobile_logo_path"))
			mobileLogoPath = json.getString ("mobile_logo_path");
		if (json.has ("device_default"))
			deviceDefault = json.getBoolean ("device_default");
		// The key's presence alone sets sponsored; its value is never read.
		if (json.has ("vip_default"))
			sponsored = true;
		if (json.has ("time_to_dispatch_message"))
			timeToDispatchMessage = json.getString ("time_to_dispatch_message");
		if (json.has ("price"))
			price = json.getString ("price");
		// optString is used here, so a value of any type is stored as text.
		if (json.has ("provider_ride_id")) 
			providerRideId = json.optString ("provider_ride_id");

		// additional_booking_datum may arrive as an array of entries or as a single object; the
		// else branch handles the single-object form with the same matching. For example,
		// {"name":"airline","required":"TRUE"} sets requiresAirline to true, and any required text
		// other than "true" in any case sets it to false. Flags whose entry is missing keep their
		// previous value.
		if (json.has ("additional_booking_data")) {
			JSONObject additionalDatum = json.optJSONObject ("additional_booking_data");
			if (additionalDatum != null) {
				JSONArray datumArray = additionalDatum.optJSONArray ("additional_booking_datum");
				if (datumArray != null) {
					for (int i = 0; i < datumArray.length (); ++i) {
						JSONObject data = datumArray.optJSONObject (i);
						if (data != null) {
							String dataName = data.optString ("name");
							String required = data.optString ("required");
							if (dataName.equalsIgnoreCase ("airline")) {
								requiresAirline = required.equalsIgnoreCase ("true");
							} else if (dataName.equalsIgnoreCase ("flight_number")) {
								requiresFlightNumber = required.equalsIgnoreCase ("true");
							} else if (dataName.equalsIgnoreCase ("special_instructions")) {
							}
						}
					}
				} else {
					JSONObject data = additionalDatum.optJSONObject ("additional_booking_datum");
					if (data != null) {
						String dataName = data.optString ("name");
						String required = data.optString ("required");
						if (dataName.equalsIgnoreCase ("airline")) {
							requiresAirline = required.equalsIgnoreCase ("true");
						} else if (dataName.equalsIgnoreCase ("flight_number")) {
							requiresFlightNumber = required.equalsIgnoreCase ("true");
						} else if (dataName.equalsIgnoreCase ("special_instructions")) {
						}
					}
				}
			}
		}

		// Runs on every update, so a payload without detail_lines sets detailLines to null and
		// drops any earlier list.
		populateDetailLines (json.optJSONObject ("detail_lines"));
		if (save) {
			save ();
		}
	}

	/**
	 * Accepts detail_line as either an array or one object and leaves detailLines null when the
	 * wrapper is null or a single detail_line cannot be read.
	 */
	private void populateDetailLines (JSONObject json) throws JSONException {
		if (json != null) {
			JSONArray array = null;
			// Starts at 1 so the single-object case gets a list with room for one item.
			int length = 1;

			// getJSONArray throws when detail_line is an object or missing, and the catch sends
			// both cases to the single-object branch.
			try {
				array = json.getJSONArray ("detail_line");
				length = array.length ();
			} catch (Throwable t) {  //detail_line may be a single object instead of an array
				array = null;
			}

			detailLines = new ArrayList<DetailLine> (length);

			if (array != null) {
				for (int i = 0; i < length; ++i) {
					// getJSONObject throws JSONException for an element that is not an object, and
					// that exception leaves this method, so the list stays partly filled.
					DetailLine detailLine = new DetailLine (array.getJSONObject (i));
					if (detailLine != null)
						detailLines.add (detailLine);
				}
			} else {
				try {
					DetailLine detailLine = new DetailLine (json.getJSONObject ("detail_line"));
					if (detailLine != null)
						detailLines.add (detailLine);
				} catch (Throwable t) {
					// Reached when detail_line is missing or not an object, so the list just
					// created is dropped.
					detailLines = null;
				}
			}
		} else {
			detailLines = null;
		}
	}

	/**
	 * Inner, non-static class, so each instance is tied to its Provider.
	 */
	public class DetailLine {

		public DetailLine () {
		}

		public DetailLine (JSONObject json) throws JSONException {
			update (json);
		}

		public void update (JSONObject json) throws JSONException {
			update (json, false);
		}

		/**
		 * Unlike Provider.update, each missing key resets its field to "", so every field is
		 * non-null after a call.
		 */
		public void update (JSONObject json, boolean save) throws JSONException {
			if (json.has ("text"))
				text = json.getString ("text");
			else
				text = "";

			if (json.has ("image_path"))
				imagePath = json.getString ("image_path");
			else
				imagePath = "";

			if (json.has ("image"))
				image = json.getString ("image");
			else
				image = "";
		}

		public String text;
		public String imagePath;
		public String image;
	}

	/**
	 * Compares the normalized service type exactly and case-sensitively, so "sedan" gives "car"
	 * and anything else, including "", gives "taxi".
	 */
	public String getTaxiCar () {
		return getServiceType ().equals ("sedan") ? "car" : "taxi";
	}

	public String getTaxiCarTitleCase () {
		return getServiceType ().equals ("sedan") ? "Car" : "Taxi";
	}

	/**
	 * Keeps only digit characters, for example "(555) 123-4567" becomes "5551234567". Calling
	 * getPhoneNumber first makes the field non-null before the loop reads it directly.
	 * Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public String getDialablePhoneNumber () {
		int len = getPhoneNumber ().length ();
		String mdn = "";
		for (int i = 0; i < len; ++i) {
			char c = phoneNumber.charAt (i);
			if (Character.isDigit (c))
				mdn += c;
		}
		return mdn;
	}

	public void setName (String _name) {
		name = _name;
	}

	public String getName () {
		// The assignment inside the condition trims the stored field itself, so "  null " becomes
		// "" and " Acme " is saved as "Acme" on this read.
		if (name == null || (name = name.trim ()).equals ("null")) {
			name = "";
		}
		return name;
	}

	public void setServiceType (String _serviceType) {
		serviceType = _serviceType;
	}

	public String getServiceType () {
		if (serviceType == null || (serviceType = serviceType.trim ()).equals ("null"))
			serviceType = "";
		return serviceType;
	}

	public void setPhoneNumber (String _phoneNumber) {
		phoneNumber = _phoneNumber;
	}

	public String getPhoneNumber () {
		if (phoneNumber == null || (phoneNumber = phoneNumber.trim ()).equals ("null"))
			phoneNumber = "";
		return phoneNumber;
	}

	public void setProviderId (String _providerId) {
		providerId = _providerId;
	}

	public String getProviderId () {
		if (providerId == null || (providerId = providerId.trim ()).equals ("null"))
			providerId = "";
		return providerId;
	}

	public String getProviderRideId () {
		return providerRideId;
	}

	public void setProviderRideId (String providerRideId) {
		this.providerRideId = providerRideId;
	}

	public void setNote (String _note) {
		note = _note;
	}

	public String getNote () {
		if (note == null || (note = note.trim ()).equals ("null"))
			note = "";
		return note;
	}

	public void setIcon (String _icon) {
		icon = _icon;
	}

	public String getIcon () {
		if (icon == null || (icon = icon.trim ()).equals ("null"))
			icon = "";
		return icon;
	}

	public void setTapToEstimateString (String _tapToEstimateString) {
		tapToEstimateString = _tapToEstimateString;
	}

	/**
	 * Returns the raw field, which is null after the JSON constructor when the key was missing.
	 */
	public String getTapToEstimateString () {
		return tapToEstimateString;
	}

	public void setBookable (boolean _bookable) {
		bookable = _bookable;
	}

	/**
	 * Not written by update, so it stays false unless init runs or the setter is called.
	 */
	public boolean getBookable () {
		return bookable;
	}

	public void setDelayedBilling (boolean _delayedBilling) {
		delayedBilling = _delayedBilling;
	}

	public boolean getDelayedBilling () {
		return delayedBilling;
	}

	public void setDropoffRequired (boolean _dropoffRequired) {
		dropoffRequired = _dropoffRequired;
	}

	public boolean getDropoffRequired () {
		return dropoffRequired;
	}

	public void setCashOnly (boolean _cashOnly) {
		cashOnly = _cashOnly;
	}

	public boolean getCashOnly () {
		return cashOnly;
	}

	public void setEstimatable (boolean _estimatable) {
		estimatable = _estimatable;
	}

	public boolean getEstimatable () {
		return estimatable;
	}

	public void setMission (String _mission) {
		mission = _mission;
	}

	public String getMission () {
		if (mission == null || (mission = mission.trim ()).equals ("null"))
			mission = "";
		return mission;
	}

	public void setTagLine (String _tagLine) {
		tagLine = _tagLine;
	}

	public String getTagLine () {
		if (tagLine == null || (tagLine = tagLine.trim ()).equals ("null"))
			tagLine = "";
		return tagLine;
	}

	public void setMobileLogo (String _mobileLogo) {
		mobileLogo = _mobileLogo;
	}

	public String getMobileLogo () {
		if (mobileLogo == null || (mobileLogo = mobileLogo.trim ()).equals ("null"))
			mobileLogo = "";
		return mobileLogo;
	}

	public void setMobileLogoPath (String _mobileLogoPath) {
		mobileLogoPath = _mobileLogoPath;
	}

	public String getMobileLogoPath () {
		if (mobileLogoPath == null || (mobileLogoPath = mobileLogoPath.trim ()).equals ("null"))
			mobileLogoPath = "";
		return mobileLogoPath;
	}

	/**
	 * Clears every field through init, then passes the emptied state to the base class's save.
	 */
	public void reset () {
		init ();
		save ();
	}

	public void setSponsored (boolean _sponsored) {
		sponsored = _sponsored;
	}

	public boolean getSponsored () {
		return sponsored;
	}

	public void setDeviceDefault (boolean _deviceDefault) {
		deviceDefault = _deviceDefault;
	}

	public boolean getDeviceDefault () {
		return deviceDefault;
	}

	public void setDetailLines (ArrayList<DetailLine> _detailLines) {
		detailLines = _detailLines;
	}

	public ArrayList<DetailLine> getDetailLines () {
		// May be null after any update whose JSON had no usable detail_lines.
		return detailLines;
	}

	public String getPrice () {
		// Not normalized, so it can be null until getData or setData has run setDefaults.
		return price;
	}

	public void setPrice (String price) {
		this.price = price;
	}

	public String getPriorityProviderId () {
		return priorityProviderId;
	}

	public void setPriorityProviderId (String priorityProviderId) {
		this.priorityProviderId = priorityProviderId;
	}

	public boolean isComingSoon () {
		return comingSoon;
	}

	public void setComingSoon (boolean comingSoon) {
		this.comingSoon = comingSoon;
	}

	public boolean requiresAirline () {
		return requiresAirline;
	}

	public boolean requiresFlightNumber () {
		return requiresFlightNumber;
	}

	public void setTimeToDispatchMessage (String _timeToDispatchMessage) {
		timeToDispatchMessage = _timeToDispatchMessage;
	}

	public String getTimeToDispatchMessage () {
		if (timeToDispatchMessage == null || (timeToDispatchMessage = timeToDispatchMessage.trim ()).equals ("null"))
			timeToDispatchMessage = "";
		return timeToDispatchMessage;
	}

	/**
	 * Fills nulls for the fields that getData writes and some of the ones setData reads. price
	 * gets "$0.00" and the rest get "". icon and tapToEstimateString are not covered.
	 */
	private void setDefaults () {
		if (name == null)
			name = "";
		if (note == null)
			note = "";
		if (phoneNumber == null)
			phoneNumber = "";
		if (providerId == null)
			providerId = "";
		if (serviceType == null)
			serviceType = "";
		if (mission == null)
			mission = "";
		if (tagLine == null)
			tagLine = "";
		if (mobileLogo == null)
			mobileLogo = "";
		if (mobileLogoPath == null)
			mobileLogoPath = "";
		if (timeToDispatchMessage == null)
			timeToDispatchMessage = "";
		if (price == null)
			price = "$0.00";
		if (providerRideId == null)
			providerRideId = "";
		if (priorityProviderId == null)
			priorityProviderId = "";
	}

	/**
	 * Only the fields written below are stored. icon, tapToEstimateString, bookable,
	 * dropoffRequired, requiresAirline, requiresFlightNumber and detailLines are left out, so they
	 * revert after a restore.
	 */
	@Override
	public Serializable getData () {
		Hashtable<String, Object> h = new Hashtable<String, Object> ();

		// Must come before the puts, because Hashtable throws NullPointerException on a null value
		// and because trim would fail on a null field.
		setDefaults ();

		h.put (nameKey, name.trim ());
		h.put (noteKey, note.trim ());
		h.put (phoneNumberKey, phoneNumber.trim ());
		h.put (providerIdKey, providerId.trim ());
		h.put (serviceTypeKey, serviceType.trim ());
		h.put (delayedBillingKey, delayedBilling);
		h.put (cashOnlyKey, cashOnly);
		h.put (estimatableKey, estimatable);
		h.put (missionKey, mission.trim ());
		h.put (tagLineKey, tagLine.trim ());
		h.put (mobileLogoKey, mobileLogo.trim ());
		h.put (mobileLogoPathKey, mobileLogoPath.trim ());
		h.put (sponsoredKey, sponsored);
		h.put (deviceDefaultKey, deviceDefault);
		// Stored untrimmed, as are price and the two ids below.
		h.put (timeToDispatchMessageKey, timeToDispatchMessage);
		h.put (comingSoonKey, comingSoon);
		h.put (priceKey, price);
		h.put (providerRideIdKey, providerRideId);
		h.put (priorityProviderIdKey, priorityProviderId);

		return h;
	}

	/**
	 * Expects the Hashtable built by getData and throws ClassCastException for anything else. A
	 * String key missing from the table reads as null and becomes "" (or "$0.00" for price) in the
	 * final setDefaults. A missing Boolean reads as false.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setData (Serializable serializable) {
		Hashtable<String, Object> h = (Hashtable<String, Object>) serializable;
		name = (String) h.get (nameKey);
		note = (String) h.get (noteKey);
		phoneNumber = (String) h.get (phoneNumberKey);
		providerId = (String) h.get (providerIdKey);
		serviceType = (String) h.get (serviceTypeKey);

		Boolean delayedBillingValue = (Boolean) h.get (delayedBillingKey);
		if (delayedBillingValue != null)
			delayedBilling = delayedBillingValue.booleanValue ();
		else
			delayedBilling = false;

		Boolean cashOnlyValue = (Boolean) h.get (cashOnlyKey);
		if (cashOnlyValue != null)
			cashOnly = cashOnlyValue.booleanValue ();
		else
			cashOnly = false;

		Boolean estimatableValue = (Boolean) h.get (estimatableKey);
		if (estimatableValue != null)
			estimatable = estimatableValue.booleanValue ();
		else
			estimatable = false;

		mission = (String) h.get (missionKey);
		tagLine = (String) h.get (tagLineKey);
		mobileLogo = (String) h.get (mobileLogoKey);
		mobileLogoPath = (String) h.get (mobileLogoPathKey);

		Boolean sponsoredValue = (Boolean) h.get (sponsoredKey);
		if (sponsoredValue != null)
			sponsored = sponsoredValue.booleanValue ();
		else
			sponsored = false;

		Boolean deviceDefaultValue = (Boolean) h.get (deviceDefaultKey);
		if (deviceDefaultValue != null)
			deviceDefault = deviceDefaultValue.booleanValue ();
		else
			deviceDefault = false;

		timeToDispatchMessage = (String) h.get(timeToDispatchMessageKey);

		Boolean comingSoonValue = (Boolean) h.get (comingSoonKey);
		if (comingSoonValue != null)
			comingSoon = comingSoonValue.booleanValue ();
		else
			comingSoon = false;

		price = (String) h.get (priceKey);

		if (h.containsKey (providerRideIdKey)) {
			providerRideId = (String) h.get (providerRideIdKey);
		} else {
			providerRideId = "";
		}

		priorityProviderId = (String) h.get (priorityProviderIdKey);

		setDefaults ();
	}

	/**
	 * Fixed store name returned to the base class for this type.
	 */
	@Override
	public String getStoreName () {
		return storeName;
	}

	private static final String storeName = "provider.dat";

	private String name;
	private String serviceType;
	private String phoneNumber;
	private String note;
	private String icon;
	private String providerId;
	private String tapToEstimateString;
	private String timeToDispatchMessage;
	private String mission;
	private String tagLine;
	private String mobileLogo;
	private String mobileLogoPath;
	private String price;
	private String providerRideId;
	private String priorityProviderId;

	private ArrayList<DetailLine> detailLines;

	private boolean bookable;
	private boolean delayedBilling;
	private boolean dropoffRequired;
	private boolean cashOnly;
	private boolean estimatable;
	private boolean sponsored;
	private boolean deviceDefault;
	private boolean comingSoon;
	private boolean requiresAirline;
	private boolean requiresFlightNumber;

	/**
	 * These strings are the keys of the persisted table; renaming one means data saved under the
	 * old key reads back as missing and falls to the defaults.
	 */
	private final String nameKey = "name";
	private final String noteKey = "note";
	private final String phoneNumberKey = "phoneNumber";
	private final String providerIdKey = "providerId";
	private final String serviceTypeKey = "serviceType";
	private final String delayedBillingKey = "delayedBilling";
	private final String cashOnlyKey = "cashOnly";
	private final String estimatableKey = "estimatable";
	private final String missionKey = "mission";
	/**
	 * Lower-case "tagline", unlike the camel-case field name; stored data depends on this exact
	 * spelling.
	 */
	private final String tagLineKey = "tagline";
	private final String mobileLogoKey = "mobileLogo";
	private final String mobileLogoPathKey = "mobileLogoPath";
	private final String sponsoredKey = "sponsored";
	private final String deviceDefaultKey = "deviceDefault";
	private final String detailLinesKey = "detailLines";
	private final String timeToDispatchMessageKey = "timeToDispatch";
	private final String comingSoonKey = "comingSoon";
	private final String priceKey = "price";
	private final String priorityProviderIdKey = "priority_provider_id";
	private final String providerRideIdKey = "provider_ride_id";
}
