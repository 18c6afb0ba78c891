/*
 * Shows a list of rating questions with a checkbox each, plus a free-text comment box, and sends
 * the user's picks to the server. onCreate builds one row per question from the
 * "ratingQuestionsKey" app property and tags each row with its index. done() uses those tags to
 * map checked rows back to Question objects. It sends a RecordRatingQuestionsCommand, or skips the
 * server when nothing was chosen or typed. Either way the screen ends by asking the application to
 * show the rating thank-you.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.service.RecordRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

import java.util.Vector;

public class RatingQuestionsScreen extends TaxiMagicScreen implements View.OnClickListener {

	/**
	 * Read once in onCreate and indexed again in done(), so the row ids must stay in step with
	 * this Vector's order.
	 */
	private Vector<Question> questions;
	
	@Override
	public boolean handleAppMessage(Message msg) {
		boolean ret = super.handleAppMessage(msg);

		if (!ret) {
			ret = true;
			switch (msg.what) {
			// The server reply to the command sent in done(). TaxiMagicListScreen.handleAppMessage
			// turns message_showRatingThankyou into a thank-you alert.
			case Constants.message_ratingQuestionsRecorded:
				TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
				// 50: rating recorded
				app.sendEmptyMessage(Constants.message_showRatingThankyou);
				finish();
				break;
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
		
		setContentView(R.layout.rating_questions_screen);
		
		// Unchecked cast of a shared app property. A null or empty Vector adds no rows and leaves
		// the container's visibility as the layout sets it.
		questions = (Vector<Question>) AppProperties.getInstance().getAppProperty("ratingQuestionsKey");

			if (questions != null) {
				int count = questions.size();
				if (count > 0) {
					ViewGroup questionContainer = (ViewGroup)findViewById(R.id.ratingQuestions);
					LayoutInflater inflater = LayoutInflater.from(this);
					questionContainer.setVisibility(View.VISIBLE);
					for (int i = 0; i < count; i++) {
						// Inflated with attachToRoot false so the row is returned on its own,
						// takes the container's layout params, and is added explicitly below.
						View view = inflater.inflate(R.layout.rating_question_item,
								questionContainer, false);
						TextView questionTextView = (TextView) view
								.findViewById(R.id.question);
						Question question = questions.elementAt(i);
						questionTextView.setText(question.getQuestion());
						// The row id is the question's index, so done() can call
						// questions.get(child.getId()); for example, the third row gets id 2.
						view.setId(i);
						questionContainer.addView(view);
			
						// A separator follows every question, so the container alternates question
						// rows and lines.
						view = inflater
						.inflate(R.layout.horizontal_grey_line,
								questionContainer, false);
						questionContainer.addView(view);
					}
				}
		}

		findViewById(R.id.doneButton).setOnClickListener(this);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}

	private void done() {
		Vector<Question> selectedQuestions = new Vector<Question>();
		EditText editText = (EditText)findViewById(R.id.customComments);
		String customComments =  editText.getText().toString();
		ViewGroup questionContainer = (ViewGroup)findViewById(R.id.ratingQuestions);
		int count = questionContainer.getChildCount();
		for (int i = 0; i < count; i ++) {
			View child = questionContainer.getChildAt(i);
			// Only children that are ViewGroups and contain a checkbox view count; any other child
			// is skipped by these two checks.
			if (child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) child;
				CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.checkbox);
				if (checkBox != null) {
					if (checkBox.isChecked()) {
						selectedQuestions.add(questions.get(child.getId()));
					}
				}
			}
			
		}
		
		if (customComments == null) {
			customComments = "";
		} else {
			customComments = customComments.trim();
		}
		
		// A request is sent only if at least one box is checked or the trimmed comment is
		// non-empty. A comment of "   " with no boxes checked trims to "" and skips the server.
		if (selectedQuestions.size() > 0 || customComments.length() > 0) {
			showProgressDialog(R.string.busy, R.string.please_wait);
			// Passes the activity handler so the reply arrives as a message; the screen stays open
			// behind the progress dialog until then.
			ServerCommand.sendCommand(new RecordRatingQuestionsCommand(handler, selectedQuestions, customComments, "0", ""));
			
		} else {
			// Nothing to record, so the thank-you is still shown and the screen closes without a
			// server call.
			TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
			app.sendEmptyMessage(Constants.message_showRatingThankyou);
			finish();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the done button registers this listener; other ids fall through and are ignored.
		switch (v.getId()) {
		case R.id.doneButton:
			done();
			break;
			default:
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These three result codes are passed on to this screen's caller, and the screen finishes.
		// Any other code leaves the screen open, and the superclass is not called.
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
}
