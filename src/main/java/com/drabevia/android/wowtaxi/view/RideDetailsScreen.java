/*
 * Shows the current ride on four tabs (order details, map, alerts, account), each built lazily
 * into one content container, and keeps the ride current by sending server commands whose replies
 * come back as handler messages. Clicks go through onClick, which either switches tabs with
 * setupScreen(int) or sends a ServerCommand bound to handler. handleAppMessage then reacts to the
 * reply, mostly by rebuilding the visible tab through rideRefreshed or rideCanceled. Ride,
 * provider, user and alert state are read from the AppState singleton, and a few flags pass
 * through AppProperties keys. A refresh timer runs between onStart and onStop.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.BreadCrumbMarker;
import com.drabevia.android.rclibrary.model.LiveUpdatesScreenText;
import com.drabevia.android.rclibrary.model.MobileRideAlert;
import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.service.BookCommand;
import com.drabevia.android.rclibrary.service.CancelCommand;
import com.drabevia.android.rclibrary.service.CreditCardCommand;
import com.drabevia.android.rclibrary.service.DeleteCreditCardCommand;
import com.drabevia.android.rclibrary.service.DetailCommand;
import com.drabevia.android.rclibrary.service.GetDriverRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.RecordActionCommand;
import com.drabevia.android.rclibrary.service.RecordSignupSurveyCommand;
import com.drabevia.android.rclibrary.service.RideOverCommand;
import com.drabevia.android.rclibrary.service.SaveUserCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.service.SettingsCommand;
import com.drabevia.android.rclibrary.service.UpdateDefaultProviderCommand;
import com.drabevia.android.rclibrary.service.UpdateDriverRatingPushEnabledCommand;
import com.drabevia.android.rclibrary.service.UpdatePushEnabledCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;
import com.drabevia.android.wowtaxi.view.dialog.SignupSurveyQuestionDialog;
import com.drabevia.android.wowtaxi.view.maps.BreadCrumbOverlay;
import com.drabevia.android.wowtaxi.view.maps.FixedMyLocationOverlay;
import com.drabevia.android.wowtaxi.view.maps.PickupDropoffOverlay;
import com.drabevia.android.wowtaxi.view.maps.TaxiOverlay;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Vector;

/**
 * The activity is its own click listener, so tab buttons, toolbar children, alert action buttons
 * and the card buttons created at run time are all told apart by view id in onClick.
 */
public class RideDetailsScreen extends TaxiMagicMapScreen implements View.OnClickListener {
    /**
     * Tab values held in mode. There is no tab 3, and setupScreen() treats any value it does not
     * list, including the initial 0, as the order tab.
     */
    public static final int modeOrder = 1;
    public static final int modeMap = 2;
    public static final int modeAlerts = 4;
    public static final int modeAccount = 5;
    /**
     * Id passed to onCreateDialog to build the signup survey dialog.
     */
    private static final int SIGNUP_SURVEY_DIALOG_ID = 1;
    private static final String TAG = RideDetailsScreen.class.getSimpleName();

    /**
     * Stays null until the map tab is first built, which is why the breadcrumb-clearing message
     * checks it before touching overlays.
     */
    private MapView mapView;
    private ViewGroup zoom;
    private TextView versionText;

    private ImageButton orderButton;
    private ImageButton mapButton;
    private ImageButton alertsButton;
    private ImageButton accountButton;

    private TextView orderText;
    private TextView mapText;
    private TextView alertsText;
    private TextView accountText;

    private ImageButton reloadButton;

    /**
     * Each tab's view tree is inflated once and kept here. Later tab switches detach and re-add
     * the same tree instead of inflating it again.
     */
    private ViewGroup orderContainer;
    private ViewGroup mapContainer;
    private ViewGroup alertsContainer;
    private ViewGroup accountContainer;
    /**
     * Host that holds whichever tab is visible. hideAll empties it before a tab is added back.
     */
    private ViewGroup contentContainer;

    private TextView titleTextView;
    private TextView providerNameTextview;
    private TextView pickupLocationTextView;
    private TextView pickupTimeTextView;
    private TextView liveUpdatesLine1Textview;
    private TextView rideLiveUpdatesLine1Textview;
    private TextView rideLiveUpdatesLine2Textview;
    private TextView rideLiveUpdatesLine3Textview;
    private TextView alertMessage;
    private TextView alertTitle;
    private TextView alertTime;

    private ImageButton flagTaxiButton;
    private ImageButton openMarketButton;

    /**
     * String resource for the order tab's title. displayTitleAndToolbarBasedOnRideStatus picks it
     * from the ride status, and it is applied when the order tab exists.
     */
    private int titleTextId;
    /**
     * Wall-clock time of the last "taxi will appear once dispatched" toast. Another toast from a
     * map click is shown only when more than 3000 ms have passed since then.
     */
    private long lastToastTime = 0;


    /**
     * Five alternative bottom toolbars. enableToolBar makes the one whose id matches visible and
     * hides the other four.
     */
    private ViewGroup buttonBarRideOver;
    private ViewGroup buttonBarRideOverChangePaymentInfo;
    private ViewGroup buttonBarCancelRideOver;
    private ViewGroup buttonBarCancelESignInfo;
    private ViewGroup buttonBarCancelPayInfo;

    private Button saveButton;
    private EditText firstName;
    private EditText lastName;
    private EditText phoneNumber;
    private EditText email;
    private ToggleButton pushNotificationsToggle;
    private ToggleButton pushDriverRatingToggle;



    /**
     * Taken from AppState in onCreate and replaced after a successful rebook. Several methods read
     * the current ride from AppState again instead of using this field.
     */
    private Ride ride;
    private Handler refreshTimerHandler;
    /**
     * Uptime, in ms, at which setUpTimer last scheduled the refresh task.
     */
    private long refreshTimerHandlerStartTime;
    private Runnable refreshTimerTask;

    private PickupDropoffOverlay pickupOverlay;
    private PickupDropoffOverlay dropoffOverlay;
    private TaxiOverlay taxiOverlay;
    private FixedMyLocationOverlay myLocationOverlay;
    /**
     * Pickup and dropoff positions in integer microdegrees, computed when the map tab is first
     * built. dropoffPoint is null when the ride has no dropoff address.
     */
    private GeoPoint pickupPoint;
    private GeoPoint dropoffPoint;
    /**
     * Arms one recenter-and-zoom pass. recenter does nothing while this is false, and reZoom
     * clears it after applying a span, so each request zooms once.
     */
    private boolean needsReZoom=false;
    /**
     * Starts at 0, so the first setupScreen(modeOrder) call in onCreate sees a change and builds
     * the order tab.
     */
    private int mode;
    /**
     * View id of the toolbar enableToolBar last showed. showRecenterButton looks for the recenter
     * button inside that toolbar only.
     */
    private int currentButtonBarId;
    /**
     * Card list shown on the account tab. A card's index in this list is also the id of its
     * button, which lets onClick's default branch map a click back to a card.
     */
    ArrayList<PaymentMethod> paymentMethods;
    /**
     * Index of the card awaiting delete confirmation. -1 means none is pending.
     */
    private int paymentTypeToDelete;

    @Override
    public boolean handleAppMessage(Message msg) {
        // The base class gets each message first. Only messages it leaves unhandled are dispatched
        // here, and the default branch reports false for ids this screen does not know either.
        boolean ret = super.handleAppMessage(msg);
        if (ret == false) {
            ret = true;
            switch (msg.what) {
                // A card delete finished, so the card list is fetched again. Its reply rebuilds
                // the buttons through message_PaymentMethodsRetrieved.
                case Constants.message_CardDeletedSuccessfully:
                    retrievePaymentMethods();
                    ret = true;
                    break;
                case Constants.message_PaymentMethodsRetrieved:
                    showUserPaymentMethods();
                    ret = true;
                    break;

                case Constants.message_UserSaved: {
                    // The confirmation text is hidden again by the save button before the next
                    // SaveUserCommand is sent.
                    TextView userSavedTextView = (TextView) findViewById(R.id.user_saved_text_view);
                    userSavedTextView.setVisibility(View.VISIBLE);
                    userSavedTextView.setText(getString(R.string.your_details_have_been_saved));
                } break;
                case Constants.message_RefreshRideSuccessful:
                    rideRefreshed();
                    // The start mode is removed as it is read, so it switches the tab on one
                    // refresh only. Later refreshes keep whatever tab the user has chosen.
                    Integer startMode = (Integer) AppProperties.getInstance().removeAppProperty("rideDetailsStartModeKey");
                    if (startMode != null) {
                        setupScreen(startMode.intValue());
                    }
                    break;
                case Constants.message_CancelRideSuccessful:
                    // A failed cancel also ends in rideCanceled, through rideCancelFailed, after
                    // an error message has been posted.
                    rideCanceled();
                    break;
                case Constants.message_CancelRideFailed:
                    rideCancelFailed();
                    break;
                case Constants.message_RideOverSuccess:
                    rideOver();
                    break;
                case Constants.message_DefaultProviderSet: {
                    // The default provider was cleared on the server. Its device-default flag is
                    // turned off, the stored property is dropped, and the account tab's
                    // default-provider row is hidden.
                    Provider provider = (Provider) AppProperties.getInstance().getAppProperty("defaultProviderKey");
                    if (provider != null) {
                        provider.setDeviceDefault(false);
                        AppProperties.getInstance().removeAppProperty("defaultProviderKey");
                    }
                    findViewById(R.id.defaultProviderContainer).setVisibility(View.GONE);
                } break;
                case Constants.message_PushNotificationReceived:
                    // The ride is refreshed, and the view moves to the alerts tab only from the
                    // order or map tab. The account tab and the alerts tab stay as they are.
                    refreshRide();
                    if (mode==modeOrder || mode==modeMap) {
                        setupScreen(modeAlerts);
                    }
                    break;
                case Constants.message_ratingQuestionsRetrieved:
                    // Reply to the rate-driver button's GetDriverRatingQuestionsCommand.
                    Intent i = new Intent(this, RateDriverScreen.class);
                    startActivityForResult(i, 0);
                    break;
                case Constants.message_AddCard:
                    // Request code 5 is not examined by onActivityResult, which acts on result
                    // codes alone.
                    i = new Intent(this, AddCardScreen.class);
                    i.putExtra("from_settings", true);
                    startActivityForResult(i, 5);
                    break;

                case Constants.message_SettingsRetrieved:
                    // The account tab opens only when the settings requested by the account button
                    // have arrived.
                    setupScreen(modeAccount);
                    break;
                case Constants.message_RetrievePaymentMethods:
                    retrievePaymentMethods();
                    break;
                case Constants.message_ReZoom:
                    // Posted by recenter after 500 ms, and by reZoom itself after 1000 ms while
                    // overlay bounds are not ready.
                    reZoom();
                    break;
                case Constants.message_RatingRecorded: {
                    Vector<Question> questions;
                    // The questions come in msg.obj. With none, a thank-you alert is queued.
                    // Otherwise they are stored under ratingQuestionsKey for RatingQuestionsScreen
                    // to read.
                    questions = (Vector<Question>) msg.obj;
                    rideRefreshed();
                    if ((questions == null) || (questions.size() == 0)) {
                        handler.sendEmptyMessage(Constants.message_showRatingThankyou);
                    } else {
                        AppProperties.getInstance().setAppProperty("ratingQuestionsKey", questions);
                        i = new Intent(this, RatingQuestionsScreen.class);
                        startActivity(i);
                    }
                }
                break;
                case Constants.message_SignupSurveyRecorded: {
                    AppState appState = AppState.getInstance();
                    LiveUpdatesScreenText liveUpdatesScreenText = appState.getLiveUpdatesScreenText();
                    // Turns off the survey prompt in the shared live-update text before the tab is
                    // rebuilt.
                    liveUpdatesScreenText.setShowSignupSurveyQuestions(false);
                rideRefreshed();
                }
                break;
                case Constants.message_SendSignupSurveyCommand:
                    // The survey answer id arrives in msg.obj and is sent to the server. Its reply
                    // comes back as message_SignupSurveyRecorded.
                    String id = (String) msg.obj;
                    showProgressDialog(R.string.busy, R.string.please_wait);
                    ServerCommand.sendCommand(new RecordSignupSurveyCommand(handler, id));
                    break;
                case Constants.message_showRatingThankyou: {
                    // Builds a message_DisplayAlert whose Bundle carries "title" and "message"
                    // strings and sends it through the same handler.
                    TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication) getApplication();
                    Message message = handler.obtainMessage(Constants.message_DisplayAlert);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", taxiMagicApplication.getString(R.string.rating_recorded));
                    bundle.putString("message", taxiMagicApplication.getString(R.string.rating_thanks));
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                break;
                case Constants.message_mobileRideAlertReceived:
                  // The tab icon switches to its notify variant unless the alerts tab is already
                  // showing. Entering the alerts tab sets it back to the plain icon.
                  if (mode != modeAlerts) {
                      alertsButton.setImageResource(R.drawable.tab_alert_off_notify);
                  }
                if (mode == modeOrder || mode == modeMap) {
                    setupScreen(modeAlerts);
                }
                    break;
                case Constants.message_BookingSuccessful: {

                    // Reply to rebook. The ride is read again from AppState and cleared of
                    // per-booking fields. The ride and the live-update text are saved, and the
                    // previous alert is reset before the tab is rebuilt.
                    LiveUpdatesScreenText liveUpdatesScreenText = AppState.getInstance().getLiveUpdatesScreenText();
                    MobileRideAlert mobileRideAlert = AppState.getInstance().getMobileRideAlert();
                    ride = AppState.getInstance().getCurrentRide();
                    ride.clearFieldsAfterRebook();
                    ride.save();
                    liveUpdatesScreenText.save();
                    mobileRideAlert.reset();
                    rideRefreshed();
                }
                break;
                case Constants.message_PushEnabledSet: {
                    // Reply to the push toggle. A missing property counts as false, and the
                    // driver-rating toggle is enabled only while push is on.
                    Boolean pushEnabled = (Boolean) AppProperties.getInstance().getAppProperty("isPushEnabledKey");
                    if (pushNotificationsToggle != null) {
                        pushNotificationsToggle.setChecked((pushEnabled != null) ? pushEnabled.booleanValue(): false);
                        pushDriverRatingToggle.setEnabled((pushEnabled != null) ? pushEnabled.booleanValue(): false);
                    }
                }
                break;
                case Constants.message_PushEnabledDriverNotificationSet: {
                    Boolean pushEnabled = (Boolean) AppProperties.getInstance().getAppProperty("isPushEnabledKey");
                    // The driver-rating toggle reflects its stored setting only while general push
                    // is on.
                    Boolean driverPushEnabled = (Boolean) AppProperties.getInstance().getAppProperty("isDriverRatingPushEnabledKey");
                    if (pushDriverRatingToggle != null) {
                        if (pushEnabled == true)  {
                            pushDriverRatingToggle.setChecked((driverPushEnabled != null) ? driverPushEnabled: false);
                        }
                    }
                }
                break;
                case Constants.message_ClearRideBreadCrumbs: {
                    // Breadcrumbs are dropped from the ride and, if the map exists, from the map
                    // as well.
                    ride.clearBreadcrumbs();
                    if(mapView != null) {

                        synchronized("clearing breadcrumbs") {

                            List<Overlay> overlays = mapView.getOverlays();

                            // Matches are collected first and removed in a second pass, because
                            // removing from the overlay list inside the for-each loop would make
                            // its iterator throw ConcurrentModificationException.
                            List<Overlay> overlayToRemove = new ArrayList<Overlay>();


                            for(Overlay overlay: overlays) {

                                // Only overlays whose class is exactly BreadCrumbOverlay match.
                                // Subclasses are left on the map.
                                if(overlay.getClass().equals(BreadCrumbOverlay.class)) {

                                    overlayToRemove.add( overlay);
                                }
                            }

                            for(Overlay overlay:overlayToRemove) {
                                mapView.getOverlays().remove(overlay);

                            }
                        }
                    }
                }
                break;
                case Constants.message_actionRecorded:
                    // Opens the store page for this app's package. If no activity can handle the
                    // market URI, the exception text is shown as an alert.
                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        String uriStr = "market://details?id=" + this.getPackageName();
                        marketIntent.setData(Uri.parse(uriStr));
                        startActivity(marketIntent);
                    } catch (Throwable t) {
                        displayAlert(t.toString());
                    }
                    break;
                default:
                    ret = false;
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No card is pending deletion at start.
        paymentTypeToDelete = -1;


        // A window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ride_details_screen);

        orderButton = (ImageButton)findViewById(R.id.orderButton);
        mapButton = (ImageButton)findViewById(R.id.mapButton);
        alertsButton = (ImageButton)findViewById(R.id.alertsButton);
        accountButton = (ImageButton)findViewById(R.id.accountButton);

        orderText = (TextView)findViewById(R.id.orderText);
        mapText = (TextView)findViewById(R.id.mapText);
        alertsText = (TextView)findViewById(R.id.alertsText);
        accountText = (TextView)findViewById(R.id.accountText);

        reloadButton = (ImageButton)findViewById(R.id.reloadButton);

        buttonBarRideOver = (ViewGroup)findViewById(R.id.buttonBarRideOver);
        buttonBarRideOverChangePaymentInfo = (ViewGroup)findViewById(R.id.buttonBarRideOverChangePaymentInfo);
        buttonBarCancelRideOver = (ViewGroup)findViewById(R.id.buttonBarCancelRideOver);
        buttonBarCancelESignInfo = (ViewGroup)findViewById(R.id.buttonBarCancelESignInfo);
        buttonBarCancelPayInfo = (ViewGroup)findViewById(R.id.buttonBarCancelPayInfo);

        contentContainer = (ViewGroup)findViewById(R.id.contentContainer);

        // Gives every direct child of each toolbar this activity as its click listener, so onClick
        // handles the toolbar buttons by id.
        setToolBarClickListeners(buttonBarRideOver);
        setToolBarClickListeners(buttonBarRideOverChangePaymentInfo);
        setToolBarClickListeners(buttonBarCancelRideOver);
        setToolBarClickListeners(buttonBarCancelESignInfo);
        setToolBarClickListeners(buttonBarCancelPayInfo);

        // Default title until the ride status is known.
        titleTextId = R.string.booking_successful_title;

        orderButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        alertsButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        orderText.setOnClickListener(this);
        mapText.setOnClickListener(this);
        alertsText.setOnClickListener(this);
        accountText.setOnClickListener(this);
        findViewById(R.id.orderButtonContainer).setOnClickListener(this);
        findViewById(R.id.mapButtonContainer).setOnClickListener(this);
        findViewById(R.id.alertsButtonContainer).setOnClickListener(this);
        findViewById(R.id.accountButtonContainer).setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        ride = AppState.getInstance().getCurrentRide();
        // Sets the clearActivityStack flag, which rideOver sets again before leaving.
        AppProperties.getInstance().setAppProperty("clearActivityStack", Boolean.valueOf(true));

        // The Handler is bound to the main thread's looper, so refreshRide and the view updates it
        // causes run on the UI thread.
        refreshTimerHandler = new Handler();
        refreshTimerHandlerStartTime = 0;
        refreshTimerTask = new Runnable() {
            @Override
            public void run() {
                // Reads the start time captured by setUpTimer. The next run is scheduled one
                // refresh rate plus one second after this one.
                long start = refreshTimerHandlerStartTime;
                int seconds = (int) ((SystemClock.uptimeMillis() - start) / 1000);

                seconds = seconds % 60;




                refreshRide();

                // postAtTime expects an uptimeMillis base. A reply that comes in sets the timer up
                // again; without one, this run keeps the refresh going.
                refreshTimerHandler.postAtTime(this, SystemClock.uptimeMillis() +  (ride.getRefreshRate()+1) *1000);

            }
        };
        // mode is still 0 here, so this builds the order tab and finds its views before onResume
        // reads titleTextView.
        setupScreen(modeOrder);

    }

    @Override
    protected void onStart() {
        // A refresh is requested straight away, and the timer then schedules the next one after
        // one refresh-rate period.
        super.onStart();
        refreshRide();
        setUpTimer();
    }

    @Override
    protected void onResume() {
        // Location updates stopped in onStop are turned back on if the map has been built.
        super.onResume();

        if (myLocationOverlay != null) {
            myLocationOverlay.enableMyLocation();
        }
        // Title and toolbar are recomputed from the stored ride status, and the reload button is
        // re-enabled in case an earlier refresh left it disabled.
        displayTitleAndToolbarBasedOnRideStatus();
        reloadButton.setEnabled(true);
    }

    /**
     * Detaches the visible tab without discarding it, since the containers stay in their fields,
     * and greys all four tab buttons before one is selected again.
     */
    private void hideAll() {
        contentContainer.removeAllViews();
        unSelectButtonBarButtons();
    }

    /**
     * Schedules the periodic refresh only when the ride asks for auto-refresh. Any earlier pending
     * task is removed first so that repeated calls from onStart and setupScreen never stack
     * several timers, and a ride that no longer auto-refreshes has none.
     */
    private void setUpTimer() {
        refreshTimerHandler.removeCallbacks(refreshTimerTask);
        if (ride.shouldAutoRefresh()) {
            refreshTimerHandlerStartTime =  SystemClock.uptimeMillis();
            refreshTimerHandler.postDelayed(refreshTimerTask, ((long) ride.getRefreshRate()) * 1000);
        };
    }

    /**
     * Only the signup survey id builds a dialog, handed the screen's handler. Any other id yields
     * null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SIGNUP_SURVEY_DIALOG_ID:
                dialog = new SignupSurveyQuestionDialog(this, handler);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Rebuilds whichever tab mode names. A tab's layout is inflated on first use with attachToRoot
     * false and added by hand, and later calls just add back the kept tree.
     */
    private void setupScreen() {
        hideAll();
        // Restarting the timer here puts the next automatic refresh one full refresh-rate period
        // after any rebuild.
        setUpTimer();

        switch (mode) {
            case modeOrder:
            // Falls through to the order tab for modeOrder and for any unlisted mode, such as the
            // initial 0.
            default:
                selectButtonBarButton(orderButton, orderText, true);
                    if (orderContainer == null) {
                        orderContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.ride_details_order_container, contentContainer, false);
                        contentContainer.addView(orderContainer);

                        // These views exist only once the order tab has been inflated. Before that
                        // titleTextView is null, which is why rideCanceled checks it.
                        titleTextView = (TextView) findViewById(R.id.titleText);
                        titleTextView.setText(titleTextId);
                        findViewById(R.id.call2Book).setOnClickListener(this);
                        findViewById(R.id.actionDetailsSendMessageButton).setOnClickListener(this);
                        findViewById(R.id.flag_taxi_button).setOnClickListener(this);
                        findViewById(R.id.rate_driver_button).setOnClickListener(this);
                        liveUpdatesLine1Textview = (TextView) findViewById(R.id.liveUpdatesLine1);
                        rideLiveUpdatesLine1Textview = (TextView) findViewById(R.id.rideLiveUpdatesLine1);
                        rideLiveUpdatesLine2Textview = (TextView) findViewById(R.id.rideLiveUpdatesLine2);
                        rideLiveUpdatesLine3Textview = (TextView) findViewById(R.id.rideLiveUpdatesLine3);

                        providerNameTextview = (TextView) findViewById(R.id.providerName);
                        pickupLocationTextView = (TextView) findViewById(R.id.pickupLocation);
                        pickupTimeTextView = (TextView) findViewById(R.id.pickupTimeLabel);
                        // Pickup time is hidden for a dispatched ride. This is decided only when
                        // the order tab is first inflated, not on later refreshes.
                        if (ride.dispatched()) {
                            pickupTimeTextView.setVisibility(View.GONE);
                            findViewById(R.id.pickupTimeLabelGreyLine).setVisibility(View.GONE);
                        }
                        findViewById(R.id.actionsDetailsTitle).setVisibility(View.VISIBLE);
                        findViewById(R.id.actionsDetailsSection).setVisibility(View.VISIBLE);
                    } else {
                        contentContainer.addView(orderContainer);
                    }
                    break;
                case modeMap:
                    selectButtonBarButton(mapButton, mapText, true);
                    if (mapContainer == null) {
                        mapContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.ride_details_map_container, contentContainer, false);
                        contentContainer.addView(mapContainer);

                        mapView = (MapView) findViewById(R.id.mapView);
                        zoom = (ViewGroup) findViewById(R.id.zoom);
                        // The map's built-in zoom controls are placed in the layout's zoom
                        // container.
                        zoom.addView(mapView.getZoomControls());

                        myLocationOverlay = new FixedMyLocationOverlay(this, mapView);

                        // When the first location fix arrives, one recenter-and-zoom pass is armed
                        // and run.
                        myLocationOverlay.runOnFirstFix(new Runnable() {
                            public void run() {
                                needsReZoom = true;
                                recenter();
                            }
                        });
                        myLocationOverlay.enableMyLocation();


                        int latitude;
                        int longitude;
                        Address pickupLocation = ride.getPickupLocation();
                        Address dropoffLocation = ride.getDropoffLocation();
                        // GeoPoint takes integer microdegrees, so degrees are scaled by
                        // Constants.MILLION. For example, a latitude of 37.5 becomes 37500000.
                        latitude = (int) (pickupLocation.getLatitude() * Constants.MILLION);
                        longitude = (int) (pickupLocation.getLongitude() * Constants.MILLION);
                        pickupPoint = new GeoPoint(latitude, longitude);
                        if (dropoffLocation != null) {
                            latitude = (int) (dropoffLocation.getLatitude() * Constants.MILLION);
                            longitude = (int) (dropoffLocation.getLongitude() * Constants.MILLION);
                            dropoffPoint = new GeoPoint(latitude, longitude);
                        } else {
                            dropoffPoint = null;
                        }
                        taxiOverlay = new TaxiOverlay(this, ride);
                        pickupOverlay = new PickupDropoffOverlay(this, pickupPoint, pickupLocation, false);
                        if (dropoffPoint != null) {
                            dropoffOverlay = new PickupDropoffOverlay(this, dropoffPoint, dropoffLocation, true);
                        } else {
                            dropoffOverlay = null;
                        }
                        // Overlays are drawn in list order, so the taxi, added last, is drawn
                        // above the pickup and dropoff markers.
                        mapView.getOverlays().add(myLocationOverlay);
                        mapView.getOverlays().add(pickupOverlay);
                        if (dropoffOverlay != null) {
                            mapView.getOverlays().add(dropoffOverlay);
                        }
                        mapView.getOverlays().add(taxiOverlay);
                        // Starts at zoom level 18. reZoom later widens the view to fit the points
                        // once their overlays report bounds.
                        mapView.getController().setZoom(18);
                        mapView.setClickable(true);
                        mapView.setEnabled(true);
                        mapView.setSatellite(false);
                    }
                    else {
                        contentContainer.addView(mapContainer);
                    };
                    // Runs on every build of the map tab. A crumb gets an overlay only when both
                    // its latitude and its longitude differ from the car's current position, so a
                    // crumb sharing just one coordinate with the car is skipped.
                    ArrayList<BreadCrumbMarker> breadCrumbs = ride.getBreadcrumbs();
                    for (int i = 0; i < breadCrumbs.size(); i++) {
                        BreadCrumbMarker crumb = breadCrumbs.get(i);
                        if (ride.getCarLatitude() != crumb.getCarLatitude() &&
                                ride.getCarLongitude() != crumb.getCarLongitude()) {
                            mapView.getOverlays().add(new BreadCrumbOverlay(this, crumb));
                        }
                    }

                break;

            case modeAlerts:
                    // Opening the alerts tab clears the notify icon set by
                    // message_mobileRideAlertReceived.
                    alertsButton.setImageResource(R.drawable.tab_alert_off);
                    selectButtonBarButton(alertsButton, alertsText, true);
                    if (alertsContainer == null) {
                        alertsContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.ride_details_alerts_container, contentContainer, false);
                        contentContainer.addView(alertsContainer);

                        alertTitle = (TextView) findViewById(R.id.alertTitle);
                        alertMessage = (TextView) findViewById(R.id.alertMessage);
                        alertTime = (TextView) findViewById(R.id.alertTime);
                    }
                    else {
                        contentContainer.addView(alertsContainer);
                    }

                    MobileRideAlert mobileRideAlert = AppState.getInstance().getMobileRideAlert();

                    // An alert counts as present only when its PK is non-blank. Otherwise the tab
                    // shows the pending-dispatch text with no message or time.
                    if ((mobileRideAlert.getPK() != null) && (mobileRideAlert.getPK().trim().length() != 0)) {

                        // A ride flagged as in trouble gets a red title. Any other alert gets
                        // black.
                        if (mobileRideAlert.getRideInTrouble()) {
                            alertTitle.setTextColor(0xffff0000);
                        } else {
                            alertTitle.setTextColor(0xff000000);
                        };
                        String title = mobileRideAlert.getTitle();
                        if (title.length() != 0) {
                            alertTitle.setText(title);
                            alertTime.setVisibility(View.VISIBLE);
                        } else {
                            alertTime.setVisibility(View.GONE);
                        }

                        String message = mobileRideAlert.getMessage();
                        if (message.length() != 0) {
                            alertMessage.setText(message);
                            alertMessage.setVisibility(View.VISIBLE);
                        } else {
                            alertMessage.setVisibility(View.GONE);
                        };

                        String eventAtLocal = mobileRideAlert.getEventAtLocal();
                        if (eventAtLocal.length() != 0) {
                            alertTime.setText(getString(R.string.posted) + " " + eventAtLocal);
                            alertTime.setVisibility(View.VISIBLE);
                        } else {
                            alertTime.setVisibility(View.GONE);
                        }
                    } else {

                        alertTitle.setText(R.string.pending_dispatch);
                        alertTitle.setTextColor(0xff000000);
                        alertMessage.setVisibility(View.GONE);
                        alertTime.setVisibility(View.GONE);
                    }
                    {
                        Button primaryButton = (Button) findViewById(R.id.primaryButton);
                        Button secondaryButton = (Button) findViewById(R.id.secondaryButton);

                        // Both action buttons start hidden. The primary button shows when there is
                        // at least one action with text, and the secondary button only when there
                        // are exactly two.
                        int numberOfActions = mobileRideAlert.getNumberOfActions();

                        primaryButton.setVisibility(View.GONE);
                        secondaryButton.setVisibility(View.GONE);

                        if ((numberOfActions > 0) && (mobileRideAlert.getPrimaryActionText() != null)) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)primaryButton.getLayoutParams();

                            primaryButton.setText(mobileRideAlert.getPrimaryActionText());
                            primaryButton.setVisibility(View.VISIBLE);
                            primaryButton.setOnClickListener(this);

                            if (numberOfActions == 2) {
                            secondaryButton.setText(mobileRideAlert.getSecondaryActionText());
                            secondaryButton .setVisibility(View.VISIBLE);
                            secondaryButton.setOnClickListener(this);
                            // In addRule, 0 removes a rule and -1 is RelativeLayout.TRUE. With two
                            // actions the primary button moves to the left edge, and with one it
                            // is centred.
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                            } else {
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                            }
                            primaryButton.setLayoutParams(params);

                        };

                    }


                break;

            case modeAccount:
                    // The user, live-update text and stored settings are read fresh each time the
                    // account tab is built.
                    User currentUser = AppState.getInstance().getCurrentUser();
                    AppState appState = AppState.getInstance();
                    LiveUpdatesScreenText liveUpdatesScreenText = appState.getLiveUpdatesScreenText();
                    selectButtonBarButton(accountButton, accountText, true);
                    if (accountContainer == null) {
                        accountContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.ride_user_entry_screen, contentContainer, false);
                        contentContainer.addView(accountContainer);

                        firstName = (EditText)findViewById(R.id.firstName);
                        lastName =(EditText)findViewById(R.id.lastName);
                        phoneNumber =(EditText)findViewById(R.id.phoneNumber);
                        email =(EditText)findViewById(R.id.emailAddress);
                        saveButton =(Button)findViewById(R.id.saveButton);
                        pushNotificationsToggle = (ToggleButton)findViewById(R.id.pushNotificationsToggle);
                        pushDriverRatingToggle = (ToggleButton)findViewById(R.id.driverRatingNotificationsToggle);
                        versionText = (TextView)findViewById(R.id.sedan_magic_version_text);
                        saveButton.setOnClickListener(this);

                        // Fields are filled from the user only on first inflate. Later visits keep
                        // whatever text the user left in them.
                        firstName.setText(currentUser.getFirstName());
                        lastName.setText(currentUser.getLastName());
                        email.setText(currentUser.getEmail());
                        phoneNumber.setText(currentUser.getPhoneNumber());

                        // Builds "app_name version_colon appVersion", with single spaces between
                        // the parts.
                        StringBuilder version = new StringBuilder();
                        version.append(getString(R.string.app_name));
                        version.append(" ");
                        version.append(getString(R.string.version_colon));
                        version.append(" ");
                        version.append(AppProperties.getInstance().getAppVersion());
                        versionText.setText(version.toString());

                    // The default-provider row, with its clear button, appears only when a default
                    // provider is stored.
                    Provider defaultProvider = (Provider) AppProperties.getInstance().getAppProperty("defaultProviderKey");
                    if (defaultProvider != null) {
                        findViewById(R.id.defaultProviderContainer).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.defaultProviderName)).setText(defaultProvider.getName());
                        findViewById(R.id.clearDefaultProviderButton).setOnClickListener(this);
                    }
                    else {
                        findViewById(R.id.defaultProviderContainer).setVisibility(View.GONE);
                    }

                    Boolean pushEnabled = (Boolean) AppProperties.getInstance().getAppProperty("isPushEnabledKey");
                        Boolean pushDriverRatingEnabled =
                            (Boolean) AppProperties.getInstance().getAppProperty("isDriverRatingPushEnabledKey");

                    // A missing setting counts as off.
                    if (pushEnabled == null) {
                            pushEnabled = new Boolean(false);
                    }
                    if (pushDriverRatingEnabled == null) {
                            pushDriverRatingEnabled = new Boolean(false);
                    }

                    // Below API level 8 both push setting rows are hidden.
                    if (Build.VERSION.SDK_INT < 8) {
                        findViewById(R.id.pushNotificationsContainer).setVisibility(View.GONE);
                        findViewById(R.id.pushDriverRatingsContainer).setVisibility(View.GONE);
                    }
                    // The listener is attached after the initial setChecked, so filling the toggle
                    // from stored settings does not send an UpdatePushEnabledCommand.
                    if (pushNotificationsToggle != null) {
                        pushNotificationsToggle.setChecked(pushEnabled);
                        pushNotificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                showProgressDialog(R.string.busy, R.string.please_wait);
                                ServerCommand.sendCommand(new UpdatePushEnabledCommand(handler, isChecked));
                            }
                        });
                    }
                    if (pushDriverRatingToggle != null) {
                            // The driver-rating toggle takes its stored value only while general
                            // push is on, and is disabled while push is off.
                            if (pushEnabled == true) {
                            pushDriverRatingToggle.setChecked(pushDriverRatingEnabled);
                            }
                        pushDriverRatingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                showProgressDialog(R.string.busy, R.string.please_wait);
                                ServerCommand.sendCommand(new UpdateDriverRatingPushEnabledCommand(handler, isChecked));
                            }
                        });

                            pushDriverRatingToggle.setEnabled(pushEnabled);
                        }


                    } else {
                        contentContainer.addView(accountContainer);
                    };

                    // For a read-only user the whole contact-entry group is disabled through
                    // enableView, which leaves the clear-default-provider button usable.
                    boolean isReadOnly = currentUser.isReadOnly();
                    ViewGroup vg = (ViewGroup)findViewById(R.id.userInfoContainer);
                    TextView tv = (TextView)findViewById(R.id.userEntryInstructionsText);
                    tv.setText(isReadOnly? R.string.info_is_read_only: R.string.enter_contact_info);
                    enableView(vg, !isReadOnly);

                    // The card list is requested every time the account tab is shown. The reply
                    // adds the card buttons through showUserPaymentMethods.
                    retrievePaymentMethods();

                break;
        }
        // Fills the order tab's text fields. setLiveUpdates does nothing in other modes.
        setLiveUpdates();
    }

    /**
     * Rebuilds only when the tab actually changes, so a repeated click on the current tab does
     * nothing beyond updating the recenter button's visibility.
     */
    private void setupScreen(int newMode)
    {
        if (mode != newMode) {
            mode = newMode;
            setupScreen();
        }
        showRecenterButton();
    }

    private void unSelectButtonBarButtons()
    {
        // Returns all four tab buttons to their unselected look.
        selectButtonBarButton(orderButton, orderText, false);
        selectButtonBarButton(mapButton, mapText, false);
        selectButtonBarButton(alertsButton, alertsText, false);
        selectButtonBarButton(accountButton, accountText, false);
    }

    private void selectButtonBarButton(ImageButton button, TextView textView, boolean select)
    {
        // The selected tab is disabled so it cannot be clicked again. It gets white text and a
        // blue-tinted colour filter, and unselected tabs get grey text and no filter.
        button.setEnabled(!select);
        textView.setEnabled(!select);
        int textColor = select ? 0xffffffff:0xff888888;
        button.setColorFilter(select ? new LightingColorFilter(0xc0d9ff, 1):null);
        textView.setTextColor(textColor);
    }

    /**
     * Called only for configuration changes this activity handles itself. The current tab is
     * rebuilt, and a map tab is armed to zoom again for the new size.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == modeMap) {
            needsReZoom = true;
        }
        setupScreen();
    }

    @Override
    protected void onStop() {

        // Location updates and the refresh timer stop here. onResume turns location back on, and
        // onStart schedules the timer again.
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }
        refreshTimerHandler.removeCallbacks(refreshTimerTask);

        super.onStop();
    }

    @Override
    protected void addOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.standard_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_restart);
        if (item != null) {
            item.setVisible(false);
        }
    }






	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:


        	this.setResult(Activity.RESULT_FIRST_USER);
            this.finish();
        	break;
		default:
			ret = super.onKeyDown(keyCode, event);


		}
		return ret;

	}
    private void recenter()
    {
        // Works only on the map tab and only when armed. It averages pickup, the optional dropoff
        // and the car, when GPS is available, in microdegrees, then pans there.
        if ((mode == modeMap)  && (needsReZoom)){
            mapView.getController().setZoom(18);
            int latitude = pickupPoint.getLatitudeE6();
            int longitude = pickupPoint.getLongitudeE6();
            int div = 1;
            if (dropoffPoint != null) {
                latitude += dropoffPoint.getLatitudeE6();
                longitude += dropoffPoint.getLongitudeE6();
                div++;
            }
            if (ride.isGpsAvailable()) {
                latitude += (int)(ride.getCarLatitude() * Constants.MILLION);
                longitude += (int)(ride.getCarLongitude() * Constants.MILLION);
                div++;
            }
            // For example, pickup latitude 10000000, dropoff 20000000 and no GPS give div 2 and a
            // centre of 15000000. Three longitudes of at most 180000000 each sum to 540000000,
            // which fits in an int.
            latitude = latitude / div;
            longitude = longitude / div;
            GeoPoint point = new GeoPoint(latitude, longitude);
            mapView.getController().animateTo(point);
            if (mode == modeMap) {
                // The zoom-to-fit runs 500 ms later, after the pan has started.
                handler.sendEmptyMessageDelayed(Constants.message_ReZoom, 500);
            }
        }

    }
    private void reZoom() {
        // Waits until the pickup overlay, the dropoff overlay if there is one, and the taxi
        // overlay when GPS is available all report a Rect, retrying every 1000 ms until they do.
        if (mode == modeMap) {
            Rect pickup = pickupOverlay.getRect();
            Rect taxi = taxiOverlay.getRect();
            Rect dropoff = (dropoffOverlay != null) ? dropoffOverlay.getRect() : null;
            if ((pickup == null) ||
                    (ride.isGpsAvailable() && (taxi == null)) ||
                    ((dropoffOverlay != null) && (dropoff == null))) {
                handler.sendEmptyMessageDelayed(Constants.message_ReZoom, 1000);
            } else {
                // Fits the map to the bounding box of pickup, dropoff and taxi. For example,
                // pickup (10000000, 20000000) and taxi (10002000, 19997000) give a span of 2000 by
                // 3000 microdegrees.
                if (needsReZoom) {
                    needsReZoom = false;
                    Vector<GeoPoint> points = new Vector<GeoPoint>();
                    GeoPoint taxiPoint = taxiOverlay.getGeoPoint();

                    int minLat = Integer.MAX_VALUE;
                    int minLong = Integer.MAX_VALUE;
                    int maxLat = Integer.MIN_VALUE;
                    int maxLong = Integer.MIN_VALUE;

                    points.add(pickupPoint);
                    if (dropoffPoint != null) {
                        points.add(dropoffPoint);
                    }
                    if (taxiPoint != null) {
                        points.add(taxiPoint);
                    }
                    // With pickup alone there is no span to fit, so zoom level 18 from the map's
                    // setup stays.
                    if (points.size() > 1) {
                        for (GeoPoint l: points) {
                            minLat = Math.min(l.getLatitudeE6(), minLat);
                            minLong = Math.min(l.getLongitudeE6(), minLong);
                            maxLat = Math.max(l.getLatitudeE6(), maxLat);
                            maxLong = Math.max(l.getLongitudeE6(), maxLong);
                        }
                        mapView.getController().zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLong - maxLong));
                    }
                }
            }
        }
    }

    private void setToolBarClickListeners(ViewGroup group)
    {
        // Sets this activity as the click listener of each direct child. Nested children are not
        // reached.
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = group.getChildAt(i);
            v.setOnClickListener(this);
        }
    }

    private void enableToolBar(int id)
    {
        // The id is stored before showRecenterButton runs, so the recenter button is looked up in
        // the toolbar about to be shown.
        this.currentButtonBarId = id;

        showRecenterButton();

        // Exactly the toolbar whose id matches is shown, and the other four are hidden.
        buttonBarRideOver.setVisibility( (id == buttonBarRideOver.getId())? View.VISIBLE:View.GONE);
        buttonBarRideOverChangePaymentInfo.setVisibility((id == buttonBarRideOverChangePaymentInfo.getId())? View.VISIBLE:View.GONE);
        buttonBarCancelRideOver.setVisibility((id == buttonBarCancelRideOver.getId())? View.VISIBLE:View.GONE);
        buttonBarCancelESignInfo.setVisibility((id == buttonBarCancelESignInfo.getId())? View.VISIBLE:View.GONE);
        buttonBarCancelPayInfo.setVisibility((id == buttonBarCancelPayInfo.getId())? View.VISIBLE:View.GONE);

    }

    private void enableView(View view, boolean enable)
    {
        // Walks the whole subtree, enabling or disabling every view except the
        // clear-default-provider button, which stays usable for read-only users.
        if (view.getId() != R.id.clearDefaultProviderButton) {
            view.setEnabled(enable);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                enableView(v, enable);
            }
        }
    }

    private void showRecenterButton()
    {
        // The recenter button is looked for only inside the current toolbar and is shown only on
        // the map tab. A toolbar without one is left alone.
        ViewGroup viewGroup = (ViewGroup)findViewById(currentButtonBarId);
        if (viewGroup != null) {
            ImageButton recenterButton = (ImageButton)viewGroup.findViewById(R.id.recenterButton);
            if (recenterButton != null) {
                recenterButton.setVisibility((mode == modeMap) ? View.VISIBLE: View.GONE);
            }
        }
    }

    /**
     * Chooses the title and the bottom toolbar from the ride status, compared without regard to
     * case. "booked" with a card payment offers pay or e-sign options. Cash payment, or no payment
     * method, gets the cancel toolbar. Any other status (dispatched, on site, meter on) is taken as
     * booked.
     */
    private void displayTitleAndToolbarBasedOnRideStatus()
    {
        Provider provider = AppState.getInstance().getCurrentProvider();
        // This local shadows the ride field with the ride currently held in AppState.
        Ride ride = AppState.getInstance().getCurrentRide();
        String rideStatus = ride.getRideStatus();
        if (rideStatus.equalsIgnoreCase("paid")) {
            if (provider.getDelayedBilling()) {
                titleTextId = R.string.esign_succesful_title;
                enableToolBar(buttonBarRideOver.getId());
            } else {
                titleTextId = R.string.payment_succesful_title;
                enableToolBar(buttonBarRideOverChangePaymentInfo.getId());
            }
        } else if (rideStatus.equalsIgnoreCase("canceled")) {
            titleTextId = R.string.ride_canceled_title;
            enableToolBar(buttonBarRideOver.getId());
        } else {
            PaymentMethod paymentMethod = ride.getPaymentMethod();
            titleTextId = R.string.booking_successful_title;
            if (paymentMethod != null && !paymentMethod.getType().equalsIgnoreCase("Cash")) {
                if (provider.getDelayedBilling()) {
                    enableToolBar(buttonBarCancelESignInfo.getId());
                } else {
                    enableToolBar(buttonBarCancelPayInfo.getId());
                }
            } else {
                enableToolBar(buttonBarCancelRideOver.getId());
            }
        }
        // The title text view lives in the order tab, so the title is applied only while that tab
        // is showing. Other tabs pick it up when the order tab is rebuilt.
        if (mode == modeOrder) {
            titleTextView.setText(titleTextId);
        }
    }

    @Override
    protected boolean shouldFinishOnResume() {
        return false;
    }

    @Override
	public void onClick(View v) {
        // A tab's button, its label and its container map to the same action, so a click anywhere
        // on the tab behaves the same.
        switch (v.getId()) {
            case R.id.infoButton:
                Intent i = new Intent(this, InfoScreen.class);
                startActivityForResult(i, 0);
                break;
            case R.id.mapButton:
            case R.id.mapButtonContainer:
            case R.id.mapText:
                setupScreen(modeMap);
                recenter();
                // Without GPS the taxi is not on the map, so a toast explains why. For example,
                // clicks at 0 ms and 2000 ms give one toast, and a click at 3500 ms gives another.
                if (!ride.isGpsAvailable()) {
                    long time = System.currentTimeMillis();
                    if ((time - lastToastTime) > 3000) {
                        lastToastTime = time;
                        Message message = handler.obtainMessage(Constants.message_DisplayToast,  getString(R.string.taxi_will_appear_once_dispatched));
                        handler.sendMessage(message);
                    }
                }
                break;
            case R.id.cancelButton:
                displayCancelRideAlert();
                break;
            case R.id.recenterButton:
                // Arms the zoom before recentering, since recenter does nothing while needsReZoom
                // is false.
                needsReZoom = true;
                recenter();
                break;
            case R.id.payButton:
            case R.id.changePaymentButton:
                i = new Intent(this, PaymentScreen.class);
                startActivityForResult(i, 0);
                break;


            case R.id.primaryButton: {

                MobileRideAlert mobileRideAlert = AppState.getInstance().getMobileRideAlert();

                // The alert code decides the primary action: provider_cancel rebooks, and
                // ride_not_dispatched or rapid_meter calls the provider. Other codes do nothing.
                String code = mobileRideAlert.getCode();
                if(code.equals("provider_cancel")) {
                    rebook();
                }

                else if (code.equals("ride_not_dispatched") || code.equals("rapid_meter")) {
                    callProvider();
                }
                break;
            }
            case R.id.secondaryButton: {
                MobileRideAlert mobileRideAlert = AppState.getInstance().getMobileRideAlert();
                // The secondary action calls the provider for provider_cancel or rapid_meter.
                // Other codes do nothing.
                String code = mobileRideAlert.getCode();
                if(code.equals("provider_cancel") || code.equals("rapid_meter")) {
                    callProvider();
                }
                break;
            }
            case R.id.openMarketButton:
                try {
                    // The action is recorded, and message_actionRecorded is queued right away
                    // without waiting for the server, so the store page opens either way.
                    ServerCommand.sendCommand(new RecordActionCommand(handler, "tapped_open_app_store_link"));
                    handler.sendEmptyMessage(Constants.message_actionRecorded);
                } catch (Throwable t) {
                    displayAlert(t.toString());
                }


                break;
            case R.id.tweetButton:
                doTweet();
                break;
            case R.id.rideLiveUpdatesLine2Call2Book: {
                AppState appState = AppState.getInstance();
                Ride ride = appState.getCurrentRide();
                // ACTION_CALL dials the driver's phone directly instead of opening the dialer,
                // which needs the CALL_PHONE permission.
                i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + ride.getDriverPhone()));
                startActivity(i);
                break;
            }
            case R.id.rideLiveUpdatesLine3InfoButton:
                openBrowser("/images/etg_voucher_sm.jpg");
                break;
            case R.id.flag_taxi_button:
                // A taxi can be flagged only once the ride has been dispatched. Before that an
                // explanatory alert is shown.
                if (ride.dispatched()) {
                    i = new Intent(this, TaxiFlaggerScreen.class);
                    startActivityForResult(i, 0);
                }
                else {
                    displayTooEarlyToFlagTaxiAlert();
                }
                break;
            case R.id.call2Book:
                callProvider();
                break;
            case R.id.rate_driver_button:
                // Questions are fetched first. The reply, message_ratingQuestionsRetrieved, opens
                // RateDriverScreen.
                showProgressDialog(R.string.busy, R.string.retrieving_questions);
                ServerCommand.sendCommand(new GetDriverRatingQuestionsCommand(this.handler, ride.getRideId()));
                break;
            case R.id.actionDetailsSendMessageButton:
                i = new Intent(this, MDTMessageScreen.class);
                startActivityForResult(i, 0);
                break;
            case R.id.rideOverButton:
                displayRideFinishedAlert();
                break;
            case R.id.reloadButton:
                refreshRide();
                break;
            case R.id.orderButtonContainer:
            case R.id.orderButton:
            case R.id.orderText:
                setupScreen(modeOrder);
                break;
            case R.id.alertsButtonContainer:
            case R.id.alertsButton:
            case R.id.alertsText:
                setupScreen(modeAlerts);
                break;
            case R.id.accountButtonContainer:
            case R.id.accountButton:
            case R.id.accountText:
                // The account tab is not shown here. It opens when the settings reply arrives as
                // message_SettingsRetrieved.
                showProgressDialog(R.string.busy, R.string.please_wait);
                ServerCommand.sendCommand(new SettingsCommand(handler));

                break;

            case R.id.saveButton:
                // validate copies the fields into the current user before that user is sent. The
                // old saved notice is hidden until the reply shows it again.
                if (validate()) {
                    findViewById(R.id.user_saved_text_view).setVisibility(View.GONE);
                    showProgressDialog(R.string.busy, R.string.please_wait);
                    ServerCommand.sendCommand(new SaveUserCommand(handler, AppState.getInstance().getCurrentUser()));
                }
                break;
            case R.id.clearDefaultProviderButton:
                displayClearDefaultProviderAlert();
                break;
            default:
                // Card buttons have ids 0 to size-1, set in showUserPaymentMethods, while layout
                // ids are large positive resource ids. So an id below the list size is treated as
                // a card to delete.
                int id = v.getId();
                int size = paymentMethods.size();

                if (id < size) {
                    paymentTypeToDelete = id;
                    displayDeleteCreditCard();
                }
                break;
        }
	}

	private void doTweet()
	{
        AppState appState = AppState.getInstance();
        LiveUpdatesScreenText liveUpdatesScreenText = appState.getLiveUpdatesScreenText();
        // The tweet reports lifetime and past-month ride counts. The plural suffix is "s" when
        // rides is above 1, so 1 gives "" and 3 gives "s".
        int rides = liveUpdatesScreenText.getNumberOfRides();
        int ridesMonth = liveUpdatesScreenText.getNumberOfRidesPastMonth();

        String msg = new Formatter().format(getString(R.string.tweat_rides_format), rides, (rides > 1) ? "s" : "", ridesMonth).toString();
        intentTwitter(msg);
	}

	/**
	 * Tries one way of posting after another and stops at the first that starts: Twitter's post
	 * activity if the app is installed, then Twidroid Pro, Twidroid, the in-app TwitterScreen, and
	 * finally a generic chooser. Returns whether any of them started.
	 */
	private boolean intentTwitter(String message) {
	    boolean success = false;
        PackageManager packageManager = getPackageManager();

        // The do/while(false) body runs exactly once. Each step below is skipped once an earlier
        // one has succeeded.
        do {
	        if (!success) {
	            // A launch intent exists only when the Twitter package is installed, so its
	            // absence moves straight on to the next option.
	            Intent intent = packageManager.getLaunchIntentForPackage("com.twitter.android");
	            if (intent != null) {
	                try {

	                        Intent postIntent= new Intent(android.content.Intent.ACTION_SEND);
	                        postIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    ComponentName name = new ComponentName ("com.twitter.android", "com.twitter.android.PostActivity");

                    postIntent.setComponent(name);
                    postIntent.putExtra(Intent.EXTRA_TEXT, message );
                    postIntent.putExtra( "com.twitter.android.extra.MESSAGE", message );
                    startActivity(postIntent);
	                    success = true;
	                } catch (ActivityNotFoundException e) {
	                    success = false;
	                }
	            } else {
	                success = false;
	            }
	        }

	        if (!success) {
	            Intent intent = new Intent("com.twidroidpro.SendTweet");
	            intent.putExtra("com.twidroidpro.extra.MESSAGE", message);
	            intent.setType("application/twitter");
	            try {
	                startActivity(intent);
	                success = true;
	            } catch (ActivityNotFoundException e) {
	                success = false;
	            }
	        }

	        if (!success) {
	            Intent intent = new Intent("com.twidroid.SendTweet");
	            intent.putExtra("com.twidroid.extra.MESSAGE", message);
	            intent.setType("application/twitter");
	            try {
	                startActivity(intent);
	                success = true;
	            } catch (ActivityNotFoundException e) {
	                success = false;
	            }
	        }

	        if (!success) {
	            Intent intent = new Intent(this, TwitterScreen.class);
	            intent.putExtra(Intent.EXTRA_TEXT, message);
	            try {
	                startActivity(intent);
	                success = true;
                } catch (ActivityNotFoundException e) {
	                success = false;
	            }
	        }

            if (!success) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                intent.setType("application/twitter");
                try {
                    // The chooser lists any app that accepts the message text. Starting it counts
                    // as success even if the user then cancels.
                    startActivity(Intent.createChooser(intent, null));
                    success = true;
                } catch (ActivityNotFoundException e) {
                    success = false;
                }
            }
	    } while (false);

	    return(success);
	}

    private void rebook()
    {
        // Rebooks with the same special instructions. The reply, message_BookingSuccessful, resets
        // the ride's per-booking fields.
        Ride ride = AppState.getInstance().getCurrentRide();
        String specialInstructions = ride.getSpecialInstructions();

        showProgressDialog(R.string.busy, R.string.please_wait);
        ServerCommand.sendCommand(new BookCommand(handler, specialInstructions, null));

    }

    private void callProvider() {
        AppState appState = AppState.getInstance();
        Provider provider = appState.getCurrentProvider();

        Intent i = new Intent(Intent.ACTION_CALL);
        // Dials the provider's dialable number directly with ACTION_CALL.
        i.setData(Uri.parse("tel:" + provider.getDialablePhoneNumber()));
        startActivity(i);
    }

    private boolean validate() {
        // Checks first name, last name, phone and email in that order. The first failure shows its
        // alert, focuses that field and stops.
        boolean ret = false;
        String firstNameStr = "";
        String lastNameStr = "";
        String phoneNumberStr = "";
        String emailStr = "";

        do {
            firstNameStr = firstName.getText().toString().trim();
            if (firstNameStr.length() == 0) {
                displayAlert(R.string.invalid_first_name);
                firstName.requestFocus();
            } else {
                lastNameStr = lastName.getText().toString().trim();
                if (lastNameStr.length() == 0) {
                    displayAlert(R.string.invalid_last_name);
                    lastName.requestFocus();
                } else {
                    phoneNumberStr = phoneNumber.getText().toString().trim();
                    // The trimmed phone must be exactly 10 characters, so "5551234567" passes and
                    // "555 123 4567", at 12, fails.
                    if (phoneNumberStr.length() != 10) {
                        displayAlert(R.string.invalid_phone_number);
                        phoneNumber.requestFocus();
                    } else {
                        emailStr = email.getText().toString().trim();
                        if (emailStr.length() == 0) {
                            displayAlert(R.string.invalid_email);
                            email.requestFocus();
                        } else {
                            ret = true;
                        }
                    }
                }
            }
        } while (false);

        // The user is changed only when every field passes, so a rejected form leaves the stored
        // user as it was.
        if (ret) {
            User currentUser = AppState.getInstance().getCurrentUser();
            currentUser.setFirstName(firstNameStr);
            currentUser.setLastName(lastNameStr);
            currentUser.setPhoneNumber(phoneNumberStr);
            currentUser.setEmail(emailStr);
        }

        return(ret);
    }

    private void refreshRide()
    {
    		// The reload button is disabled while the request is out. A successful refresh and
    		// either displayAlert override enable it again.
    		reloadButton.setEnabled(false);
        Provider provider = AppState.getInstance().getCurrentProvider();;
        // The progress text names the provider's kind of car through updating_details_format. The
        // reply, message_RefreshRideSuccessful, leads to rideRefreshed.
        showProgressDialog(getString(R.string.busy), String.format(getString(R.string.updating_details_format), provider.getTaxiCar()));
        ServerCommand.sendCommand(new DetailCommand(handler));

        // A message_enableView carrying the reload button's id is posted one second later.
        Message message = this.handler.obtainMessage(Constants.message_enableView, Integer.valueOf(R.id.reloadButton));
        handler.sendMessageDelayed(message, 1000);

    }

    private void cancelRide()
    {
        Provider provider = AppState.getInstance().getCurrentProvider();;
        // Replies come back as message_CancelRideSuccessful or message_CancelRideFailed.
        showProgressDialog(getString(R.string.busy), String.format(getString(R.string.canceling_details_format), provider.getTaxiCar()));
        ServerCommand.sendCommand(new CancelCommand(handler));
    }

    private void rideRefreshed()
    {
        Ride ride = AppState.getInstance().getCurrentRide();
        // Arms a fresh recenter, rebuilds the visible tab from the new ride data, and fits the map
        // if it is showing.
        needsReZoom = true;
        setupScreen();
        recenter();
    	    // The order tab's provider name and pickup address are refreshed here as well as in
    	    // setLiveUpdates.
    	    if (mode == modeOrder) {
    	        Provider provider = AppState.getInstance().getCurrentProvider();
    	        Address pickupLocation = ride.getPickupLocation();
    	    providerNameTextview.setText(provider.getName());
    	    pickupLocationTextView.setText(pickupLocation.getFormattedLong());
    	    }
    	    displayTitleAndToolbarBasedOnRideStatus();
        // Shows the status-based title that displayTitleAndToolbarBasedOnRideStatus chose just above.
        if (mode == modeOrder) {
            titleTextView.setText(titleTextId);
        }
        reloadButton.setEnabled(true);
    }

    private void setLiveUpdates()
    {
        AppState appState = AppState.getInstance();
        LiveUpdatesScreenText liveUpdatesScreenText = appState.getLiveUpdatesScreenText();
        Ride ride = appState.getCurrentRide();

        // These views exist only in the order tab, so other tabs are left untouched.
        if (mode == modeOrder) {
            Provider provider = appState.getCurrentProvider();
            Address pickupLocation = ride.getPickupLocation();
            providerNameTextview.setText(provider.getName());
            pickupLocationTextView.setText(pickupLocation.getFormattedLong());
            // The pickup time label is filled even when it was hidden for a dispatched ride.
            pickupTimeTextView.setText("Pick up Time: " + ride.getPickupTimeDescription());

            liveUpdatesLine1Textview.setText(liveUpdatesScreenText.getLiveUpdatesLine1());
            rideLiveUpdatesLine1(ride, provider);

            rideLiveUpdatesLine2(ride, provider);
            rideLiveUpdatesLine3(ride, provider);

            this.actionDetailsupdate(ride);

        }
    }

    private void rideLiveUpdatesLine1(Ride ride, Provider provider)
    {
        // Status is matched case-sensitively here. Canceled text is red, and paid text shows the
        // amount and confirmation number.
        String rideStatus = ride.getRideStatus();
        String dispatchTime = ride.getDispatchTime().trim();
        String taxiCarTitleCase = provider.getTaxiCarTitleCase().trim();
        String rideLiveUpdatesLine1Str;

        if (rideStatus.equals("canceled")) {
            rideLiveUpdatesLine1Str = taxiCarTitleCase + " " + rideStatus ;
            rideLiveUpdatesLine1Textview.setTextColor(0xffff0000);
        } else if (rideStatus.equals("completed")) {
            rideLiveUpdatesLine1Str = taxiCarTitleCase + " " + rideStatus ;
        } else if (rideStatus.equals("paid")) {
            if (provider.getDelayedBilling()) {
                rideLiveUpdatesLine1Str = getString(R.string.eSigned);
            } else {
                rideLiveUpdatesLine1Str = getString(R.string.paid);
            }
            rideLiveUpdatesLine1Str += " " + ride.getPaymentAmount();
            rideLiveUpdatesLine1Str += " " + getString(R.string.conf_num) + " " + ride.getPaymentConfirmationNumber();
            rideLiveUpdatesLine1Textview.setTextColor(0xff000000);
        } else if (dispatchTime.length() == 0) {
            rideLiveUpdatesLine1Str = taxiCarTitleCase + " " + getString(R.string.not_yet_dispatched);
        } else {
            String carModel = ride.getCarModel().trim();
            String vehicleNumber = ride.getVehicleNumber().trim();
            String eta = ride.getEta().trim();
            if (carModel.length() > 0) {
                rideLiveUpdatesLine1Str = carModel;
            } else {
                rideLiveUpdatesLine1Str = taxiCarTitleCase;
            }
            if (vehicleNumber.length() > 0) {
                rideLiveUpdatesLine1Str += " #" + vehicleNumber;
            }
            if (eta.length() > 0) {
                rideLiveUpdatesLine1Str += " " + getString(R.string.eta) + " @ " + eta;
            } else {
                rideLiveUpdatesLine1Str += " " + getString(R.string.dispatched) + " @ " + dispatchTime;
            }
        }
        rideLiveUpdatesLine1Textview.setText(rideLiveUpdatesLine1Str);
    }

    private void rideLiveUpdatesLine2(Ride ride, Provider provider)
    {
        ImageButton call = (ImageButton)findViewById(R.id.rideLiveUpdatesLine2Call2Book);
        ViewGroup vg = (ViewGroup)findViewById(R.id.rideLiveUpdates2);
        String rideStatus = ride.getRideStatus();

        // The call button and the line start hidden, and a canceled ride keeps them hidden.
        call.setVisibility(View.GONE);
        vg.setVisibility(View.GONE);

        if (!rideStatus.equals("canceled")) {
            String rideLiveUpdatesLine2Str = "";
            String driverPhone = ride.getDriverPhone();
            String driverName = ride.getDriverName() ;

            // Without a phone, the line reads "<driver> name". With one, it reads "phone | name"
            // in blue with a call button, and the separator is added only when there is a name.
            if (driverPhone.length() == 0) {
                rideLiveUpdatesLine2Str += getString(R.string.driver);
                rideLiveUpdatesLine2Str += " ";

            } else {
                call.setVisibility(View.VISIBLE);
                call.setOnClickListener(this);
                rideLiveUpdatesLine2Str = driverPhone;

                rideLiveUpdatesLine2Textview.setTextColor(0xff0000ff);


                if (driverName.length() != 0) {
                    rideLiveUpdatesLine2Str += " | ";
                }
            }

            // With neither phone nor name there is nothing to show, so the line stays hidden.
            if (driverPhone.length() == 0 && driverName.length() == 0) {
                vg.setVisibility(View.GONE);
            } else {
                rideLiveUpdatesLine2Str += driverName;
                rideLiveUpdatesLine2Textview.setText(rideLiveUpdatesLine2Str);
                vg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void rideLiveUpdatesLine3(Ride ride, Provider provider)
    {
        ImageButton infoButton = (ImageButton)findViewById(R.id.rideLiveUpdatesLine3InfoButton);
        ViewGroup vg = (ViewGroup)findViewById(R.id.rideLiveUpdates3);
        String rideStatus = ride.getRideStatus();

        infoButton.setVisibility(View.GONE);
        vg.setVisibility(View.GONE);

        if (!rideStatus.equals("canceled")) {
            // Delayed-billing providers show a payment-info button. Others show the car's distance
            // from pickup.
            if (provider.getDelayedBilling()) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(this);
                String rideLiveUpdatesLine3Str = getString(R.string.tap_for_payment_info);
                rideLiveUpdatesLine3Textview.setText(rideLiveUpdatesLine3Str);
                vg.setVisibility(View.VISIBLE);
            } else {
                String distanceFromPickupStr = ride.getDistanceFromPickup();
                float distanceFromPickup;
                try {
                    // A distance that is not a number, such as an empty string, throws
                    // NumberFormatException, and the line is then hidden.
                    distanceFromPickup = Float.valueOf(distanceFromPickupStr);
                    String rideLiveUpdatesLine3Str = String.format(getString(R.string.provider_current_location_format), provider.getTaxiCarTitleCase(), distanceFromPickup, ride.getDistanceFromPickupTime());
                    rideLiveUpdatesLine3Textview.setText(rideLiveUpdatesLine3Str);
                    vg.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    vg.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Called from setLiveUpdates while the order tab is showing, since these views exist only in
     * that tab.
     */
    public void actionDetailsupdate(Ride ride){
        // the send-message action is only shown when the driver can be messaged
        if (ride.driverMessagable()){
            findViewById(R.id.actionDetailsSendMessageContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.actionDetailsSendMessageContainerLine).setVisibility(View.VISIBLE);
            findViewById(R.id.actionDetailsSendMessageButton).setOnClickListener(this);

        } else{
            findViewById(R.id.actionDetailsSendMessageContainerLine).setVisibility(View.GONE);
            findViewById(R.id.actionDetailsSendMessageContainer).setVisibility(View.GONE);

        }

    }

    /**
     * The status is set to "canceled" before setupScreen, so the tab is built with it. The title
     * and toolbar are then updated for the canceled state.
     */
    private void rideCanceled() {
        Ride ride = AppState.getInstance().getCurrentRide();
        Provider provider = AppState.getInstance().getCurrentProvider();
        ride.setRideStatus("canceled");
        ride.save();
        setupScreen();
        displayTitleAndToolbarBasedOnRideStatus();
        // The generic canceled title set just above is replaced with one that names the provider's
        // car.
        if (titleTextView != null) {
            titleTextView.setText(String.format(getString(R.string.ride_canceled_format), provider.getTaxiCarTitleCase()));
        }
    }

    private void rideCancelFailed()
    {
        Provider provider = AppState.getInstance().getCurrentProvider();
        // The error is queued as a message_DisplayErrors, and the screen then switches to the
        // canceled state anyway.
        String error = String.format(getString(R.string.ride_cancel_error), provider.getTaxiCar());
        Message message = handler.obtainMessage(Constants.message_DisplayErrors, error);
        handler.sendMessage(message);
        rideCanceled();
    }

    private void displayCancelRideAlert()
    {
    Provider provider = AppState.getInstance().getCurrentProvider();
    // Yes sends the cancel request through cancelRide. No only closes the dialog.
    String title =  String.format(getString(R.string.cancel_ride_alert_title_format), provider.getTaxiCarTitleCase());
    String message = String.format(getString(R.string.cancel_ride_alert_format), provider.getTaxiCar());
    AlertDialog alert = new AlertDialog.Builder(this).create();
    alert.setTitle(title);
    alert.setMessage(message.toString());
    alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            cancelRide();
        }
    });
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    });
    // show throws BadTokenException when the activity's window token is no longer valid. The
    // dialog is then simply not shown.
    try {
    alert.show();
    } catch (WindowManager.BadTokenException e) {
    }
    }

    private void rideOver()
    {
        Ride ride = AppState.getInstance().getCurrentRide();
        Provider provider = AppState.getInstance().getCurrentProvider();
        // The ride and provider are reset before leaving. The result code tells the caller to
        // clear its stack.
        ride.reset();
        provider.reset();
        AppProperties.getInstance().setAppProperty("clearActivityStack", Boolean.TRUE);
        setResult(Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK);
        finish();
        // BusyScreen is brought up with FLAG_ACTIVITY_CLEAR_TOP and told, through messageInt, to
        // request the device state.
        Intent i = new Intent(this, BusyScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("messageInt", Constants.message_SendGetDeviceState);
        startActivity(i);
    }

    private void displayRideFinishedAlert()
    {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.ride_finished_alert_title);
        alert.setMessage(getString(R.string.ride_finished_alert));
        // Yes sends RideOverCommand. Its reply, message_RideOverSuccess, runs rideOver.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(R.string.busy, R.string.please_wait);
                ServerCommand.sendCommand(new RideOverCommand(handler));
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
        alert.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private void displayClearDefaultProviderAlert()
    {
        // The dialog appears only while a default provider is stored. Yes sends an
        // UpdateDefaultProviderCommand with a null provider, and the reply is handled as
        // message_DefaultProviderSet.
        Provider defaultProvider = (Provider) AppProperties.getInstance().getAppProperty("defaultProviderKey");
        if (defaultProvider != null) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.confirm_title);
            alert.setMessage(new Formatter().format(getString(R.string.clear_provider_format), defaultProvider.getName()).toString());
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(R.string.busy, R.string.please_wait);
                ServerCommand.sendCommand(new UpdateDefaultProviderCommand(handler, null));
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
        alert.show();
        } catch (WindowManager.BadTokenException e) {
        }
        }
    }

    private void displayTooEarlyToFlagTaxiAlert()
    {
        // Shown when flagging a taxi is tried before the ride is dispatched. OK just closes it.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.too_early_title));
        alert.setMessage(getString(R.string.no_vehicle_assigned));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
        alert.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    @Override
    protected void displayAlert(String title, Object message)
    {
        // An alert usually ends a request, so the reload button disabled by refreshRide is enabled
        // again.
        super.displayAlert(title, message);
        reloadButton.setEnabled(true);
    }

    @Override
    protected void displayAlert(Object message) {
        super.displayAlert(message);
        reloadButton.setEnabled(true);
    }

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Three result codes are passed up to this screen's caller before finishing. Other
        // results, including cancellations, leave the screen open.
        switch (resultCode) {
            case Constants.RESULT_CODE_START_OVER:
                setResult(Constants.RESULT_CODE_START_OVER);
                finish();
                break;
            case Constants.RESULT_CODE_RIDE_BOOKED:
                setResult(Constants.RESULT_CODE_RIDE_BOOKED);
                finish();
                break;
            case Constants.RESULT_CODE_SERVER_CHANGED:
                setResult(Constants.RESULT_CODE_SERVER_CHANGED);
                finish();
                break;
        }
    }

//  ---------- Payment Methods
private void retrievePaymentMethods() {

    // The user's cached cards are cleared before the request. The reply arrives as
    // message_PaymentMethodsRetrieved and triggers showUserPaymentMethods.
    AppState.getInstance().getCurrentUser().clearPaymentMethods();

    ServerCommand.sendCommand(new CreditCardCommand(handler));
}

/**
 * Needs the account tab to be inflated, since the card buttons go into its paymentTypes group.
 * That group is emptied first so a second reply does not duplicate the buttons.
 */
private void showUserPaymentMethods() {
   User currentUser = AppState.getInstance().getCurrentUser();
   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   ViewGroup paymentTypes = (ViewGroup) accountContainer.findViewById(R.id.paymentTypes);
   paymentTypes.removeAllViews();
   // one button per card, its id the card's index, which onClick's default branch deletes
   paymentMethods = currentUser.getPaymentMethods();
   for (int ndx = 0; ndx < paymentMethods.size(); ndx++) {
       Button buttonView = new Button(this);
       buttonView.setId(ndx);
       buttonView.setText(paymentMethods.get(ndx).changePaymentString());
       buttonView.setOnClickListener(this);
       paymentTypes.addView(buttonView, params);
   }
   // add new card
   Button buttonView = new Button(this);
   buttonView.setText(R.string.add_card);
   buttonView.setOnClickListener(new View.OnClickListener() {
       public void onClick(View v) {
           handler.sendEmptyMessage(Constants.message_AddCard);
       }
   });
   paymentTypes.addView(buttonView, params);
}

    private void displayDeleteCreditCard() {
        User currentUser = AppState.getInstance().getCurrentUser();
        ArrayList<PaymentMethod> paymentMethods = currentUser.getPaymentMethods();


        // paymentTypeToDelete indexes the user's current card list, which matches the button ids
        // built from that same list.
        PaymentMethod paymentMethod = paymentMethods.get(paymentTypeToDelete);

        String cardName = paymentMethod.changePaymentString();

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.delete_credit_card);
        alert.setMessage(new Formatter().format(getString(R.string.delete_credit_card_confirmation), cardName).toString());
        // Yes deletes the card. No clears the pending index back to -1.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteCreditCard();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                paymentTypeToDelete = -1;
            }
        });
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
        }

    }

    private void deleteCreditCard() {
        User currentUser = AppState.getInstance().getCurrentUser();;
        ArrayList<PaymentMethod> paymentMethods = currentUser.getPaymentMethods();
        // The server deletes by the card's pk. Its reply, message_CardDeletedSuccessfully, reloads
        // the list.
        String paymentKey = paymentMethods.get(paymentTypeToDelete).getPk();
        if (paymentTypeToDelete > -1) {
            showProgressDialog(R.string.please_wait, R.string.deleting_your_card);
            ServerCommand.sendCommand(new DeleteCreditCardCommand(handler, paymentKey));
        }
    }
}
