/*
 * Refreshes the current ride from the server's detail response and updates the related shared
 * state held in AppState. getCommand reads the current ride's id, so a current ride must exist
 * before the request is built. parseResults updates the mobile ride alert, then the ride, its
 * provider, the signup survey questions (only while none are stored) and the local pickup time,
 * sending handler messages along the way. Only a response containing "ride" counts as a successful
 * refresh and sets the return value to true.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.MobileRideAlert;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailCommand extends ServerCommand {
	private static final String TAG = DetailCommand.class.getSimpleName();
	private final String detailKey = "detail";
	private final String signupSurveyQuestionsKey = "signup_survey_questions";
	private final String signupSurveyQuestionKey = "signup_survey_question";
	private final String localPickupTimeKey = "local_pickup_time";

	public DetailCommand(Handler handler) {
		super(handler);
	}

	@Override
	protected String getCommand() {

		Ride ride = AppState.getInstance().getCurrentRide();

		String command = "detail?ride_id=" + ride.getRideId();

		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {

			if (ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null && origin.equals(detailKey)) {

						MobileRideAlert mobileRideAlert = AppState
								.getInstance().getMobileRideAlert();
						if (json.has("mobile_ride_alert")) {
							// Comparing the alert's pk before and after the update detects a newly
							// arrived alert; an unchanged pk sends no message, so a repeated alert
							// is not reported again.
							String oldPk = mobileRideAlert.getPK().trim();
							mobileRideAlert.update(json
									.getJSONObject("mobile_ride_alert"));
							String newPk = mobileRideAlert.getPK().trim();
							if (!oldPk.equals(newPk)) {
								handler.sendEmptyMessage(Constants.message_mobileRideAlertReceived);
								// Three titles, compared ignoring case, also ask the handler to
								// clear the ride's breadcrumbs; for example, a new alert titled
								// "meter on" sends both the alert message and the clear message.
								if (mobileRideAlert.getTitle().equalsIgnoreCase(
										"Meter On")) {
									handler.sendEmptyMessage(Constants.message_ClearRideBreadCrumbs);
								} else if (mobileRideAlert.getTitle()
										.equalsIgnoreCase(
												"Taxi Re-dispatched by Provider")) {
									handler.sendEmptyMessage(Constants.message_ClearRideBreadCrumbs);
								} else if (mobileRideAlert.getTitle()
										.equalsIgnoreCase(
												"Ride Canceled by Provider")) {
									handler.sendEmptyMessage(Constants.message_ClearRideBreadCrumbs);
								}
							}
						} else {
							// A response without an alert resets the stored alert.
							mobileRideAlert.reset();
						}

						if (json.has("ride")) {
							Ride ride = AppState.getInstance().getCurrentRide();
							Provider provider = AppState.getInstance().getCurrentProvider();
							// The whole response object is passed to ride.update, not only its
							// "ride" entry.
							ride.update(json);
							if (json.has("provider")) {
								provider.update(json.getJSONObject("provider"));
							}
							// Survey questions are loaded only while the stored list is empty, so
							// later responses add no duplicates once a non-empty set is stored.
							if (AppState.getInstance().getSignupSurveyQuestions().size() == 0) {
								if (json.has(signupSurveyQuestionsKey)) {
									JSONObject questionsJson = json.optJSONObject(signupSurveyQuestionsKey);
									if (questionsJson != null) {
										JSONArray array = questionsJson.optJSONArray(signupSurveyQuestionKey);
										if (array != null) {
											int length = array.length();
											for (int i = 0; i < length; i++) {
												Question question = new Question(
														array.getJSONObject(i));
												AppState.getInstance().addSignupSurveyQuestion(question);
											}
										} else {
											// A single question arrives as an object instead of an
											// array under the same key.
											Question question = new Question(
													questionsJson.getJSONObject(signupSurveyQuestionKey));
											AppState.getInstance().addSignupSurveyQuestion(question);
										}
									}
								}
							}
							//if the detail call also returns a pickup time
							if (json.has(localPickupTimeKey)) {
								String pickupTimeString = json.optString(localPickupTimeKey);
								// If the string fails to parse, the stack trace is printed and the
								// calendar keeps the current time, which is then stored as the
								// pickup time.
								Calendar localPickupTime = Calendar.getInstance();
								SimpleDateFormat pickupTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									Date pickupTimeDate = pickupTimeFormatter.parse(pickupTimeString);
									localPickupTime.setTime(pickupTimeDate);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								AppState.getInstance().getCurrentRide().setPickupTime(localPickupTime);
							}
							handler.sendEmptyMessage(Constants.message_RefreshRideSuccessful);
							ret = true;
						}
					}
				}

			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}

		return ret;
	}

}
