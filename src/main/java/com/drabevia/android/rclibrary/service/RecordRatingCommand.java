/*
 * Sends a star rating for the current ride and collects any follow-up rating questions the server
 * returns. getCommand reads the ride id from AppState's current ride and pairs it with the rating
 * given to the constructor. On a "record_rating" response, parseResults stores the rating on the
 * ride, saves the ride, builds a Vector of Question objects, and posts that Vector with
 * message_RatingRecorded.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <div>This command is used to send star rating to server</div>
 * 
 */
public class RecordRatingCommand extends ServerCommand {

	// Constants
	private static final String TAG = RecordRatingCommand.class.getSimpleName();

	// Response Keys
	private final String recordRatingKey = "record_rating";
	private final String ratingQuestionsKey = "rating_questions";
	private final String ratingQuestionKey = "rating_question";

	// Properties
	private int rating;

	// Constructors
	public RecordRatingCommand(Handler handler, int _rating) {
		super(handler);
		rating = _rating;
	}

	/**
	 * sends the star rating of the current ride to server
	 */
	@Override
	protected String getCommand() {
		Ride ride = AppState.getInstance().getCurrentRide();
		String command = "record_rating?ride_id=" + ride.getRideId() + "&stars=" + rating;
		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {
			if (ret) {

				// check for response on record_rating
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null) {
						if (origin.equals("record_rating")) {
							// store rating on current ride
							Ride ride = AppState.getInstance().getCurrentRide();
							// The vector is created even when no questions come back, so the
							// message carries a non-null, possibly empty, Vector.
							Vector<Question> questionVec = new Vector<Question>();

							// The rating is saved before the questions are parsed, so a question
							// entry that throws still leaves the rating stored on the ride.
							ride.setRating(rating);
							ride.save();

							if (json.has("rating_questions")) {
								JSONObject ratingQuestionsJson = json.optJSONObject("rating_questions");
								JSONArray questionArray = null;
								if (ratingQuestionsJson != null) {
									questionArray = ratingQuestionsJson.optJSONArray("rating_question");
								}
								// When rating_question is a single object rather than an array,
								// optJSONArray returns null and the vector stays empty.
								if (questionArray != null) {
									// more than 1 question
									int numQuestions = questionArray.length();
									for (int i = 0; i < numQuestions; i++) {
										Question question = new Question(questionArray.getJSONObject(i));
										questionVec.add(question);
									}
								}
							}

							Message message = handler.obtainMessage(
									Constants.message_RatingRecorded, questionVec);
							handler.sendMessage(message);
							ret = true;
						} // is record rating response
					} // is valid response
				}
			}

		} catch (Throwable e) {
			throw new ServerCommandOperationFailedException(e);
		}
		return ret;
	}

}
