/*
 * Holds server-driven texts and flags for the live-updates screen: sharing texts, a choice between
 * rating and Facebook, a signup-survey switch and ride counts. update copies only the snake_case
 * JSON keys that are present and can save right away. getData and setData convert the fields to
 * and from a Hashtable under separate camelCase keys. The signup survey questions are not held
 * here: getData reads them from the shared AppState and setData writes them back there, so storing
 * this object also stores that global list.
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.state.AppState;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveUpdatesScreenText extends AbstractDataObject {

  /**
   * This value selects Facebook. Any other ratingOrFacebook value, including an empty one, selects
   * the rating prompt.
   */
  private final String faceBook = "facebook";

  private final String facebookText1Key = "facebookText1";
  private final String facebookText2Key = "facebookText2";
  private final String twitterTextKey = "twitterText";
  private final String shareTitleKey = "shareTitle";
  private final String liveUpdatesLine1Key = "liveUpdatesLine1";
  private final String ratingOrFacebookKey = "ratingOrFacebook";
  private final String showSignupSurveyQuestionsKey = "showSignupSurveyQuestions";
  private final String numberOfRidesKey = "numberOfRides";
  private final String numberOfRidesPastMonthKey = "numberOfRidesPastMonth";
  private final String signupSurveyQuestionsKey = "signupSurveyQuestions";

  private String facebookText1;
  private String facebookText2;
  private String twitterText;
  private String shareTitle;
  private String liveUpdatesLine1;
  private String ratingOrFacebook;
  private boolean showSignupSurveyQuestions;

  private String numberOfRides;
  private String numberOfRidesPastMonth;

  private static final String storeName = "LiveUpdatesScreenText.dat";

  public LiveUpdatesScreenText() {
    super();
    numberOfRidesPastMonth = "";
    numberOfRides = "";
    liveUpdatesLine1 = "";
    shareTitle = "";
    twitterText = "";
    facebookText2 = "";
    facebookText1 = "";
    ratingOrFacebook = faceBook;
    showSignupSurveyQuestions = false;
  }

  /**
   * Fields missing from the JSON stay null here, unlike with the no-argument constructor, until
   * setDefaults runs inside getData or setData.
   */
  public LiveUpdatesScreenText(JSONObject jsonObject) throws JSONException {
    super();
    update(jsonObject);
  }

  @Override
  public void update(JSONObject jsonObject) throws JSONException {
    update(jsonObject, false);
  }

  @Override
  public void update(JSONObject jsonObject, boolean doSave) throws JSONException {
    // Each key is applied only when it is present, so a partial JSON changes just those fields and
    // keeps all the others.
    if (jsonObject.has("rating_or_facebook"))
      ratingOrFacebook = jsonObject.getString("rating_or_facebook");

    if (jsonObject.has("facebook_text_1"))
      facebookText1 = jsonObject.getString("facebook_text_1");

    if (jsonObject.has("facebook_text_2"))
      facebookText2 = jsonObject.getString("facebook_text_2");

    if (jsonObject.has("twitter_text"))
      twitterText = jsonObject.getString("twitter_text");

    if (jsonObject.has("share_title"))
      shareTitle = jsonObject.getString("share_title");

    if (jsonObject.has("live_updates_line_1"))
      liveUpdatesLine1 = jsonObject.getString("live_updates_line_1");

    if (jsonObject.has("show_signup_survey_questions")) {
      // optBoolean gives false for a value it cannot read as a boolean, so a bad value turns the
      // flag off instead of throwing.
      showSignupSurveyQuestions = jsonObject.optBoolean("show_signup_survey_questions");
    }

    if (jsonObject.has("number_of_rides_past_month")) {
      numberOfRidesPastMonth = jsonObject.getString("number_of_rides_past_month");
    }

    if (jsonObject.has("number_of_rides")) {
      numberOfRides = jsonObject.getString("number_of_rides");
    }

    // Saving happens only after every field has been set, so the saved state includes all fields
    // from this JSON.
    if (doSave)
      save();
  }

  public boolean showFacebook() {
    // getRatingOrFacebook cleans the value first, so null or "null" reads as empty and selects
    // rating. showFacebook and showRating therefore always return opposite results.
    return getRatingOrFacebook().equals(faceBook);
  }

  public boolean showRating() {
    return !getRatingOrFacebook().equals(faceBook);
  }

  public void setFacebookText1(String facebookText1) {
    this.facebookText1 = facebookText1;

  }

  public String getFacebookText1() {
    return facebookText1;
  }

  public void setFacebookText2(String facebookText2) {
    this.facebookText2 = facebookText2;
  }

  public String getFacebookText2() {
    return facebookText2;
  }

  public void setTwitterText(String twitterText) {
    this.twitterText = twitterText;
  }

  public String getTwitterText() {
    return twitterText;
  }

  public void setShareTitle(String shareTitle) {
    this.shareTitle = shareTitle;
  }

  public String getShareTitle() {
    // Trims the value and writes it back to the field, so null or the text "null" becomes "" for
    // this read and every later read.
    if (shareTitle == null || (shareTitle = shareTitle.trim()).equals("null"))
      shareTitle = "";

    return shareTitle;
  }

  public void setRatingOrFacebook(String ratingOrFacebook) {
    this.ratingOrFacebook = ratingOrFacebook;
  }

  public String getRatingOrFacebook() {
    if (ratingOrFacebook == null || (ratingOrFacebook = ratingOrFacebook.trim()).equals("null"))
      ratingOrFacebook = "";

    return ratingOrFacebook;
  }

  public void setLiveUpdatesLine1(String liveUpdatesLine1) {
    this.liveUpdatesLine1 = liveUpdatesLine1;
  }

  public String getLiveUpdatesLine1() {
    return liveUpdatesLine1;
  }

  public boolean showSignupSurveyQuestions() {
    return showSignupSurveyQuestions;
  }

  public void setShowSignupSurveyQuestions(boolean value) {
    showSignupSurveyQuestions = value;
  }

  /**
   * Counts are stored as text. An empty or non-numeric value, such as "" or "12a", gives 0.
   */
  public int getNumberOfRidesPastMonth() {
    int result = 0;
    try {
      result = Integer.parseInt(numberOfRidesPastMonth);
    } catch (Throwable t) {
    }
    return result;
  }

  public int getNumberOfRides() {
    int result = 0;
    try {
      result = Integer.parseInt(numberOfRides);
    } catch (Throwable t) {
    }
    return result;
  }

  /**
   * Replaces null strings with "" so the trim calls in getData cannot fail. A blank
   * rating-or-Facebook choice falls back to "facebook", so a stored " " comes back as the Facebook
   * path.
   */
  private void setDefaults() {
    if (facebookText1 == null)
      facebookText1 = "";
    if (facebookText2 == null)
      facebookText2 = "";
    if (twitterText == null)
      twitterText = "";
    if (shareTitle == null)
      shareTitle = "";
    if (liveUpdatesLine1 == null)
      liveUpdatesLine1 = "";
    if (ratingOrFacebook == null || (ratingOrFacebook = ratingOrFacebook.trim()).length() == 0)
      ratingOrFacebook = faceBook;
    if (numberOfRidesPastMonth == null)
      numberOfRidesPastMonth = "";
    if (numberOfRides == null)
      numberOfRides = "";
  }

  @Override
  public Serializable getData() {
    Hashtable<String, Object> data = new Hashtable<String, Object>();
    // This must run before the puts below, because each of them calls trim on a string field.
    setDefaults();
    data.put(facebookText1Key, facebookText1.trim());
    data.put(facebookText2Key, facebookText2.trim());
    data.put(twitterTextKey, twitterText.trim());
    data.put(shareTitleKey, shareTitle.trim());
    data.put(liveUpdatesLine1Key, liveUpdatesLine1.trim());
    data.put(ratingOrFacebookKey, ratingOrFacebook.trim());
    data.put(numberOfRidesPastMonthKey, numberOfRidesPastMonth.trim());
    data.put(numberOfRidesKey, numberOfRides.trim());

    data.put(showSignupSurveyQuestionsKey, Boolean.valueOf(showSignupSurveyQuestions));
    // The questions live in AppState, not in this object, but they are stored together with it.
    data.put(signupSurveyQuestionsKey, AppState.getInstance().getSignupSurveyQuestions());
    if (ratingOrFacebook == null || (ratingOrFacebook = ratingOrFacebook.trim()).length() == 0)
      ratingOrFacebook = faceBook;

    return data;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setData(Serializable aData) {
    Hashtable<String, Object> data = (Hashtable<String, Object>) aData;
    facebookText1 = (String) data.get(facebookText1Key);
    facebookText2 = (String) data.get(facebookText2Key);
    twitterText = (String) data.get(twitterTextKey);
    shareTitle = (String) data.get(shareTitleKey);
    liveUpdatesLine1 = (String) data.get(liveUpdatesLine1Key);
    ratingOrFacebook = (String) data.get(ratingOrFacebookKey);
    numberOfRidesPastMonth = (String) data.get(numberOfRidesPastMonthKey);
    numberOfRides = (String) data.get(numberOfRidesKey);
    Boolean showSignupSurveyQuestionsValue = (Boolean) data.get(showSignupSurveyQuestionsKey);
    Vector<Question> questions = (Vector<Question>) data.get(signupSurveyQuestionsKey);
    // A missing entry leaves AppState's current questions in place, and a missing flag below
    // likewise keeps the current value.
    if (questions != null) {
      AppState.getInstance().setSignupSurveyQuestions(questions);
    }
    if (showSignupSurveyQuestionsValue != null) {
      showSignupSurveyQuestions = showSignupSurveyQuestionsValue.booleanValue();
    }
    // This runs last so that keys missing from the table leave fields as "" instead of null.
    setDefaults();
  }

  @Override
  public String getStoreName() {
    return storeName;
  }

}
