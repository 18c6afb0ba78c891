/*
 * Shows a dialog that asks for a password and compares the entry with a password supplied by the
 * caller. On a match, the dialog closes and posts the caller's success message to the given
 * handler. On a mismatch, it stays open and posts an error text instead.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

public class PassWordDialog extends AlertDialog implements View.OnClickListener {

	private Button nextButton;
	private EditText passwordEdit;
	private Handler handler;
	private String password;
	private Context context;
	private int successMessage;

	public PassWordDialog(Context _context, Handler _handler, String _password,
			int _successMessage) {
		super(_context);
		context = _context;
		handler = _handler;
		password = _password;
		successMessage = _successMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_dialog);
		nextButton = (Button) findViewById(R.id.nextButton);
		passwordEdit = (EditText) findViewById(R.id.password);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextButton:
			String pwd = passwordEdit.getText().toString();
			// The entry is compared exactly, with no trimming and no case folding.
			if (pwd.equals(password)) {
				dismiss();
				handler.sendEmptyMessage(successMessage);
			} else {
				Message m;
				// The error goes out as message_DisplayErrors with the localized text, and the
				// dialog stays open for another try.
				m = handler.obtainMessage(Constants.message_DisplayErrors,
						context.getString(R.string.incorrect_password));
				handler.sendMessage(m);
			}
			break;

		default:
			break;
		}
	}

}
