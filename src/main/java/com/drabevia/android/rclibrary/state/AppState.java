/*
 * Holds the app's runtime state in one shared instance: the current ride, user and provider,
 * screen text, ride alert, and vectors of providers, addresses, questions and zone messages. The
 * getters for the single objects create one and call load() when the field is null, so they never
 * return null. The add and clear methods lock on the instance. The vector getters hand out the
 * live vectors, so callers share and can change the same lists. clear() resets only some lists and
 * one app property, leaving the current user, ride, provider and other lists as they are.
 */
package com.drabevia.android.rclibrary.state;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.LiveUpdatesScreenText;
import com.drabevia.android.rclibrary.model.MobileRideAlert;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;

import java.util.Vector;

/**
 * Responsible for holding the run time state of the application.
 */
public class AppState {
	/**
	 * Assigned by the constructor rather than by getInstance, so it always points to the most
	 * recently constructed AppState.
	 */
	private static AppState instance = null;
	private Ride currentRide = null;
	private User currentUser = null;
	private Provider currentProvider = null;
	private LiveUpdatesScreenText liveUpdateScreenText = null;
	private MobileRideAlert mobileRideAlert = null;
	private Vector<Provider> bookableProviders;
	private Vector<Provider> unBookableProviders;
	private Vector<Address> dropOffAddresses;
	private Vector<Address> pastAddresses;
	private Vector<Address> didYouMeanAddresses;
	private Vector<Question> signupSurveyQuestions;
	private Vector<Question> driverRatingQuestions;
	private Vector<String> zoneMessages;
	private Vector<String> zoneHtmlMessages;

	private boolean hasZoneMessage;
	private boolean hasZoneMessageHtml;
	
	public AppState() {
		// Any later new AppState() replaces the shared instance, and state held by the previous
		// one is no longer reachable through getInstance.
		instance = this;
		bookableProviders = new Vector<Provider>();
		unBookableProviders = new Vector<Provider>();
		dropOffAddresses = new Vector<Address>();
		pastAddresses = new Vector<Address>();
		didYouMeanAddresses = new Vector<Address>();
		signupSurveyQuestions = new Vector<Question>();
		driverRatingQuestions = new Vector<Question>();
		zoneMessages = new Vector<String>();
		zoneHtmlMessages = new Vector<String>();
		hasZoneMessage = false;
		hasZoneMessageHtml = false;
	}	
	
	public static AppState getInstance() {
		return (instance == null ? new AppState() : instance);
	}

	/**
	 * Check if the user is logged in
	 *
	 * @return true if logged in
	 */
	public boolean isLoggedIn() {
		// Reads the field directly, so before any getCurrentUser call it returns false without
		// loading; a pk of "   " also counts as logged out.
		return (currentUser != null && currentUser.getPk() != null && currentUser.getPk().trim().length() > 0 );
	}
	
	/**
	 * @return the current ride
	 */
	public Ride getCurrentRide() {
		if(currentRide == null) {
			currentRide = new Ride();
			currentRide.load();
		}
		return currentRide;
	}

	/**
	 * Sets the current ride.
	 * @param _currentRide
	 */
	public void setCurrentRide(Ride _currentRide) {
		// Setting null makes the next getCurrentRide create and load a fresh ride.
		currentRide = _currentRide;
	}

	/**
	 * @return the current logged in user
	 */
	public User getCurrentUser() {
		if(currentUser == null) {
			currentUser = new User();
			currentUser.load();
		}
		return currentUser;
	}
	

	/**
	 * Sets the current user.
	 * @param _currentUser
	 */
	public void setCurrentUser(User _currentUser) {
		currentUser = _currentUser;
	}

	/**
	 * @return the current provider
	 */
	public Provider getCurrentProvider() {
		if(currentProvider == null) {
			currentProvider = new Provider();
			currentProvider.load();
		}
		return currentProvider;
	}
	
	/**
	 * Sets the current provider, deleting the stored one first.
	 * @param _currentProvider
	 */
	public void setCurrentProvider(Provider _currentProvider) {
		// The fresh Provider exists only to call delete() before the field is replaced; passing
		// null makes the next getCurrentProvider create and load a new one.
		Provider provider = new Provider();
		provider.delete();

		currentProvider = _currentProvider;
	}

	public void setLiveUpdatesScreenText(LiveUpdatesScreenText _liveUpdatesScreenText) {
		liveUpdateScreenText = _liveUpdatesScreenText;
	}
	
	public LiveUpdatesScreenText getLiveUpdatesScreenText() {
		if(liveUpdateScreenText == null) {
			liveUpdateScreenText = new LiveUpdatesScreenText();
			liveUpdateScreenText.load();
		}
		
		return liveUpdateScreenText;
	}
	
	public MobileRideAlert getMobileRideAlert() {
		if(mobileRideAlert == null) {
			mobileRideAlert = new MobileRideAlert();
			mobileRideAlert.load();
		}

		return mobileRideAlert;
	}
	
	public void setMobileRideAlert(MobileRideAlert mobileRideAlert) {
		this.mobileRideAlert = mobileRideAlert;
	}

	public Vector<String> getZoneMessages() {
		return zoneMessages;
	}

	public void addZoneMessage(String zoneMessage) {
		synchronized(this) {
			// Both "" and "null" in any letter case, such as "NULL", are skipped; a null argument
			// throws NullPointerException at this call.
			if(!zoneMessage.equalsIgnoreCase("")
			&& !zoneMessage.equalsIgnoreCase("null")) {

				// The flag turns on only when a message is actually added and turns off only in
				// clearZoneMessages.
				hasZoneMessage = true;
				zoneMessages.add(zoneMessage);
			}
		}
	}

	public void clearZoneMessages() {
		synchronized(this) {
			hasZoneMessage = false;	
			zoneMessages.clear();
		}
	}

	public boolean hasZoneMessages() {
		return hasZoneMessage;
	}

	public Vector<String> getZoneHtmlMessages() {
		return zoneHtmlMessages;
	}

	public void addZoneHtmlMessage(String zoneHtmlMessage) {
		synchronized(this) {
			// Same filtering as addZoneMessage: "" and any casing of "null" are ignored and leave
			// the HTML flag unchanged.
			if(!zoneHtmlMessage.equalsIgnoreCase("")
			&& !zoneHtmlMessage.equalsIgnoreCase("null")) {

				hasZoneMessageHtml = true;
				zoneHtmlMessages.add(zoneHtmlMessage);
			}
		}
	}

	public void clearZoneHtmlMessages() {
		synchronized(this) {
			hasZoneMessageHtml = false;	
			zoneHtmlMessages.clear();
		}
	}

	public boolean hasZoneHtmlMessages() {
		return hasZoneMessageHtml;
	}

	public Vector<Address> getPastAddresses() {
		return pastAddresses;
	}

	public void addPastAddress(Address pastAddress) {
		synchronized(this) {
			pastAddresses.add(pastAddress);
		}
	}
	
	public void clearPastAddresses() {
		synchronized(this) {
			pastAddresses.clear();
		}
	}

	public Vector<Address> getDropOffAddresses() {
		return dropOffAddresses;
	}

	public void addDropOffAddress(Address dropOffAddress) {
		synchronized(this) {
			dropOffAddresses.add(dropOffAddress);
		}
	}

	public void clearDropoffAddresses() {
		synchronized(this) {
			dropOffAddresses.clear();
		}
	}


	public Vector<Address> getDidYouMeanAddresses() {
		return didYouMeanAddresses;
	}

	public void addDidYouMeanAddresses(Address didYouMeanAddress) {
		synchronized(this) {
			didYouMeanAddresses.add(didYouMeanAddress);
		}
	}

	/**
	 * Stores the caller's vector itself without locking, so a later clearDidYouMeanAddresses also
	 * empties the caller's vector.
	 */
	public void setDidYouMeanAddresses(Vector<Address> didYouMeanAddresses) {
		this.didYouMeanAddresses = didYouMeanAddresses;
	}

	public void clearDidYouMeanAddresses() {
		synchronized(this) {
			didYouMeanAddresses.clear();
		}
	}

	public Vector<Question> getSignupSurveyQuestions() {
		return signupSurveyQuestions;
	}

	public void addSignupSurveyQuestion(Question question) {
		synchronized(this) {
			signupSurveyQuestions.add(question);
		}
	}

	public void clearSignupSurveyQuestion() {
		synchronized(this) {
			signupSurveyQuestions.clear();
		}
	}

	/**
	 * Replaces the list reference without locking; the caller's vector becomes the one that add
	 * and clear change.
	 */
	public void setSignupSurveyQuestions (Vector<Question> signupSurveyQuestions) {
		this.signupSurveyQuestions = signupSurveyQuestions;
	}

	public Vector<Question> getDriverRatingQuestions() {
		return driverRatingQuestions;
	}

	public void addDriverRatingQuestion(Question driverRatingQuestion) {
		synchronized(this) {
			driverRatingQuestions.add(driverRatingQuestion);
		}
	}
	
	public void clearDriverRatingQuestions() {
		synchronized(this) {
			driverRatingQuestions.clear();
		}
	}

	public void setDriverRatingQuestions(Vector<Question> driverRatingQuestions) {
		this.driverRatingQuestions = driverRatingQuestions;
	}

	public void addProvider(Provider provider) {
		synchronized(this) {
			// Each provider goes into exactly one list by getBookable; nothing prevents adding the
			// same provider twice.
			if(provider.getBookable()) {
				bookableProviders.add(provider);
			} else {
				unBookableProviders.add(provider);
			}
		}
	}

	public Vector<Provider> getBookableProviders() {
		return bookableProviders;
	}

	public Vector<Provider> getUnBookableProviders() {
		return unBookableProviders;
	}

	public void clearProviders() {
		synchronized(this) {
			bookableProviders.clear();
			unBookableProviders.clear();
		}
	}
	
	/**
	 * Reads the flag from the current user, loading the user first if none is held.
	 */
	public Boolean showHeinekenBranding() {
		return (getCurrentUser().isBranded());
	}

	public void setHeinekenBranding(boolean visibility) {
		getCurrentUser().setBranded(visibility);
	}

	/**
	 * Sets the given address on the current ride
	 * @param confirmedAddress the address to be appended to the current ride
	 * @param isPickupLocation used to determine if the address is the pick up
	 * location
	 */
	public void setConfirmedAddress(Address confirmedAddress, boolean isPickupLocation) {
		// Called for its side effect: it guarantees currentRide is non-null before the setter on
		// the next line is used.
		getCurrentRide();

		if(isPickupLocation) {
			currentRide.setPickupLocation(confirmedAddress);
		} else {
			currentRide.setDropoffLocation(confirmedAddress);
		}
	}

	/**
	 * Past addresses, driver-rating questions and zone messages are not cleared here, and neither
	 * are the current user, ride or provider.
	 */
	public void clear() {
		clearDidYouMeanAddresses();
		clearSignupSurveyQuestion();
		clearProviders();
		clearDropoffAddresses();
		// The in-progress flag is removed from the app properties together with the lists cleared
		// above.
		AppProperties.getInstance().removeAppProperty("networkOperationInProgressKey");
	}
}
