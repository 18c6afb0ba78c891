/*
 * Shows a review screen for a card charge that is about to be made. onCreate reads the charge
 * request, the scanned card and the app token from the launching intent, builds the whole layout
 * in code, and gives the charge button to its own click listener. While the screen is visible it
 * takes GPS and network location fixes, but only when fine location permission is granted. When
 * the charge ends, onChargeComplete either sends a confirmed result on to the completion screen or
 * shows an error dialog with cancel and re-scan choices.
 */
package io.card.payment;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ChargeActivity extends Activity implements ChargeCompleteCallback {

	/**
	 * This static counter is shared by every instance, so each list created gets a new id,
	 * starting at 100.
	 */
	private static int nextViewId = 100;
	Button chargeButton;

	ProgressDialog progressDialog;

	/**
	 * Created in onCreate and cancelled after a confirmed charge has been handed to the completion
	 * screen.
	 */
	ChargeConnection flowController;
	CreditCard creditCard;
	ChargeRequest request;
	String appToken;

	LocationManager locationManager;
	LocationListener locationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flowController = new ChargeConnection(this);
		// These extras keys must match the ones the launching code sets. creditCard is used below
		// without a null check, so the launcher must supply a scan result.
		request = getIntent().getParcelableExtra("io.card.payment.chargeRequest");
		creditCard = getIntent().getParcelableExtra("io.card.payment.scanResult");
		appToken = getIntent().getStringExtra("io.card.payment.appToken");
		String.format("Created ChargeActivity with card:%s, charge:%s, appToken:%s", creditCard, request, appToken);

		// requestWindowFeature must be called before setContentView further down, because the
		// Android framework throws if it comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout rootLinearLayout = new LinearLayout(this);
		rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
		rootLinearLayout.setBackgroundColor(ColorScheme.backgroundColor);

		TextView header = new TextView(this, null, android.R.attr.textAppearanceLarge);
		header.setText("Review");
		header.setBackgroundColor(Color.BLACK);
		header.setTextColor(Color.WHITE);
		header.setGravity(Gravity.CENTER);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		// Converts 44 dp to pixels for the header height. At a display density of 2.0 this gives
		// 88 px.
		int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
				.getDisplayMetrics());
		rootLinearLayout.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);

		ListView view = new ListView(this);
		view.setId(nextViewId++);
		rootLinearLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(rootLinearLayout);

		chargeButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREEN);
		chargeButton.setText("Charge card");
		chargeButton.setOnClickListener(new ChargeButtonClickListener(this));

		LinearLayout footerLinearLayout = new LinearLayout(this);
		footerLinearLayout.setBackgroundColor(ColorScheme.backgroundColor);
		footerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		footerLinearLayout.setPadding(0, 10, 0, 10);
		footerLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(CardLogoProvider.getCardLogo(creditCard.getCardType(), this));
		imageView.setPadding(10, 10, 10, 10);
		footerLinearLayout.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView last4View = new TextView(this);
		last4View.setPadding(10, 10, 10, 10);
		last4View.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		last4View.setText(creditCard.getRedactedCardNumber());
		last4View.setTextAppearance(this, android.R.style.TextAppearance_Large);
		int last4HeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
				.getDisplayMetrics());
		footerLinearLayout.addView(last4View, ViewGroup.LayoutParams.MATCH_PARENT, last4HeightPixels);
		// The row with the card logo and redacted number, and then the button row, are added as
		// list footers, so they scroll below the adapter's items.
		view.addFooterView(footerLinearLayout);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setBackgroundColor(ColorScheme.backgroundColor);
		buttonLayout.addView(chargeButton, PrettyButton.createLayoutParams(this));
		view.addFooterView(buttonLayout);

		view.setFooterDividersEnabled(false);
		// The footers are added before setAdapter, which older Android versions require.
		view.setAdapter(new ChargeItemsAdapter(this));

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers once per start, and only when fine location permission is granted.
		if (locationManager == null
				&& getPackageManager().checkPermission(permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// The start time is passed to the listener together with this activity.
			long timeStarted = System.currentTimeMillis();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new ChargeLocationListener(this, timeStarted);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// A minimum time and distance of zero ask for every update the provider produces.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Updates stop with the screen; onStart registers again when it comes back.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	@Override
	public void onChargeComplete(ChargeResult response) {
		// The progress dialog is dismissed here whatever the outcome, so it must have been
		// assigned before any charge completes.
		progressDialog.dismiss();
		if (response.getChargeStatus() == ChargeStatus.CHARGE_CONFIRMED) {
			Intent intent = new Intent(this, ChargeCompletionActivity.class);
			intent.putExtra("io.card.payment.chargeResult", response);
			// FLAG_ACTIVITY_FORWARD_RESULT sends the result that the completion screen sets back
			// to whoever started this activity. That is why this activity can finish straight
			// away.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			finish();
			flowController.cancel();
		} else {
			// Every status other than CHARGE_CONFIRMED, including a charge still pending, ends up
			// in this dialog, which shows the result's message.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Whoops!").setMessage(response.message).setCancelable(true);
			dialogBuilder.setOnCancelListener(new ChargeCancelListener(this));
			dialogBuilder.setNegativeButton("Cancel", new EntryCanceledClickListener(this));
			dialogBuilder.setPositiveButton("Re-scan", new ChargeCloseClickListener(this));
			dialogBuilder.create().show();
		}
	}

}
