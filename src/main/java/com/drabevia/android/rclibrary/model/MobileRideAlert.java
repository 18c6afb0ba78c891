/*
 * Holds one ride alert received as JSON: its id, code, title, message, local time text, two flags
 * and a UTC alert time. update resets each field to empty or false when its key is missing, except
 * the alert time, which keeps its old value. getData and setData carry the fields through a
 * Hashtable for storage under the JSON key names. The code decides how many follow-up actions are
 * offered and which property keys supply their button texts.
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.AppProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileRideAlert extends AbstractDataObject {
  private static final String TAG = MobileRideAlert.class.getSimpleName();
  private final String pkKey = "id";
  private final String codeKey = "code";
  private final String titleKey = "title";
  private final String messageKey = "message";
  private final String alertAtLocalKey = "alert_at_local";
  private final String rideInTroubleKey = "ride_in_trouble";
  private final String viewedKey = "viewed";
  private final String alertAtKey = "alert_at";

  // primary key
  private String pk;
  private String code;
  private String title;
  private String message;
  private String eventAtLocal;
  private boolean rideInTrouble;
  private boolean viewed;
  private Date alertAtDate;

  private static final String storeName = "mobileRideAlert.dat";

  public MobileRideAlert() {
    super();
    init();
  }

  public MobileRideAlert(JSONObject jsonObject) throws JSONException {
    super();
    init();
    update(jsonObject);
  }

  public void init() {
    // Sets every string field to "" but leaves alertAtDate unchanged.
    message = title = code = pk = eventAtLocal = "";
    rideInTrouble = viewed = false;
  }

  public String getPK() {
    // Each getter trims its field and writes the cleaned value back, so null or the text "null"
    // becomes "".
    if (pk == null || (pk = pk.trim()).equals("null"))
      pk = "";

    return pk;
  }

  public String getCode() {
    if (code == null || (code = code.trim()).equals("null"))
      code = "";

    return code;
  }

  public String getTitle() {
    if (title == null || (title = title.trim()).equals("null"))
      title = "";

    return title;
  }

  public String getMessage() {
    if (message == null || (message = message.trim()).equals("null"))
      message = "";

    return message;
  }

  public String getEventAtLocal() {
    if (eventAtLocal == null || (eventAtLocal = eventAtLocal.trim()).equals("null"))
      eventAtLocal = "";

    return eventAtLocal;
  }

  public boolean getRideInTrouble() {
    return rideInTrouble;
  }

  public boolean getViewed() {
    return viewed;
  }

  @Override
  public void update(JSONObject jsonObject) throws JSONException {
    update(jsonObject, false);
  }

  @Override
  public void update(JSONObject jsonObject, boolean doSave) throws JSONException {

    // A missing key clears its field instead of keeping it, so each update replaces the whole
    // alert except alertAtDate.
    if (jsonObject.has(pkKey))
      pk = jsonObject.getString(pkKey);
    else
      pk = "";

    if (jsonObject.has(codeKey))
      code = jsonObject.getString(codeKey);
    else
      code = "";

    if (jsonObject.has(titleKey))
      title = jsonObject.getString(titleKey);
    else
      title = "";

    if (jsonObject.has(messageKey))
      message = jsonObject.getString(messageKey);
    else
      message = "";

    if (jsonObject.has(alertAtLocalKey))
      eventAtLocal = jsonObject.getString(alertAtLocalKey);
    else
      eventAtLocal = "";

    if (jsonObject.has(rideInTroubleKey)) {
      rideInTrouble = jsonObject.optBoolean(rideInTroubleKey);
    } else {
      rideInTrouble = false;
    }

    if (jsonObject.has(viewedKey)) {
      viewed = jsonObject.optBoolean(viewedKey);
    } else {
      viewed = false;
    }

    if (jsonObject.has(alertAtKey)) {
      // The time is read as "yyyy-MM-dd HH:mm:ss" in GMT, so a time part of 14:30:00 means 14:30
      // UTC whatever the device time zone.
      SimpleDateFormat alertFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      alertFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
      try {
        // Unparseable text clears the date. A missing key keeps the previous date.
        alertAtDate = alertFormatter.parse(jsonObject.optString(alertAtKey));
      } catch (ParseException e) {
        e.printStackTrace();
        alertAtDate = null;
      }
    }

    if (doSave)
      save();
  }

  private void setDefaults() {
    if (pk == null)
      pk = "";

    if (code == null)
      code = "";

    if (title == null)
      title = "";

    if (message == null)
      message = "";

    if (eventAtLocal == null)
      eventAtLocal = "";

    // An alert with no parsed time gets the current time stamped on it when it is stored or
    // restored.
    if (alertAtDate == null) {
      alertAtDate = new Date();
    }
  }

  @Override
  public Serializable getData() {
    Hashtable<String, Object> data = new Hashtable<String, Object>();

    setDefaults();

    data.put(pkKey, pk.trim());
    data.put(codeKey, code.trim());
    data.put(titleKey, title.trim());
    data.put(messageKey, message.trim());
    data.put(alertAtLocalKey, eventAtLocal.trim());
    // The booleans are autoboxed, so setData reads them back as Boolean objects.
    data.put(rideInTroubleKey, rideInTrouble);
    data.put(viewedKey, viewed);
    data.put(alertAtKey, alertAtDate);

    return data;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setData(Serializable aData) {
    Hashtable<String, Object> data = (Hashtable<String, Object>) aData;
    pk = (String) data.get(pkKey);
    code = (String) data.get(codeKey);
    title = (String) data.get(titleKey);
    message = (String) data.get(messageKey);
    eventAtLocal = (String) data.get(alertAtLocalKey);
    eventAtLocal = (String) data.get(alertAtLocalKey);
    alertAtDate = (Date) data.get(alertAtKey);

    // A missing flag keeps its current value instead of being reset.
    Boolean rideInTroubleB = (Boolean) data.get(rideInTroubleKey);
    if (rideInTroubleB != null)
      rideInTrouble = rideInTroubleB.booleanValue();

    Boolean viewedB = (Boolean) data.get(viewedKey);
    if (viewedB != null)
      viewed = viewedB.booleanValue();

    setDefaults();
  }

  /*
   * Returns whether this is a new alert: it has a primary key and has not been viewed yet.
   */

  boolean isNew() {
    // True only when the primary key is not blank and the alert has not been viewed.
    return !(pk.trim().length() == 0 || viewed);
  }

  // actions
  // if the code is dispatch, there are no actions
  public static final String MobileRideAlertCodeDispatch = "dispatch";
  public static final String MobileRideAlertCodeRedispatch = "redispatch";
  public static final String MobileRideAlertCodePaymentFailed = "payment_failed";
  public static final String MobileRideAlertCodePaymentReminder = "paymemt_reminder";
  // if the code is provider_cancel, there are two actions: the primary action is to rebook the
  // ride and the secondary action is to call the provider.
  public static final String MobileRideAlertCodeProviderCancel = "provider_cancel";
  // if the code is any of the rest, the one action is to call the provider.
  public static final String MobileRideAlertCodeRideNotDispatched = "ride_not_dispatched";
  public static final String MobileRideAlertCodeRapidMeter = "rapid_meter";

  // gets the number of actions, return 0 if there are no actions, 1 if there is one action
  // and 2 if there are 2 actions
  public int getNumberOfActions() {
    // For example, an empty id gives 0 whatever the code, "dispatch" gives 0, "provider_cancel"
    // gives 2, and "rapid_meter" or any code not listed gives 1.
    int ret = 0;
    if (pk.trim().length() == 0)
      ret = 0;
    else if (code.equals(MobileRideAlertCodeDispatch) || code.equals(MobileRideAlertCodeRedispatch)
        || code.equals(MobileRideAlertCodePaymentFailed)
        || code.equals(MobileRideAlertCodePaymentReminder))
      ret = 0;
    else if (code.equals(MobileRideAlertCodeProviderCancel))
      ret = 2;
    else
      ret = 1;
    return ret;
  }

  public String getPrimaryActionText() {
    String ret = null;
    // Returns null for every code except provider_cancel, ride_not_dispatched and rapid_meter. The
    // texts come from AppProperties by key.
    if (code.equals(MobileRideAlertCodeProviderCancel))
      ret = (String) AppProperties.getInstance().getAppProperty(
          "mobileRideAlertPrimaryTextRebookKey");
    else if (code.equals(MobileRideAlertCodeRideNotDispatched)
        || code.equals(MobileRideAlertCodeRapidMeter))
      ret = (String) AppProperties.getInstance().getAppProperty(
          "mobileRideAlertPrimaryTextCallProviderKey");
    return ret;
  }

  public String getSecondaryActionText() {
    String ret = null;
    // The secondary action for provider_cancel uses the call-provider text key.
    if (code.equals(MobileRideAlertCodeProviderCancel))
      ret = (String) AppProperties.getInstance().getAppProperty(
          "mobileRideAlertPrimaryTextCallProviderKey");
    return ret;
  }

  public void reset() {
    // init runs before save, so save sees the cleared fields. init does not touch alertAtDate.
    init();
    save();
  }

  @Override
  public String getStoreName() {
    return storeName;
  }

  public Date getAlertAtDate() {
    return alertAtDate;
  }

  public void setAlertAtDate(Date alertAtDate) {
    this.alertAtDate = alertAtDate;
  }


}
