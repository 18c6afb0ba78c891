/*
 * Holds process-wide settings for the library: an in-memory map of values guarded by its own lock,
 * references to the shared and secure preference stores, and a fixed table mapping five server
 * names to base URLs. The chosen base server URL lives in shared preferences, so
 * setSharedPreferences must be called before any method that reads or writes it. Those methods
 * convert between server names and URLs through the table and derive web page links from the
 * stored URL. Switching to a different server logs out a signed-in user. getInstance returns
 * whichever instance was constructed last, because the constructor registers itself.
 */
package com.drabevia.android.rclibrary;

import android.content.SharedPreferences;

import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Library-wide application properties and settings, such as the base server
 * URL, stored preferences and values kept via setAppProperty().
 */
public class AppProperties {

	
	/**
	 * Fallback used when no URL is stored or a server name is unknown; it equals the production
	 * entry of serverTable, so an unset preference counts as production in isServerProduction.
	 */
	private final String defaultServer = "//www.cabco.example";
	private static AppProperties instance;
    /**
     * Holds arbitrary values by key; Hashtable rejects null keys and values, so setAppProperty
     * with a null value throws NullPointerException and removeAppProperty is the way to clear an
     * entry.
     */
    private Hashtable<String,Object> appProperties;
    private LibrarySharedPreferences securePrefs;
    private Properties urbanAirshipProperties;
    private SharedPreferences sharedPreferences;
    
    /**
     * Fixed name-to-URL table filled in the constructor and read by the name and URL lookup
     * methods; nothing changes it afterwards.
     */
    private Hashtable<String, String> serverTable;

    
    private File fileDir;
    
    private static final String productionServerName = "production";
    private static final String qa1ReleaseServerName = "qa1-release";
    private static final String qa1TrunkServerName = "qa1-trunk";
    private static final String qa1ProdServerName = "qa1-prod";
    private static final String stageServerName = "stage";
    
    		
    /**
     * When no instance exists, a new one is built and returned; its constructor stores it in
     * instance, so later calls return that same object.
     */
    public static AppProperties getInstance() {
    	if (instance == null) {
    		return new AppProperties();
    	}
        return instance;
    }
    
    /**
     * Public, so every direct construction replaces the shared instance and starts with an empty
     * property map and null preference references.
     */
    public AppProperties() {
        appProperties = new Hashtable<String,Object>();
    	instance = this;
    	
    	// creates the hardcoded server table
    	serverTable = new Hashtable<String, String>();
    	serverTable.put(productionServerName, "//www.cabco.example");
    	serverTable.put(qa1ReleaseServerName, "//www.qa1-release.cabco.example");
    	serverTable.put(qa1TrunkServerName, "//www.qa1-trunk.cabco.example");
    	serverTable.put(qa1ProdServerName, "//www.qa1-prod.cabco.example");
    	serverTable.put(stageServerName, "//stg.cabco.example");
    }
    
    public Object getAppProperty(String key) {
        // All three map accessors lock the same map object.
        synchronized(appProperties) {
            return appProperties.get(key);
        }
    }
    
    public Object setAppProperty(String key, Object object) {
        synchronized(appProperties) {
            // put returns the previous value, or null if the key was new, and that is handed back
            // to the caller.
            Object oldVal = appProperties.put(key, object);
            return oldVal;
        }
    }

    public Object removeAppProperty(String key) {
        synchronized(appProperties) {
            Object oldVal = appProperties.remove(key);
            return oldVal;
        }
    }

	public Properties getUrbanAirshipProperties() {
		return urbanAirshipProperties;
	}

	public void setUrbanAirshipProperties(Properties urbanAirshipProperties) {
		this.urbanAirshipProperties = urbanAirshipProperties;
	}
	
	public void setSecurePreferences(LibrarySharedPreferences lp) {
		this.securePrefs = lp;
	}
	
	public LibrarySharedPreferences getSecurePreferences() {
		return securePrefs;
	}
	
	public void setPassword(String password) {			
		// Requires setSecurePreferences first; commit writes synchronously before returning.
		SharedPreferences.Editor editor = securePrefs.edit();
		editor.putString(userPasswordKey, password);
		editor.commit();
	}

	public String getPassword() {
		// Empty string when no password is stored.
		return securePrefs.getString(userPasswordKey, "");
	}
	
	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	/**
	 * returns the base server URL from shared preferences.
	 * 
	 * @return - if not in shared preferences, it returns default server. 
	 */
	public String getBaseServerURL() {
		// Requires setSharedPreferences() to have been called; otherwise sharedPreferences is null and
		// the next line throws.
		sharedPreferences = getSharedPreferences();
		// Returns defaultServer when nothing is stored under baseServerURLKey.
		String url = sharedPreferences.getString(AppProperties.baseServerURLKey, defaultServer);
		return url;
	}
	
	/**
	 * given a name, it returns the base server URL
	 * 
	 * @param name - name of server
	 * @return - URL if name present, or default server if name is unknown
	 */
	public String getBaseServerURLFromName(String name) {
		// A null name throws NullPointerException because Hashtable.get rejects null keys; an
		// unknown name yields the default server.
		String url = serverTable.get(name);
		
		if (url == null) {
			url = defaultServer;
		}
		return url;
	}
	
	/**
	 * sets the base server URL in AppProperites and in SharedPreferences
	 * by using server name.
	 * @param name - name of server
	 */
	public void setBaseServerURLFromName(String name) {
		// Same lookup as getBaseServerURLFromName, so an unknown name selects the default server.
		String url = serverTable.get(name);
		
		if (url == null) {
			url = defaultServer;
		}
		
		// Compares against the URL stored in preferences, not the in-memory property, to decide
		// whether the server really changes; needs setSharedPreferences first.
		String oldUrl = sharedPreferences.getString(AppProperties.baseServerURLKey, defaultServer);
		if (!url.equals(oldUrl)) {
			// A user is logged out only when the URL differs and the user has a non-null pk;
			// choosing the same server keeps the session.
			User currentUser = AppState.getInstance().getCurrentUser();
			if (currentUser != null) {
				if (currentUser.getPk() != null) {
					// log out the user when the server changes
					currentUser.logout();
				}
			}
		}
		
		// Goes through getInstance, so the value lands in the most recently constructed instance's
		// map, which is this one unless another was built later.
		AppProperties.getInstance().setAppProperty(AppProperties.baseServerURLKey, url);

		//  stores it in SharedPreferences
    	sharedPreferences = this.getSharedPreferences();
    	// commit persists synchronously, so a following getBaseServerURL sees the new URL.
    	SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
    	prefsPrivateEditor.putString(AppProperties.baseServerURLKey, url);
    	prefsPrivateEditor.commit();		
	}
	
	/**
	 * returns the server name for the given URL
	 * 
	 * @param url - base server URL
	 * @return - name of server, or null if the URL is unknown
	 */
	public String getBaseServerNameFromURL(String url) {
		// Linear scan in Hashtable order that stops at the first entry whose URL equals the
		// argument exactly, case included; a null or unmatched URL leaves name null.
		Enumeration<String> keys = serverTable.keys();
		
		String name = null;
		while((name == null) && keys.hasMoreElements()) {
			String key = keys.nextElement();
			String server = serverTable.get(key);
			
			if (server.equals(url)) {
				name = key;
			}
		}
		return name;
	}
	
	public boolean isServerProduction() {
		// True only when the stored URL maps back to the production name; for example, with
		// nothing stored, getBaseServerURL returns defaultServer, which matches the production
		// entry, so the result is true.
		String url = this.getBaseServerURL();
		boolean ret = false;
		if (url != null) {
			String name = this.getBaseServerNameFromURL(url);
			if (name != null) {
				ret = name.equals(productionServerName);
			}
			else {
				ret = false;
			}
		}
		return ret;
	}
	
 
    // keys
    public final static String baseServerURLKey = "baseServerURL";
    
    /**
     * Keys for values kept via setAppProperty or in preferences; within this class only
     * baseServerURLKey, userPasswordKey, deviceIdKey, appVersionKey and AppNameKey are read or
     * written.
     */
    public final static String pickUpLocationKey = "pickUpLocation";
    public final static String currentAddressKey = "currentAddress";
    public final static String bookedKey = "bookedKey";

    public final static String errorNoPaymentMethodsKey = "errorNoPaymentMethodsKey";

    public final static String unknownStringKey = "unknownKey";

    public final static String deviceIdKey = "deviceIdKey";
    public final static String appVersionKey = "appVersionKey";
    public final static String userPasswordKey = "userPasswordKey";
    public final static String nonceKey = "nonce";
    public final static String networkOperationInProgressKey = "networkOperationInProgressKey";
    
    /**
     * Same URLs as the serverTable entries, matched case-insensitively by the two web link methods
     * below.
     */
    private final static String stageServerURL = "//stg.cabco.example";
    private final static String qa1ReleaseServerURL = "//www.qa1-release.cabco.example";
    private final static String qa1TrunkServerURL = "//www.qa1-trunk.cabco.example";
    private final static String qa1ProdServerURL = "//www.qa1-prod.cabco.example";
    private final static String prodServerURL = "//www.cabco.example";
    
	public static final String rideDateKey = "rideDate";
	public static final String AppNameKey = "AppNameKey";
	
	public static final String locationLatitudeKey = "latitude";
	public static final String locationLongitudeKey = "longitude";
	public static final String locationAccuracyKey = "accuracy";
	public static final String isPushEnabledKey = "isPushEnabledKey";
	public static final String isDriverRatingPushEnabled = "isDriverRatingPushEnabledKey";
	
	public static final String lastMapLocationLatitudeKey = "lastMapLocationLatitude";
	public static final String lastMapLocationLongitudeKey = "lastMapLocationLongitude";

	public static final String rateRideNumberKey = "rateRideNumberKey";
	public static final String selectedProviderByDefaultKey = "selectedProviderByDefault";
	public static final String fromDefaultProviderKey = "fromDefaultProviderKey";
	public static final String defaultProviderKey = "defaultProviderKey";
	public static final String rideDetailsStartModeKey = "rideDetailsStartModeKey";
    public final static String paymentViewKey = "paymentView";
    public final static String errorKey = "errorKey";
    public final static String mobileRideAlertPrimaryTextCallProviderKey = "mobileRideAlertPrimaryTextCallProviderKey";
    public final static String mobileRideAlertPrimaryTextRebookKey = "mobileRideAlertPrimaryTextRebookKey";
    public final static String ratingQuestionsKey = "ratingQuestionsKey";

    public static final String rideSubtitleFormat = "rideSubtitleFormat";
    public static final String rideSubtitleFormat2 = "rideSubtitleFormat2";
    public final static String fromSetCityKey = "fromSetCityKey";
    
	public static final String BreadCrumbMarkerKey = "BreadCrumbMarkerKey";


	public boolean isSedanMagic() {
		// Unboxes the stored value, so it throws NullPointerException if AppNameKey was never set
		// and ClassCastException if it holds something other than a Boolean.
		return (Boolean) getAppProperty(AppNameKey);
	}
	
	public String getDeviceID() {
		return (String)  getAppProperty(deviceIdKey);
	}
	
	public void setDeviceID(String deviceID) {
		setAppProperty(deviceIdKey, deviceID);
	}
	
	public String getAppVersion() {
		return (String)  getAppProperty(appVersionKey);
	}
	
	public void setAppVersion(String appVersion) {
		setAppProperty(appVersionKey, appVersion);
	}
	
	public File getFileDir() {
		return fileDir;
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

	/**
	 * returns About link on Web.
	 */
	public String getSedanMagicAboutURL() {
		// Stays empty when the stored URL matches none of the five known servers; each branch
		// rereads preferences through getBaseServerURL.
		String url = "";
		String aboutPath = "about/who";

		if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.prodServerURL)) {
			url = "https://limoco.example/" + aboutPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1ReleaseServerURL)) {
			url = "https://qa1-release.limoco.example/" + aboutPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1TrunkServerURL)) {
			url = "https://qa1-trunk.limoco.example/" + aboutPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1ProdServerURL)) {
			url = "https://qa1-prod.limoco.example/" + aboutPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.stageServerURL)) {
			url = "https://stg.limoco.example/" + aboutPath;
		}
		
		return url;
	}
	
	/**
	 * returns terms and conditions link on Web
	 */
	public String getSedanMagicTermsAndConditionsURL() {
		// Same server matching as getSedanMagicAboutURL; an unmatched URL returns the empty
		// string.
		String url = "";
		String termsAndConditionsPath = "welcome/terms";

		if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.prodServerURL)) {
			url = "http://www.cabco.example/en/" + termsAndConditionsPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1ReleaseServerURL)) {
			url = "http://www.qa1-release.cabco.example/en/" + termsAndConditionsPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1TrunkServerURL)) {
			url = "http://www.qa1-trunk.cabco.example/en/" + termsAndConditionsPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.qa1ProdServerURL)) {
			url = "http://www.qa1-prod.cabco.example/en/" + termsAndConditionsPath;

		}
		else if (this.getBaseServerURL().equalsIgnoreCase(AppProperties.stageServerURL)) {
			url = "http://stg.cabco.example/en/" + termsAndConditionsPath;
		}
		
		return url;
	}
	
}
