/*
 * Lets the passenger type a short text message, with a live character count, and send it through
 * the server. Typing updates the counter and allows sending only for 1 to 60 characters. Send
 * posts the text in a command, and the screen closes when the sent confirmation comes back through
 * handleAppMessage.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevia.android.rclibrary.service.SendMessageToMDTCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MessageListener;
import com.drabevia.android.wowtaxi.R;

/**
 * Lets the passenger send a short text message (up to 60 characters) to the MDT.
 */
public class MDTMessageScreen extends TaxiMagicScreen implements
		MessageListener, View.OnClickListener, TextWatcher {
	@SuppressWarnings("unused")
	private static final String TAG = MDTMessageScreen.class.getSimpleName();
	private EditText messageBox;
	private TextView counter;
	private Button sendButton;

	@Override
	public boolean handleAppMessage(Message msg) {
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			// Treated as handled unless the switch reaches default.
			ret = true;
			switch (msg.what) {
			case Constants.message_MDTMessageSent:
				finish();
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mdt_message_screen);

		findViewById(R.id.mdt_cancelButton).setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.mdt_sendButton);
		sendButton.setOnClickListener(this);

		counter = (TextView) findViewById(R.id.mdt_character_counter);
		
		messageBox = (EditText) findViewById(R.id.mdt_message_box);
		// Registers this screen as the watcher, so onTextChanged runs on each edit and keeps the
		// counter and Send button up to date.
		messageBox.addTextChangedListener(this);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mdt_sendButton:
			String msg = messageBox.getText().toString();
			// A message that reads "null" after trimming is sent as an empty string.
			if (msg == null || msg.trim().equals("null")) msg = "";
			showProgressDialog(R.string.busy, R.string.please_wait);
			ServerCommand.sendCommand(new SendMessageToMDTCommand(handler, msg));
			break;
		case R.id.mdt_cancelButton:
			finish();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes from child screens are passed up and close this screen as well.
		switch (resultCode) {
		case Constants.RESULT_CODE_START_OVER:
			this.setResult(Constants.RESULT_CODE_START_OVER);
			this.finish();
			break;
		case Constants.RESULT_CODE_RIDE_BOOKED:
			this.setResult(Constants.RESULT_CODE_RIDE_BOOKED);
			this.finish();
			break;
		case Constants.RESULT_CODE_SERVER_CHANGED:
			this.setResult(Constants.RESULT_CODE_SERVER_CHANGED);
			this.finish();
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the length padded to two digits: 5 shows as "05", 60 as "60", and 123 as "123".
		int counterValue = s.length();		
		if (counterValue >= 0){
			counter.setText(String.format("%02d", counterValue));
		}
		else {
			counter.setText("00");
		}
		// Send is enabled only for 1 to 60 characters; an empty box or 61 characters disables it.
		if (counterValue > 0 && counterValue < 61) {
			sendButton.setEnabled(true);
		}
		else {
			sendButton.setEnabled(false);
		}
	}
}
