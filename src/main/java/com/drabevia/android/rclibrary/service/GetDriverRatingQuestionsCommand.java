/*
 * Fetches the rating questions for one ride and replaces the driver rating questions held in
 * AppState. The ride id is fixed at construction. parseResults uses optJSONObject and optString,
 * so missing fields are skipped rather than thrown, and it turns a single question into a
 * one-element array before clearing and refilling the stored list. Whenever the base class accepts
 * the reply, the handler receives message_ratingQuestionsRetrieved, even if parsing threw.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDriverRatingQuestionsCommand extends ServerCommand {
    
    private static final String ratingQuestionsKey = "rating_questions";
    private static final String ratingQuestionKey = "rating_question";
    
    private static final String TAG = GetDriverRatingQuestionsCommand.class.getSimpleName();

    private String rideID;
    
    public GetDriverRatingQuestionsCommand(Handler _handler, String rideId) {
        super(_handler);
        this.rideID = rideId;
    }

    @Override
    protected String getCommand() {
        return "rating_questions?ride_id=" + this.rideID;
    }

    @Override
    public boolean parseResults(String results) {
        
        boolean ret = super.parseResults(results);
        if (ret) {
           try {
                JSONObject json = new JSONObject(results);
                // optJSONObject returns null for a missing or non-object response, which skips
                // parsing but still notifies the handler.
                json = json.optJSONObject("response");
                if (json != null && !handleErrors(json)) {
                    // optString returns an empty string for a missing origin, which fails the
                    // comparison and leaves the stored questions untouched.
                    String origin = json.optString("origin");
                    if (origin != null && origin.equals(ratingQuestionsKey)) {
                    	JSONObject jsonQuestionObj = json.optJSONObject(ratingQuestionsKey);
						if (jsonQuestionObj != null) {
	                        JSONArray jsonQuestions = jsonQuestionObj.optJSONArray(ratingQuestionKey);
	                        if (jsonQuestions == null && jsonQuestionObj.optJSONObject(ratingQuestionKey) != null) {
	                            // a single question comes as one object
	                            jsonQuestions = new JSONArray().put(jsonQuestionObj.optJSONObject(ratingQuestionKey));
	                        }
	                        if (jsonQuestions != null) {
	                            // Old questions are cleared only when questions arrive; a missing
	                            // list keeps the stored questions.
	                            AppState.getInstance().clearDriverRatingQuestions();
	                            for (int i = 0; i < jsonQuestions.length(); i++) {
	                                Question question = new Question(jsonQuestions.getJSONObject(i));
	                                AppState.getInstance().addDriverRatingQuestion(question);
	                            }
	                        }
                    	}
                    }
                }
            } catch (Throwable t) {
                throw new ServerCommandOperationFailedException(t);
            }
           finally{
               // Because this runs in finally, listeners are told the fetch ended on every path
               // past the base check, and they can then read whatever questions AppState now
               // holds.
               handler.sendEmptyMessage(Constants.message_ratingQuestionsRetrieved);
           } 
        }
        return ret;
    }

}
