/*
 * Fetches the signup survey questions and loads them into AppState. getCommand returns the
 * "signup_survey?" path, and shouldUrlEncode returns false. parseResults runs only after the
 * superclass accepts the raw result. When handleErrors returns false and the origin is
 * "signup_survey", it clears AppState's stored questions and adds a Question for each entry under
 * signup_survey_questions.signup_survey_question. Whenever the superclass check passes,
 * message_WelcomeQuestionsReceived is posted from the finally block, whether parsing succeeded,
 * found nothing or threw.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets all questions to be asked to user at the end in the sign up workflow.
 * 
 */
public class GetWelcomeQuestionsCommand extends ServerCommand {
	// Properties
	private static final String TAG = GetWelcomeQuestionsCommand.class.getSimpleName();
	private final String signupSurveyQuestionsKey = "signup_survey_questions"; 
	private final String signupSurveyQuestionKey = "signup_survey_question";
	private static String surveyQuestionsKey = "signup_survey";

	//	Constructors
	public GetWelcomeQuestionsCommand(Handler _handler) {
		super(_handler);
	}

	// Interited Functions
	@Override
	protected String getCommand() {
		return surveyQuestionsKey + "?" ;
	}

	@Override
	public boolean shouldUrlEncode() {
		return false;
	}
	
	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		if(ret) {
			try {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if(json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if(origin != null) {
						if(origin.equals(surveyQuestionsKey)) {
							// Find the questions
							json = json.optJSONObject(signupSurveyQuestionsKey);
							// Clearing happens only when the questions object exists, so a
							// response without it leaves earlier questions in AppState.
							if(json != null) {
								// clear 
								AppState.getInstance().clearSignupSurveyQuestion();
								JSONArray questionArray = json.optJSONArray(signupSurveyQuestionKey);
								// The key holds an array for several questions and a single object
								// for one, so this array probe decides which branch reads it.
								if(questionArray != null) {
									// more than 1 question
									int numQuestions = questionArray.length();
									for(int i = 0; i < numQuestions; i++) {
										Question question = new Question(questionArray.getJSONObject(i));
										// add question to list
										AppState.getInstance().addSignupSurveyQuestion(question);
									}
								} else {
									// 1 question
									JSONObject question = json.getJSONObject(signupSurveyQuestionKey);
									AppState.getInstance().addSignupSurveyQuestion(new Question(question));

								}
							}
							// ret is already true here, because this block is reached only when
							// the superclass returned true.
							ret = true;
						}
					}
				}

			} catch (Throwable e) {
				throw new ServerCommandOperationFailedException(e);
			} finally {
				// Always send message to caller
				handler.sendEmptyMessage(Constants.message_WelcomeQuestionsReceived);
			}
		}
		// When the superclass rejects the result, no message is posted and false is returned.
		return ret;
	}
}
