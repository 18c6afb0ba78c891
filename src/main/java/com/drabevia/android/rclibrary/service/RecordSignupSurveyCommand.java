/*
 * Sends the signup survey id to the server as record_signup_survey, appending it without encoding.
 * parseResults posts message_SignupSurveyRecorded only for a response whose origin matches and for
 * which handleErrors returns false. An error response, a different origin or a rejected raw result
 * posts nothing, and parse failures are rethrown wrapped in ServerCommandOperationFailedException.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

/**
 * <div>This command is used to send Signup Survey to server</div>
 * 
 */
public class RecordSignupSurveyCommand extends ServerCommand {

	// Constants
	private static final String TAG = RecordSignupSurveyCommand.class.getSimpleName();

	// Response Keys
	private final String recordSignupSurveyKey = "record_signup_survey";

	// Properties
	private String signup_survey_id;

	// Constructors
	public RecordSignupSurveyCommand(Handler handler, String _signup_survey_id) {
		super(handler);
		signup_survey_id = _signup_survey_id;
	}

	@Override
	protected String getCommand() {
		String command = "record_signup_survey?signup_survey_id=" + signup_survey_id;
		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		if (ret) {
			try {

				// check for response on record_signup_survey
				JSONObject responseJSON = new JSONObject(results);
				responseJSON = responseJSON.getJSONObject("response");
				if (responseJSON != null && !handleErrors(responseJSON)) {
					String origin = responseJSON.getString("origin");
					if (origin != null) {
						if (origin.equals(recordSignupSurveyKey)) {
							handler.sendEmptyMessage(Constants.message_SignupSurveyRecorded);
							ret = true;
						}
					}
				}

			} catch (Throwable e) {
				throw new ServerCommandOperationFailedException(e);
			}
		}
		// ret keeps the superclass value, so the caller learns of a mismatched or error response
		// only through the missing message.
		return ret;
	}
}
