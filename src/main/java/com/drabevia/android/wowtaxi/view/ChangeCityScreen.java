/*
 * Lets the user pick a city by panning a map or by typing a place name, then opens BusyScreen with
 * a search for that spot and closes itself. Map center changes come back from GeoOverlay through
 * the MapViewAddressChangeListener methods. The address is posted to the shared handler as
 * message_SetCity, and handleAppMessage turns it into the select button's label. A typed name goes
 * to the server as a FindReferenceLocationCommand, and its reply, message_ReferenceLocationFound,
 * launches BusyScreen the same way the select button does. onResume and onPause pair the start and
 * stop of location updates and of geoOverlay.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.service.FindReferenceLocationCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MapViewAddressChangeListener;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;
import com.drabevia.android.wowtaxi.view.maps.CenterOverlay;
import com.drabevia.android.wowtaxi.view.maps.FixedMyLocationOverlay;
import com.drabevia.android.wowtaxi.view.maps.GeoOverlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ChangeCityScreen extends TaxiMagicMapScreen implements View.OnClickListener, MapViewAddressChangeListener, TextWatcher {

	/**
	 * Message code for a reverse-geocoded address; it must not match a code the superclass
	 * handles, or the superclass would consume it first.
	 */
	private final int message_SetCity = 1;
	
	private Geocoder geoCoder;
	private EditText addressInput;
	
	
	/* ======================================== MAPS =========================================*/
	private MapView mapView;
	private GeoOverlay geoOverlay;
	private FixedMyLocationOverlay myLocationOverlay;
	private ViewGroup zoom;
	
	private ImageButton mapButton;
	private ImageButton typeButton;
	
	private Button cancelButton;
	private Button setCityButton;
	
	private Button selectCityButton;

	@Override
	public boolean handleAppMessage(Message message) {
		// The superclass gets each message first; only ones it leaves unhandled reach the switch,
		// and the superclass's result is returned as is.
		boolean ret = super.handleAppMessage(message);

		if(!ret){
			switch(message.what){
			case message_SetCity:
				Address address = (Address)message.obj;
				String city = address.getLocality();
				// A missing or blank locality shows the unknown-city label and disables selection,
				// so the user cannot pick a spot with no city name.
				if (city == null || city.trim().length() == 0) {
					city = getString(R.string.select_unknown_city);
					selectCityButton.setEnabled(false);
				} else {
					// The trimmed locality is inserted into the select_format string, so " Paris "
					// becomes that template filled with "Paris".
					city = String.format(getString(R.string.select_format), city.trim());
					selectCityButton.setEnabled(true);
				}
				selectCityButton.setText(city);
				break;
			case Constants.message_ReferenceLocationFound:
				// Fully qualified because android.location.Address is already imported under the
				// short name.
				com.drabevia.android.rclibrary.model.Address rcAddress = (com.drabevia.android.rclibrary.model.Address)message.obj;
				double locationLatitude = rcAddress.getLatitude();
				double locationLongitude = rcAddress.getLongitude();
				double locationAccuracy = 0.0;

				Bundle messageBundle = new Bundle();
				Intent i = new Intent(this, BusyScreen.class);
				messageBundle.putDouble("latitude", locationLatitude);
				messageBundle.putDouble("longitude", locationLongitude);
				messageBundle.putDouble("accuracy", locationAccuracy);
				i.putExtra("messageInt", Constants.message_SendSearch);
				i.putExtra("location_bundle", messageBundle);
				// Marks that the search came from this screen; the first-fix runnable in onCreate
				// reads this flag to decide whether to center on the stored coordinates.
				AppProperties.getInstance().setAppProperty("fromSetCityKey", true);
				AppProperties.getInstance().removeAppProperty("fromDefaultProviderKey");
				startActivity(i);
				
				// The result must be set before finish so the calling screen receives
				// RESULT_CODE_CLOSE_ACTIVITY.
				this.setResult(Constants.RESULT_CODE_CLOSE_ACTIVITY);
				finish();
			}
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// One Geocoder, in the device locale, serves both GeoOverlay and the reverse lookups here.
		geoCoder = new Geocoder(this, Locale.getDefault());
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_city_screen);
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		
		selectCityButton = (Button)findViewById(R.id.selectCityButton);
		// Stays disabled until a locality arrives through message_SetCity.
		selectCityButton.setEnabled(false);
		
		mapView = (MapView)findViewById(R.id.mapView);
		zoom = (ViewGroup)findViewById(R.id.zoom);
        zoom.addView(mapView.getZoomControls());
		
		mapButton = (ImageButton)findViewById(R.id.mapButton);
		typeButton = (ImageButton)findViewById(R.id.typeButton);
		setCityButton = (Button)findViewById(R.id.setCityButton);
		
		// The image buttons and their containers all register, so a tap on either switches the
		// same tab in onClick.
		findViewById(R.id.recenterButton).setOnClickListener(this);
		findViewById(R.id.sateliteButton).setOnClickListener(this);
		findViewById(R.id.mapButtonContainer).setOnClickListener(this);
		findViewById(R.id.typeButtonContainer).setOnClickListener(this);
		mapButton.setOnClickListener(this);
		typeButton.setOnClickListener(this);
		setCityButton.setOnClickListener(this);
		
		selectImageButton(mapButton, true);
		selectImageButton(typeButton, false);
		
		addressInput = (EditText)findViewById(R.id.address);
		addressInput.addTextChangedListener(this);
		
		addressInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Only the key-up of Enter submits, so one press sends one lookup rather than one
				// each for down and up.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					setCityAddress();
					ret = true;
				}
				return ret;
			}
		});

		myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
		// On the first fix, centers on the saved latitude and longitude if this screen started the
		// last search, else on the device location, then reverse-geocodes that point.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint p = null;

				AppProperties appProperties = AppProperties.getInstance();
				Boolean fromSetCity = (Boolean)AppProperties.getInstance().getAppProperty("fromSetCityKey");
				if (fromSetCity != null && fromSetCity.booleanValue()) {
					Double locationLatitude = (Double)appProperties.getAppProperty("latitude");
					Double locationLongitude = (Double)appProperties.getAppProperty("longitude");
					
					// Null or zero coordinates count as absent; valid ones are scaled by
					// Constants.MILLION into GeoPoint's integer microdegree form.
					if (locationLatitude != null && locationLatitude != 0.0 && locationLongitude != null && locationLongitude != 0) {
						p = new GeoPoint((int)(locationLatitude * Constants.MILLION), (int)(locationLongitude * Constants.MILLION));
					}
				}
				
				if (p == null) {
					p = myLocationOverlay.getMyLocation();
				}
				
				if (p != null) {
					// An animation failure is swallowed so the reverse geocode below still runs.
					try {
						mapView.getController().animateTo(p);
					} catch (Throwable t) {
					}

					try {
						// Asks for at most one address; an IOException leaves the label unchanged.
						List<Address> addrs = geoCoder.getFromLocation(p.getLatitudeE6()/Constants.MILLION, p.getLongitudeE6()/Constants.MILLION, 1);
						if (addrs.size() > 0) {
							mapCenterChanged(addrs.get(0));
						}
					} catch (IOException e) {}
				}
			}
		});

		// The overlay reports map movement and new center addresses back to this screen as the
		// listener.
		geoOverlay = new GeoOverlay(geoCoder, this);

		// Overlays draw in list order, so the center marker and geoOverlay draw over the location
		// dot.
		mapView.getOverlays().add(myLocationOverlay);
		mapView.getOverlays().add(new CenterOverlay(this));
		mapView.getOverlays().add(geoOverlay);
		mapView.getController().setZoom(14);
		mapView.setClickable(true);
		mapView.setEnabled(true);
		mapView.setSatellite(false);
		
		cancelButton.setOnClickListener(this);
		selectCityButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates and geocoding run only while the screen is visible; onPause stops them
		// in reverse order.
		myLocationOverlay.enableMyLocation();
		geoOverlay.start();
	}

	@Override
	protected void onPause() {
		geoOverlay.stop();
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text disables the set-city button and any text enables it; the toggle happens only
		// when the state differs.
		boolean enableBtn = (s != null && s.length() > 0);
		if (setCityButton.isEnabled() != enableBtn) {
			setCityButton.setEnabled(!setCityButton.isEnabled());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void selectImageButton(ImageButton button, boolean selected) {
		// A null filter clears the tint; otherwise the color multiplies the image and 1 is added
		// to each channel.
		button.setColorFilter(selected ? new LightingColorFilter(getResources().getColor(R.color.light_steel_blue), 1) : null);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sateliteButton:
			mapView.setSatellite(!mapView.isSatellite());
			break;
		case R.id.recenterButton:
			recenter();
			break;
		case R.id.mapButton:
		case R.id.mapButtonContainer:
			selectImageButton(mapButton, true);
			selectImageButton(typeButton, false);
			// The two tabs show mapContainer or typeContainer, never both.
			findViewById(R.id.typeContainer).setVisibility(View.GONE);
			findViewById(R.id.mapContainer).setVisibility(View.VISIBLE);
			break;
		case R.id.typeButton:
		case R.id.typeButtonContainer:
			selectImageButton(mapButton, false);
			selectImageButton(typeButton, true);
			findViewById(R.id.mapContainer).setVisibility(View.GONE);
			findViewById(R.id.typeContainer).setVisibility(View.VISIBLE);
			break;	
		case R.id.cancelButton:
			finish();
			break;
		case R.id.setCityButton:
			setCityAddress();
			break;
		case R.id.selectCityButton:
			// Uses the current map center, not the geocoded address, as the search location.
			GeoPoint mapCenter = mapView.getMapCenter();
			double locationLatitude = mapCenter.getLatitudeE6()/Constants.MILLION;
			double locationLongitude = mapCenter.getLongitudeE6()/Constants.MILLION;
			double locationAccuracy = 0.0;

			Bundle messageBundle = new Bundle();
			Intent i = new Intent(this, BusyScreen.class);
			messageBundle.putDouble("latitude", locationLatitude);
			messageBundle.putDouble("longitude", locationLongitude);
			messageBundle.putDouble("accuracy", locationAccuracy);
			i.putExtra("messageInt", Constants.message_SendSearch);
			i.putExtra("location_bundle", messageBundle);
			AppProperties.getInstance().setAppProperty("fromSetCityKey", true);
			AppProperties.getInstance().removeAppProperty("fromDefaultProviderKey");
			startActivity(i);
			
			this.setResult(Constants.RESULT_CODE_CLOSE_ACTIVITY);
			finish();
			break;
		}
	}

	private void setCityAddress() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard first, so an alert or progress dialog is not covered.
		imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);	

		
		String location = addressInput.getText().toString();
		// Blank input raises a message_DisplayAlert through the handler with "title" and "message"
		// entries instead of contacting the server.
		if (location == null || location.trim().length() == 0) {
			Message message = handler.obtainMessage(Constants.message_DisplayAlert);
			Bundle messageData = new Bundle();
			messageData.putString("title", TaxiMagicApplication.getInstance().getString(R.string.error));
			messageData.putString("message", TaxiMagicApplication.getInstance().getString(R.string.enter_valid_city));
			message.setData(messageData);
			handler.sendMessage(message);
		} else {
			// The reply arrives later on the handler as message_ReferenceLocationFound, handled in
			// handleAppMessage.
			showProgressDialog(R.string.busy, R.string.please_wait);
			ServerCommand.sendCommand(new FindReferenceLocationCommand(handler, location.trim()));
		}
	}
	
	private void recenter() {
		// Before a fix the location is null and recentering does nothing.
		GeoPoint point = myLocationOverlay.getMyLocation();
		if (point != null) {
			mapView.getController().animateTo(point);
			setAddressFromPoint(point);
		}
	}
	
	private void setAddressFromPoint(GeoPoint point) {
		if (point != null) {
			try {
				// Same single-address lookup as the first-fix path; failures leave the label as it
				// was.
				List<Address> addrs = geoCoder.getFromLocation(point.getLatitudeE6()/Constants.MILLION, point.getLongitudeE6()/Constants.MILLION, 1);
				if (addrs.size() > 0) {
					mapCenterChanged(addrs.get(0));
				}
			} catch (IOException e) {}
		}
	}

	/**
	 * Called by GeoOverlay and by the lookups here; posting through the handler lets
	 * handleAppMessage do the label update.
	 */
	public void mapCenterChanged(Address address) {
		// Uses message_SetCity, so handleAppMessage updates the select
		// button label.
		Message message = handler.obtainMessage(message_SetCity, address);
		handler.sendMessage(message);
	}

	/**
	 * Touch-ups are ignored; only center changes update the label.
	 */
	public void mapTouchUp(GeoPoint point, Address address) {
	}

	public void mapMovement() {
		// Disabled while the map moves, so an outdated label cannot be selected until the next
		// address arrives.
		selectCityButton.setEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Three result codes from screens started here are passed up to this screen's caller and
		// close it; any other code keeps this screen open.
		switch(resultCode) {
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
}
