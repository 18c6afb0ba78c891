/*
 * Submits the answers to rating questions, a comment and a star value for a ride through
 * save_rating. The constructor fixes the ride id, falling back to the current ride's id from
 * AppState when the given id is null or empty. getCommand then builds the query with one
 * question[] entry per question primary key. parseResults posts message_ratingQuestionsRecorded
 * and blanks the rateRideNumberKey app property whenever the superclass accepts the result, even
 * if parsing throws.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.util.Vector;

import org.json.JSONObject;

/**
 * <div>Records rating questions</div>
 * 
 */
public class RecordRatingQuestionsCommand extends ServerCommand {
	// Constants
	private static final String TAG = RecordRatingQuestionsCommand.class.getSimpleName();

	// Properties
	private Vector<Question> questions;
	private String comments;
	private String star;
	private String rideIdForRating;

	// Constructors
	public RecordRatingQuestionsCommand(Handler handler, Vector<Question> _questions,
			String _comments, String driverRating, String rideId) {
		super(handler);
		questions = _questions;
		comments = _comments;
		star = driverRating;
		Ride ride = AppState.getInstance().getCurrentRide();
		
		// Null and the empty string both fall back to the current ride's id; any other value, even
		// whitespace, is used as given.
		if(rideId!=null){
		if(rideId.equalsIgnoreCase(""))
			this.rideIdForRating = ride.getRideId();
		else 
			rideIdForRating=rideId;
		}
		else
			this.rideIdForRating = ride.getRideId();
		
	}

	@Override
	protected String getCommand() {
		int size = questions.size();
		// Only comments is percent-encoded; star and the ride id are appended verbatim.
		String command = "save_rating?" + "comments=" + Uri.encode(comments) + "&stars=" + star;
		for (int i = 0; i < size; i++) {
			// The key repeats once per question, so primary keys 4 and 9 give
			// &question[]=4&question[]=9.
			command += "&question[]=" + questions.get(i).getPK();
		}
		command += "&ride_id=" + rideIdForRating;
		return command;
	}

	@Override
	public boolean shouldUrlEncode() {
		// the values are percent-encoded in getCommand
		return false;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		if (ret) {
			try {
				JSONObject json = new JSONObject(results);
				json = json.optJSONObject("response");
				if (json != null && !handleErrors(json)) {
					String origin = json.optString("origin");
					if (origin != null) {
						if (origin.equals("record_questions")) {
							// 49 is sent once, in finally below
						}
					}
				}

			} catch (Throwable t) {
				throw new ServerCommandOperationFailedException(t);
			} finally {
				// Always send message to caller to dismiss progress dialog
				handler.sendEmptyMessage(Constants.message_ratingQuestionsRecorded);
				// Because this runs in finally, the property is emptied after every accepted
				// result, including one that fails to parse.
				AppProperties.getInstance().setAppProperty("rateRideNumberKey", "");
			}
		}

		return ret;
	}
}
