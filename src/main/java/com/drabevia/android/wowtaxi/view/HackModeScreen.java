package com.drabevia.android.wowtaxi.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

import java.util.Arrays;

/**
 * Debug screen: picks the server the app talks to. A new server closes the screens with result 10,
 * so the app starts over against it.
 */
public class HackModeScreen extends TaxiMagicScreen implements View.OnClickListener {

	private Spinner servers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hack_mode_screen);

		String[] names = getResources().getStringArray(R.array.servers);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.servers_spinner_view, names);
		adapter.setDropDownViewResource(R.layout.servers_spinner_view_dropdown);

		servers = (Spinner) findViewById(R.id.servers);
		servers.setAdapter(adapter);

		// Shows the server in use, if it is one of the named ones.
		AppProperties appProperties = AppProperties.getInstance();
		String current = appProperties.getBaseServerNameFromURL(appProperties.getBaseServerURL());
		// indexOf returns -1 for a server not in the list. Math.max then selects the first entry.
		servers.setSelection(Math.max(0, Arrays.asList(names).indexOf(current)));

		findViewById(R.id.searchButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The URL is set before result 10 is returned, so the restart runs against the new server.
		AppProperties.getInstance().setBaseServerURLFromName((String) servers.getSelectedItem());
		setResult(Constants.RESULT_CODE_SERVER_CHANGED);
		finish();
	}
}
