/*
 * Gathers the app's shared constants in one interface: activity result codes, preference and
 * intent extra keys, numeric message codes, ride status strings and ride state numbers, map pin
 * codes and a few settings. Every field in an interface is implicitly public, static and final,
 * and each one here is a compile-time constant. Its value is therefore copied into each class that
 * reads it, so changing a value takes effect only in classes rebuilt afterwards. Several groups
 * reuse the same small integers, so a code only has meaning alongside the group it was taken from.
 */
package com.drabevia.android.rclibrary.util;

public interface Constants
{	
	/**
	 * Result codes take 1 to 14, each value once; giving a new code 15 keeps this group free of
	 * repeats.
	 */
	public static final int RESULT_CODE_EXIT = 1;
	public static final int RESULT_CODE_CLOSE_ACTIVITY = 2;
	public static final int RESULT_CODE_CLEAR_ACTIVITY_STACK = 3;
	public static final int RESULT_CODE_LOCATION_SETTINGS = 4;
	public static final int RESULT_CODE_CREDIT_CARD_ADDED = 5;
	public static final int RESULT_CODE_START_OVER = 6;
	public static final int RESULT_CODE_RIDE_SUMMARY = 7;
	public static final int RESULT_CODE_RIDE_BOOKED = 8;
	public static final int RESULT_CODE_SELECT_ADDRESS = 9;
	public static final int RESULT_CODE_SERVER_CHANGED = 10;
	public static final int RESULT_CODE_CARD_IO = 11;
	public static final int RESULT_CODE_SEDAN_SELECTED = 12;
	public static final int RESULT_CODE_USER_REGISTERED = 13;
	public static final int RESULT_CODE_WELCOME_VIEW_SHOWN = 14;
	/**
	 * Declared as a double so that dividing an int by it is floating-point division rather than
	 * integer division: 37422006 / MILLION gives 37.422006, while dividing by the int 1000000
	 * would give 37.
	 */
	public static final double MILLION = 1000000.0;

	
	/**
	 * A compile-time false, so any branch guarded only by it never runs; because the value is
	 * inlined, flipping it affects only classes rebuilt afterwards.
	 */
	public static final boolean debug_log = false; 
	/**
	 * Shares the value 1 with RESULT_CODE_EXIT, message_FlipImage and ico_pin_red, so it is
	 * distinct only among dialog ids.
	 */
	public static final int DIALOG_SHOW_SERVER_THINKING = 1;
	/**
	 * Keys are matched by their text, not by the field name, so editing a string stops it matching
	 * anything written under the earlier text.
	 */
	public static final String preferences_appHasBeenLaunched = "preferences_app_has_been_launched";
	/**
	 * The field name says Shown but the text says showed; only the text takes part in key
	 * matching.
	 */
	public static final String preferences_welcomeViewHasBeenShown = "preferences_welcome_view_has_been_showed";
	public static final String preferences_lastAppVersionLaunched = "preferences_last_app_version_launched";
	
	/**
	 * Extra keys are looked up by exact string, so the side that puts a value and the side that
	 * reads it must use the same constant.
	 */
	public static final String intentExtra_Object = "extra_object";
	public static final String intentExtra_fromSettings = "from_settings";
	public static final String intentExtra_fromRideSummaryScreen = "from_ride_summary_screen";
	public static final String intentExtra_IsPickup = "is_pickup";
  public static final String intentExtra_currentUserPin = "current_user_pin";
  public static final String intentExtra_currentUserLogin = "current_user_login";
  public static final String intentExtra_hidePushNotifications = "hide_push_notifications";
  /**
   * 1000 lies outside the 1 to 14 RESULT_CODE range, so it cannot be confused with one of those
   * codes.
   */
  public static final int intentResultCode_UserSuccessfullyRegister = 1000;
  
  public static final String message_bundle = "message_bundle";
  public static final String key_title = "title";
  public static final String key_message = "message";
  public static final String key_image_name = "image_name";
  
  public static final String paymentView_Cash_or_Credit = "cash_or_credit";
  public static final String paymentView_Payment_Methods = "payment_methods";
  
  public static final String paymentMethodCash = "Cash";
  
  /**
   * Message codes run from 1 to 51 and from 53 to 82, each value once; no constant here takes 52,
   * and the next value above the range is 83. Values 1 to 14 coincide with the RESULT_CODE group,
   * and duplicate case labels do not compile, so codes from the two groups cannot share one
   * switch.
   */
  public static final int message_FlipImage = 1;
  public static final int message_SendGetNonce = 2;
  public static final int message_SendGetDeviceState = 3;
  public static final int message_SendSearch = 4;
  public static final int message_SearchComplete = 5;
  public static final int message_Address_Verified = 6;
  public static final int message_UserSaved = 7;
  public static final int message_DisplayErrors = 8;
  public static final int message_Associate_User_Successful = 9;
  public static final int message_Associate_User_Failed = 10;
  public static final int message_PaymentMethodsRetrieved = 11;
  public static final int message_BookingSuccessful = 12;
  public static final int message_RefreshRideSuccessful = 13;
  public static final int message_CancelRideSuccessful = 14;
  public static final int message_CancelRideFailed = 15;
  public static final int message_ShowRideDetails = 16;
  public static final int message_SettingsRetrieved = 17;
  public static final int message_Multiple_Addresses_Found = 18;
  public static final int message_ProviderMisMatch = 19;
  public static final int message_CardAddedSuccessful = 20;
  public static final int message_CallProvider = 21;
  public static final int message_DisplayToast = 22;
  public static final int message_NoResults = 23;
  public static final int message_RetrievePaymentMethods = 24;
  public static final int message_UpdatePaymentMethod = 25;
  public static final int message_AddCard = 26;
  public static final int message_PaymentSuccessful = 27;
  public static final int message_RideOverSuccess = 28;
  public static final int message_DisplayHackModeScreen = 29;
  public static final int message_OperationFailed = 30;
  public static final int message_ReZoom = 31;
  public static final int message_ExitApplication = 32;
  public static final int message_Restart = 33;
  public static final int message_NoLocation = 34;
  public static final int message_SetImageViewBitmap = 35;
  public static final int message_SetRideDate = 36;
  public static final int message_ReferenceLocationFound = 37;
  public static final int message_RatingRecorded = 38;
  public static final int message_SendSignupSurveyCommand = 39;
  public static final int message_SignupSurveyRecorded = 40;
  public static final int message_ShowAddressEntry = 41;
  public static final int message_DisplayAlert = 42;
  public static final int message_SendBookCommand = 43;
  public static final int message_DefaultProviderSet = 44;
  public static final int message_PushNotificationReceived = 45;
  public static final int message_PushEnabledSet = 46;
  public static final int message_enableView = 47;
  public static final int message_actionRecorded = 48;
  public static final int message_ratingQuestionsRecorded = 49;
  public static final int message_showRatingThankyou = 50;
  public static final int message_mobileRideAlertReceived = 51;
  public static final int message_MDTMessageSent = 53;
  public static final int message_CardDeletedSuccessfully = 54;
  public static final int message_PushEnabledDriverNotificationSet = 55;
  public static final int message_ratingQuestionsRetrieved = 56;
  public static final int message_SignupEmailRecordedSuccessfully = 57;
  public static final int message_WelcomeQuestionsReceived = 58;
  public static final int message_SkipInitialQuestions = 59;
  public static final int message_ClearRideBreadCrumbs = 60;
  public static final int message_PaymentMethodsFailed = 61;
  public static final int message_PaymentMethodsError = 62;
  public static final int message_RateDriverPushNotificationReceived = 63;
  public static final int message_UnableToReachServer = 64;
  public static final int message_SendGetCreditCards = 65;
  public static final int message_UserLocationsRetrieved = 66;
  public static final int message_SedanFound = 67;
  public static final int message_CancelClicked = 68;
  public static final int message_mapCenterChanged = 69;
  public static final int message_mapMovement = 70;
  public static final int message_addressSelectedFromMap = 71;
  public static final int message_editDropoffAddress = 72;
  public static final int message_editPickupAddress = 73;
  public static final int message_NoSedanFound = 74;
  public static final int message_UserLocationDecoded = 75;
  public static final int message_RefreshRide = 76;
  public static final int message_SedanFoundNeedAirlineInfo = 77;
  public static final int message_DeviceNotAuthed = 78;
  public static final int message_HasZoneMessages = 79;
  public static final int message_PasswordResetComplete = 80;
  public static final int message_PromptCallDriver = 81;
  public static final int message_CallDriver = 82;
  
	public static final String TaxiMagicGoogleAnalytics = "UA-XXXXXXXX-1";
	public static final int TaxiMagicGoogleAnalyticsTimer = 10;
	
	public static final String SedanMagicGoogleAnalytics = "UA-XXXXXXXX-2";
	public static final int SedanMagicGoogleAnalyticsTimer = 1;
	
  /**
   * Both action strings share one package-style prefix, which keeps them apart from actions
   * defined by other apps.
   */
  public static final String ACTION_SEND_MESSAGE = "com.drabevia.android.wowtaxi.send_message";
  public static final String ACTION_RATE_DRIVER = "com.drabevia.android.wowtaxi.rate_driver";
  public static final String intentExtra_MessageString = "messageString";
  public static final String intentExtra_MessageInt = "messageInt";
  
  public static final String private_Prefs = "private_prefs";
  public static final String secure_Prefs = "secure_prefs";
  
  /**
   * Cancellation states are plain text, so a state is recognised only by an exact match; "allowed"
   * and "allowed_if_acknowledged" are separate values.
   */
  public static final String rideCancellationState_AllowedIfAcknowledged = "allowed_if_acknowledged";
  public static final String rideCancellationState_Allowed = "allowed";
  
	/**
	 * Seven ride status strings, which do not map one-to-one onto the int states below: "paid" has
	 * no int counterpart, and kRideStateProviderCanceled has no string.
	 */
	public static final String	rideStatusBooked          = "booked";
	public static final String	rideStatusDispatched			= "dispatched";
	public static final String	rideStatusMeterOn	        = "meter_on";
	public static final String	rideStatusOnSite	        = "on_site";      
	public static final String	rideStatusCanceled			= "canceled";
	public static final String	rideStatusCompleted	      = "completed";
	public static final String	rideStatusPaid	          = "paid";
	
	/**
	 * Ride state numbers 0 to 6, each used once, but not listed in numeric order: kRideStateOnSite
	 * is 6, yet it sits between meter-on (2) and provider-canceled (3). A loop or range check over
	 * these values therefore does not follow the listing.
	 */
	public static final int kRideStateBooked = 0;
	public static final int kRideStateDispatched = 1;
 	public static final int kRideStateMeterOn = 2;
	public static final int kRideStateOnSite = 6;	
	public static final int kRideStateProviderCanceled = 3;		
	public static final int kRideStateCanceled = 4;		
	public static final int kRideStateCompleted = 5;		
  
  public static final String location_bundle = "location_bundle";
  
  /**
   * 100 differs from the RESULT_CODE values 1 to 14 and from the 1000 above.
   */
  public static final int responseCode_DropOffAddressFromMapPicked = 100;
  
	/**
	 * Pin codes 1 to 3 repeat small values used by other groups, so they identify a pin only where
	 * a pin code is expected.
	 */
	public static final int ico_pin_red = 1;
	public static final int ico_pin_blue = 2;
	public static final int ico_pin_green = 3;
   
}
