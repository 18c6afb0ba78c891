/*
 * Collects a driver rating for a ride: one to five stars, optional checkbox questions taken from
 * AppState, and a free-text comment. Star taps, checkbox clicks and text edits all run
 * toggleSubmitButton, which enables Submit as soon as any of them holds input. done() gathers the
 * checked questions and the trimmed comment and sends a RecordRatingQuestionsCommand, either for
 * the current ride or for a ride id stored from a push notification. When nothing was entered it
 * skips the server and only posts the thank-you message. The server's reply arrives in
 * handleAppMessage, which asks the application to show the thank-you and closes the screen.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.service.RecordRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

import java.util.Vector;

public class RateDriverScreen extends TaxiMagicScreen implements View.OnClickListener, TextWatcher {
    private Button submitButton;
    /**
     * Holds the question list from AppState. Each question row's view id is its index in this
     * Vector, and done() relies on that to map checked rows back to questions.
     */
    private Vector<Question> questions;
    private ImageButton oneStar;
    private ImageButton twoStar;
    private ImageButton threeStar;
    private ImageButton fourStar;
    private ImageButton fiveStar;
    /**
     * 0 means no star has been chosen, and 1 to 5 otherwise. It is sent to the server as a decimal
     * string.
     */
    private int driverRating;
    /**
     * Set by the first star tap and never cleared, so from then on it alone keeps Submit enabled.
     */
    private boolean starSelected;

    @Override
    public boolean handleAppMessage(Message msg) {
        boolean ret = super.handleAppMessage(msg);

        if (!ret) {
            switch (msg.what) {
                case Constants.message_ratingQuestionsRecorded:
                    // The thank-you is posted through the application, so it can still be shown
                    // after this screen finishes.
                    TaxiMagicApplication application = (TaxiMagicApplication) getApplication();
                    application.sendEmptyMessage(Constants.message_showRatingThankyou);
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

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_driver_screen);


        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until a star, a comment or a checked question exists.
        submitButton.setEnabled(false);

        oneStar = (ImageButton) findViewById(R.id.oneStar);
        twoStar = (ImageButton) findViewById(R.id.twoStar);
        threeStar = (ImageButton) findViewById(R.id.threeStar);
        fourStar = (ImageButton) findViewById(R.id.fourStar);
        fiveStar = (ImageButton) findViewById(R.id.fiveStar);


        oneStar.setOnClickListener(this);
        twoStar.setOnClickListener(this);
        threeStar.setOnClickListener(this);
        fourStar.setOnClickListener(this);
        fiveStar.setOnClickListener(this);


        EditText commentsField = (EditText) findViewById(R.id.customComments);
        commentsField.addTextChangedListener(this);
        driverRating = 0;
        starSelected = false;
        // Runs after setContentView, because it inflates question rows into the layout's
        // container.
        loadQuestions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden on resume, even though the screen contains a text field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected boolean shouldFinishOnResume() {
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                done();
                break;

            case R.id.oneStar:
                setStarRating(1);
                break;

            case R.id.twoStar:
                setStarRating(2);
                break;

            case R.id.threeStar:
                setStarRating(3);
                break;

            case R.id.fourStar:
                setStarRating(4);
                break;

            case R.id.fiveStar:
                setStarRating(5);
                break;

            default:
                break;

        }
        // Runs after every click. That includes checkbox clicks from the question rows, which fall
        // into the default case.
        toggleSubmitButton();
    }

    private void setStarRating(int r) {
        driverRating = r;
        setStarRating();
    }

    private void setStarRating() {
        // Turns all five stars off and then lights stars 1 to r. For example, r = 3 lights one,
        // two and three.
        unSelectStarButtons();
        starSelected = true;
        submitButton.setEnabled(driverRating > 0);

        if (driverRating >= 1)
            selectStarButton(oneStar, true);

        if (driverRating >= 2)
            selectStarButton(twoStar, true);

        if (driverRating >= 3)
            selectStarButton(threeStar, true);

        if (driverRating >= 4)
            selectStarButton(fourStar, true);

        if (driverRating >= 5)
            selectStarButton(fiveStar, true);
    }

    private void unSelectStarButtons() {
        selectStarButton(oneStar, false);
        selectStarButton(twoStar, false);
        selectStarButton(threeStar, false);
        selectStarButton(fourStar, false);
        selectStarButton(fiveStar, false);
    }

    private void selectStarButton(ImageButton button, boolean select) {
        button.setImageResource(select ? R.drawable.star_on : R.drawable.star_off);
    }

    private void done() {
        //Get the current ride
        Ride currentRide = AppState.getInstance().getCurrentRide();
        //Ride ID sent over from push notification
        String rateRideIdFromPush = (String) AppProperties.getInstance().getAppProperty("rateRideNumberKey");

        // For a rateable current ride, the command gets an empty ride id. Otherwise the id stored
        // from a push notification is used.
        if (currentRide.isRateable()) {
            Vector<Question> answers = new Vector<Question>();

            String commentsText = ((EditText) findViewById(R.id.customComments)).getText().toString();

            ViewGroup ratingQuestions = (ViewGroup) findViewById(R.id.survey_questions_container);
            // The container holds a question row and a divider for each question. Children that
            // are not ViewGroups, or that have no checkbox, are skipped.
            int count = ratingQuestions.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = ratingQuestions.getChildAt(i);

                if (v instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) v;

                    CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox);

                    if (checkbox != null) {
                        if (checkbox.isChecked()) {
                            // loadQuestions set the row id to the question's index. For example, a
                            // checked row with id 2 adds questions.get(2).
                            answers.add(questions.get(v.getId()));
                        }
                    }
                }
            }

            // After trimming, a comment of only spaces counts as empty here, even though
            // ratingSubmittable counted it as input.
            if (commentsText == null)
                commentsText = "";
            else
                commentsText = commentsText.trim();

            // Any single kind of input is enough to send. With no star chosen, the rating is sent
            // as "0".
            if ((answers.size() > 0) || (commentsText.length() > 0) || (driverRating > 0)) {
                showProgressDialog(R.string.busy, R.string.please_wait);
                //Send the actual request.
                ServerCommand.sendCommand(new RecordRatingQuestionsCommand(handler, answers, commentsText, (new Integer(driverRating)).toString(), ""));
            } else {
                TaxiMagicApplication application = (TaxiMagicApplication) getApplication();
                application.sendEmptyMessage(Constants.message_showRatingThankyou);
                finish();
            }
        } else {    //Rate the ride whose id came with a push notification
            // A null or empty push ride id means there is nothing to rate yet, and the too-early
            // alert is shown instead.
            if (rateRideIdFromPush != null && !rateRideIdFromPush.equalsIgnoreCase("")) {
                Vector<Question> answers = new Vector<Question>();

                String commentsText = ((EditText) findViewById(R.id.customComments)).getText().toString();

                ViewGroup ratingQuestions = (ViewGroup) findViewById(R.id.survey_questions_container);
                int count = ratingQuestions.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = ratingQuestions.getChildAt(i);

                    if (v instanceof ViewGroup) {
                        ViewGroup container = (ViewGroup) v;

                        CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox);

                        if (checkbox != null) {
                            if (checkbox.isChecked()) {
                                answers.add(questions.get(v.getId()));
                            }
                        }
                    }
                }

                if (commentsText == null)
                    commentsText = "";
                else
                    commentsText = commentsText.trim();

                if ((answers.size() > 0) || (commentsText.length() > 0) || (driverRating > 0)) {
                    showProgressDialog(R.string.busy, R.string.please_wait);
                    //Send the actual request.
                    ServerCommand.sendCommand(new RecordRatingQuestionsCommand(handler, answers, commentsText, (new Integer(driverRating)).toString(), rateRideIdFromPush));
                } else {
                    TaxiMagicApplication application = (TaxiMagicApplication) getApplication();
                    application.sendEmptyMessage(Constants.message_showRatingThankyou);
                    // Clears the stored push ride id so a later visit does not rate the same ride
                    // again.
                    AppProperties.getInstance().setAppProperty("rateRideNumberKey", "");
                    finish();
                }
            } else
                displayAlert(getString(R.string.too_early), getString(R.string.too_early_ride_rate));
        }
    }

    private void loadQuestions() {
        // When the list is null or empty, no rows are added and the container keeps the visibility
        // set in the layout.
        questions = AppState.getInstance().getDriverRatingQuestions();

        if (questions != null) {
            // get the number of questions
            int size = questions.size();

            if (size > 0) {
                // add a row for each rating question
                ViewGroup ratingQuestions = (ViewGroup) findViewById(R.id.survey_questions_container);
                LayoutInflater inflator = LayoutInflater.from(this);
                ratingQuestions.setVisibility(View.VISIBLE);

                for (int i = 0; i < size; i++) {
                    // Inflate an instance of the question view.
                    View v = inflator.inflate(R.layout.rating_question_item,
                            ratingQuestions, false);

                    // Set the question text.
                    TextView question = (TextView) v.findViewById(R.id.question);

                    Question ratingQuestion = questions.elementAt(i);
                    question.setText(ratingQuestion.getQuestion());

                    // The row's index becomes its view id, which done() and ratingSubmittable read
                    // back.
                    v.setId(i);

                    View checkbox = v.findViewById(R.id.checkbox);
                    // Clicking a checkbox reaches onClick, which re-runs toggleSubmitButton.
                    checkbox.setOnClickListener(this);

                    // Add it to the list.
                    ratingQuestions.addView(v);

                    // A divider is added after every question row, including the last one.
                    v = inflator.inflate(R.layout.horizontal_grey_line,
                            ratingQuestions,
                            false);
                    ratingQuestions.addView(v);
                }
            }
        }
    }

    private void toggleSubmitButton() {
        if (ratingSubmittable())
            submitButton.setEnabled(true);
        else
            submitButton.setEnabled(false);
    }

    /**
     * Checks in this order: a star was chosen, the comment is non-empty (not trimmed), then any
     * question checkbox is checked. The first that holds makes the rating submittable.
     */
    private boolean ratingSubmittable() {
        boolean retVal = false;

        if (starSelected)
            retVal = true;
        else {
            EditText commentsView = (EditText) findViewById(R.id.customComments);
            String comments = commentsView.getText().toString();
            if ((comments != null) && (!comments.equalsIgnoreCase(""))) {
                retVal = true;
            } else {
                ViewGroup ratingQuestions = (ViewGroup) findViewById(R.id.survey_questions_container);
                int count = ratingQuestions.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = ratingQuestions.getChildAt(i);
                    if (v instanceof ViewGroup) {
                        ViewGroup container = (ViewGroup) v;
                        CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox);

                        if (checkbox != null) {
                            if (checkbox.isChecked())
                                return true;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Each edit to the comment re-evaluates Submit, so clearing the text can disable it again when
     * there is no star and no checked question.
     */
    public void afterTextChanged(Editable s) {
        toggleSubmitButton();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        return;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three codes are passed back to the caller and this screen closes so the result keeps
        // moving down the stack. Other codes are ignored and not passed to the base class.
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

            default:
                // do nothing
        }
    }
}
