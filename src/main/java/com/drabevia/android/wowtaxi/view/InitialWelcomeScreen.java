/*
 * Runs the first-launch welcome flow, in which the user either submits an email address or skips.
 * Both paths record in shared preferences that the app has been launched. A submitted address goes
 * to the server, and then the welcome survey questions are fetched and shown in a dialog. The
 * chosen answer is recorded, and if its question text matches one branding keyword, the user is
 * asked to opt in and to confirm their age with a date picker. Each server reply arrives as a
 * message through handleAppMessage, which starts the next step, so the steps always run in this
 * order.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.service.GetWelcomeQuestionsCommand;
import com.drabevia.android.rclibrary.service.RecordSignupEmailCommand;
import com.drabevia.android.rclibrary.service.RecordSignupSurveyCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.view.dialog.SignupSurveyQuestionDialog;

import java.util.Calendar;
import java.util.Vector;

public class InitialWelcomeScreen extends TaxiMagicScreen implements
		View.OnClickListener, TextWatcher {

	/**
	 * Id passed to showDialog; onCreateDialog builds the survey dialog for it.
	 */
	final private static int SIGNUP_SURVEY_DIALOG_ID = 1;

	private Button submitButton;
	private EditText emailBox;
	/**
	 * PK of the survey answer sent to the server. It starts empty and is kept so the matching
	 * question can be found once the server confirms the answer was recorded.
	 */
	private String surveyQuestionId;
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	// Set while the age-verification date picker is showing, so it can be
	// shown again when the activity is recreated.
	private static boolean heinenkenDatePopped = false;

	@Override
	public boolean handleAppMessage(Message msg) {
		// The base class sees each message first; the switch runs only for messages it did not
		// handle.
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			switch (msg.what) {
			case Constants.message_SkipInitialQuestions:
				registerAppHasBeenLaunched();
				finish();
				break;
			case Constants.message_WelcomeQuestionsReceived:
				showDialog(SIGNUP_SURVEY_DIALOG_ID);
				break;
			case Constants.message_SignupEmailRecordedSuccessfully:
				registerAppHasBeenLaunched();
				// Once the email is stored, the survey questions are requested. Their arrival
				// comes back as message_WelcomeQuestionsReceived, which opens the survey dialog.
				showProgressDialog(R.string.busy, R.string.retrieving_questions);
				ServerCommand
						.sendCommand(new GetWelcomeQuestionsCommand(handler));
				break;
			case Constants.message_SendSignupSurveyCommand:
				// The survey dialog passes the chosen question's PK as the message object.
				surveyQuestionId = (String) msg.obj;
				showProgressDialog(R.string.busy, R.string.please_wait);
				ServerCommand.sendCommand(new RecordSignupSurveyCommand(
						handler, surveyQuestionId));
				break;
			case Constants.message_SignupSurveyRecorded:
				Vector<Question> signupQuestions = AppState.getInstance()
						.getSignupSurveyQuestions();
				// Looks up the recorded answer by PK, ignoring case. If none matches,
				// clickedQuestion stays null and the screen just finishes.
				Question clickedQuestion = null;
				for (Question q : signupQuestions) {
					if (q.getPK().equalsIgnoreCase(surveyQuestionId)) {
						clickedQuestion = q;
						break;
					}
				}
				// If a question was answered and matches the heineken question
				// ask heineken questions else finish this view.
				if (clickedQuestion != null) {
					if (clickedQuestion.getQuestion().equalsIgnoreCase(
							"Heineken")) {
						promptForHeinekenBranding();
					} else {
						finish();
					}
				} else {
					finish();
				}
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
		setContentView(R.layout.initial_welcome_screen);

		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(this);

		findViewById(R.id.no_thanks_button).setOnClickListener(this);

		emailBox = (EditText) findViewById(R.id.message_box);
		emailBox.addTextChangedListener(this);

		surveyQuestionId = "";
		// A birth date giving an age of 21 or more turns on the branding in AppState and closes
		// the screen. A younger date clears the picker flag, so the picker is not reopened, and
		// then shows the wrong-age notice.
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if (overTwentyOneYears(year, monthOfYear, dayOfMonth)) {
					AppState.getInstance().setHeinekenBranding(true);
					finish();
				} else {
					heinenkenDatePopped = false;
					promptForWrongAge();
				}
			}
		};

		// Quick hack in case the user turns the phone while the date picker is
		// popped.
		if (heinenkenDatePopped) {
			showAgeValidation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so each return to this screen logs
		// another event.
		tracker.trackEvent("Event", "New_User",
				"Open_App_on_New_Device", 0);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_button:
			if (validateEmail()) {
				String em = emailBox.getText().toString();
				// Text that reads "null" after trimming is sent as an empty string.
				if (em == null || em.trim().equalsIgnoreCase("null")) {
					em = "";
				}

				showProgressDialog(R.string.busy, R.string.please_wait);
				ServerCommand.sendCommand(new RecordSignupEmailCommand(handler,
						em));
			}
			break;
		case R.id.no_thanks_button:
			// Skipping, by button or by Back, posts a message instead of acting directly, so the
			// preference write and finish happen in handleAppMessage.
			handler.sendEmptyMessage(Constants.message_SkipInitialQuestions);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		handler.sendEmptyMessage(Constants.message_SkipInitialQuestions);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Result codes from screens started by this one are passed back unchanged and close this
		// screen too; any other code leaves it open.
		switch (responseCode) {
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

	private void registerAppHasBeenLaunched() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Stores 1 under this key, and commit writes it synchronously.
		editor.putInt("preferences_app_has_been_launched", 1);
		editor.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SIGNUP_SURVEY_DIALOG_ID:
			// Dialogs opened through showDialog are kept by the activity per id, so this builds
			// the survey dialog only on its first showing.
			dialog = new SignupSurveyQuestionDialog(this, handler);
			break;
		}
		return dialog;
	}

	private void promptForHeinekenBranding() {
		// Yes leads to the age check. No clears the date-picker flag and closes the screen.
		AlertDialog heinkenPropt = new AlertDialog.Builder(this).create();
		heinkenPropt.setTitle(R.string.heineken_branding);
		heinkenPropt.setMessage(getString(R.string.would_you_like_heineken));
		heinkenPropt.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showAgeValidation();
					}
				});

		heinkenPropt.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						heinenkenDatePopped = false;
						finish();
					}
				});

		// If the window token is no longer valid, show throws BadTokenException and the prompt is
		// dropped without notice.
		try {
			heinkenPropt.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	public void promptForWrongAge() {
		AlertDialog wrongAge = new AlertDialog.Builder(InitialWelcomeScreen.this)
				.create();
		wrongAge.setTitle(R.string.heineken_branding);
		wrongAge.setMessage(getString(R.string.incorrect_date));
		wrongAge.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		try {
			wrongAge.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	private void showAgeValidation() {
		// Set before the picker opens so that a recreated activity reopens it in onCreate. Because
		// the flag is static, it outlives this instance.
		heinenkenDatePopped = true;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dpd = new DatePickerDialog(
				InitialWelcomeScreen.this, mDateSetListener, year, month, day);

		dpd.setMessage(getString(R.string.must_be_twenty_one));
		dpd.show();
	}

	/**
	 * Compares the birth date with the current moment moved back 21 years, and counts a birth date
	 * at or before that instant as 21 or older; the month is zero-based, as Calendar expects.
	 * Example: today's month and day picked 21 years back passes, because both calendars carry the
	 * current time of day and the birth-date one is made first, so its millis are not later. The
	 * following day fails.
	 */
	private boolean overTwentyOneYears(int dOBYear, int dOBMonth, int dOBDay) {
		boolean overTwentyOne = false;

		Calendar dOBCalendar = Calendar.getInstance();
		dOBCalendar.set(Calendar.YEAR, dOBYear);
		dOBCalendar.set(Calendar.MONTH, dOBMonth);
		dOBCalendar.set(Calendar.DATE, dOBDay);

		Calendar twentyOneDate = Calendar.getInstance();
		int twentyOneYear = twentyOneDate.get(Calendar.YEAR) - 21;
		twentyOneDate.set(Calendar.YEAR, twentyOneYear);
		long dOBLong = dOBCalendar.getTimeInMillis();
		long dateLong = twentyOneDate.getTimeInMillis();

		if (dOBLong <= dateLong) {
			overTwentyOne = true;
		}

		return overTwentyOne;
	}

	private boolean validateEmail() {
		// Only checks that the trimmed text is not empty, so any non-blank text is accepted as an
		// address.
		String emailStr = emailBox.getText().toString().trim();
		final boolean VALID = true;
		if (emailStr.length() == 0) {
			showAlert(R.string.invalid_email);
			emailBox.requestFocus();
			return !VALID;
		} else {
			return VALID;
		}
	}

	private void showAlert(int msgID) {
		AlertDialog alert = new AlertDialog.Builder(InitialWelcomeScreen.this)
				.create();
		alert.setTitle(R.string.error);
		alert.setMessage(getString(msgID));
		alert.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Submit stays disabled while the box is empty. Whitespace-only text still enables it, and
		// validateEmail then rejects it on submit.
		if (s.length() > 0) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

}
