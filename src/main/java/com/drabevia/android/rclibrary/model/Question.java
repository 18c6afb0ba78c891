/*
 * Parses a question's id and text from JSON, merging only keys present.
 */
package com.drabevia.android.rclibrary.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    public Question(JSONObject json) throws JSONException {
        update(json);
    }

    /**
     * Missing keys keep prior values; after construction both may be null.
     */
    public void update(JSONObject json) throws JSONException {
        if(json.has("id")) {
            pk = json.getString("id");
        }

        if(json.has("question")) {
            question = json.getString("question");
        }
    }

    public String getPK() {
        return pk;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Shows the question text, which is null when no "question" key arrived.
     */
    @Override
    public String toString() {
        return question;
    }

    private String pk;
    private String question;
}
