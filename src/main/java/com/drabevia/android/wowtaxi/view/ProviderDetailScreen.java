/*
 * Fills its views once in onCreate from the current provider in AppState, then reacts to handler
 * replies. Each image fetch returns tagged with its name, either the logo or a detail line, and
 * the default-provider command returns as one message. The shared state is the
 * "defaultProviderKey" app property: isDefault compares it with this provider, the click sends
 * null or this provider depending on that test, and the reply flips both the provider's flag and
 * the property, after which showDefault relabels the button.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.service.FetchImageCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.service.UpdateDefaultProviderCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

import java.util.ArrayList;

/**
 * Details of the current provider: name, tag line, mission, detail lines and logo. Book goes on to
 * the address entry; a logged-in user can make the provider the default one, or undo that.
 */
public class ProviderDetailScreen extends TaxiMagicScreen implements View.OnClickListener {

	private Provider provider;
	private ViewGroup detailLines;
	private Button setDefaultButton;

	@Override
	public boolean handleAppMessage(Message msg) {
		// Only messages the base class leaves unhandled reach the switch below.
		boolean ret = super.handleAppMessage(msg);

		if (!ret) {
			ret = true;

			switch (msg.what) {
			// An image arrived: "logo" or the index of a detail line.
			case Constants.message_SetImageViewBitmap: {
				byte[] data = (byte[]) msg.obj;
				// The name is the tag given to FetchImageCommand: "logo", or a detail line's index
				// as a string. For example, "2" is parsed back to the third row's image view.
				String name = msg.getData().getString("image_name");
				ImageView image = (ImageView) ("logo".equals(name) ? findViewById(R.id.provider_icon)
						: detailLines.getChildAt(Integer.parseInt(name)).findViewById(R.id.detail_image));
				image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			} break;

			// The default provider was set, or cleared.
			case Constants.message_DefaultProviderSet: {
				// The reply carries no outcome, so the state is toggled from the current isDefault
				// test; this is the same test the click used to choose between clearing and
				// setting.
				if (isDefault()) {
					provider.setDeviceDefault(false);
					AppProperties.getInstance().removeAppProperty("defaultProviderKey");
				} else {
					provider.setDeviceDefault(true);
					AppProperties.getInstance().setAppProperty("defaultProviderKey", provider);
				}
				showDefault();
			} break;

			default:
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.provider_detail_screen);

		provider = AppState.getInstance().getCurrentProvider();

		((TextView) findViewById(R.id.provider_name)).setText(provider.getName());
		((TextView) findViewById(R.id.provider_tagLine)).setText(provider.getTagLine());
		((TextView) findViewById(R.id.provider_mission)).setText(provider.getMission());

		detailLines = (ViewGroup) findViewById(R.id.detailLines);
		// A provider may come without detail lines.
		ArrayList<Provider.DetailLine> lines = provider.getDetailLines();
		for (int ndx = 0; lines != null && ndx < lines.size(); ndx++) {
			Provider.DetailLine line = lines.get(ndx);
			// Inflating without attaching and then adding by hand keeps each row at child index
			// ndx, which is the index used as the image tag.
			View lineView = getLayoutInflater().inflate(R.layout.provider_detail_line, detailLines, false);
			((TextView) lineView.findViewById(R.id.detail_text)).setText(line.text);
			detailLines.addView(lineView);
			// imagePath must not be null; an empty path fetches nothing, and the row keeps its
			// layout's image.
			if (line.imagePath.length() > 0)
				ServerCommand.sendFetchContentCommand(new FetchImageCommand(handler, line.imagePath, String.valueOf(ndx)));
		}

		// The same rule applies to the logo: an empty path leaves the layout's icon in place.
		if (provider.getMobileLogoPath().length() > 0)
			ServerCommand.sendFetchContentCommand(new FetchImageCommand(handler, provider.getMobileLogoPath(), "logo"));

		findViewById(R.id.bookButton).setOnClickListener(this);

		setDefaultButton = (Button) findViewById(R.id.setDefaultButton);
		setDefaultButton.setOnClickListener(this);
		// Only a logged-in user has a default provider.
		setDefaultButton.setVisibility(AppState.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
		showDefault();
	}

	private boolean isDefault() {
		Provider defaultProvider = (Provider) AppProperties.getInstance().getAppProperty("defaultProviderKey");
		// Matches by provider id rather than by object, so a stored copy of the same provider
		// still counts as the default.
		return defaultProvider != null && defaultProvider.getProviderId().equals(provider.getProviderId());
	}

	private void showDefault() {
		setDefaultButton.setText(isDefault() ? R.string.unset_privider_default : R.string.set_privider_default);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookButton:
			// The address screen reads the current provider from AppState, which is the one shown
			// here.
			startActivityForResult(new Intent(this, AddressEntryScreen.class), 0);
			break;
		case R.id.setDefaultButton:
			showProgressDialog(R.string.busy, R.string.please_wait);
			// A null provider clears the default.
			ServerCommand.sendCommand(new UpdateDefaultProviderCommand(handler, isDefault() ? null : provider));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 6, 8 and 10 are passed back to the caller and close this screen.
		switch (resultCode) {
		case Constants.RESULT_CODE_START_OVER:
		case Constants.RESULT_CODE_RIDE_BOOKED:
		case Constants.RESULT_CODE_SERVER_CHANGED:
			// Any other result, such as a cancelled address entry, leaves this screen open.
			setResult(resultCode);
			finish();
			break;
		}
	}
}
