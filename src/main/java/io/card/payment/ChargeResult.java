/*
 * Turns the server's replies to a charge into a status and a message for the user, and carries
 * them between screens as a Parcelable. The first reply goes through the status-code-and-body
 * constructor, which marks any 2xx code as CHARGE_PENDING and then reads the body.
 * applyConfirmationStatus and applyConfirmationBody later move a pending result to
 * CHARGE_CONFIRMED or to an error. Card errors found in a body are mapped through parseErrorCode.
 * When the JSON cannot be parsed, the status falls back to UNKNOWN_ERROR with a generic message.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeResult implements Parcelable {

  private String chargeId;
  ChargeStatus chargeStatus;
  String message;
  ChargeRequest chargeRequest;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The status travels as its ordinal, so both sides must use the same ChargeStatus order. A
    // null status throws here.
    out.writeInt(chargeStatus.ordinal());
    out.writeString(chargeId);
    out.writeString(message);
    out.writeParcelable(chargeRequest, 0);
  }

  public static final Parcelable.Creator CREATOR = new ChargeResultCreator();

  private ChargeResult(ChargeStatus chargeStatus, String message) {
    this.chargeStatus = chargeStatus;
    this.message = message;
  }

  /**
   * Starts as RESULT_UNKNOWN rather than null, so the ordinal() call in writeToParcel works.
   */
  ChargeResult() {
    chargeStatus = ChargeStatus.RESULT_UNKNOWN;
  }

  ChargeResult(Parcel source) {
    chargeStatus = ChargeStatus.values()[source.readInt()];
    chargeId = source.readString();
    message = source.readString();
    chargeRequest = source.readParcelable(ChargeRequest.class.getClassLoader());
  }

  /**
   * The status comes from the HTTP code first, and a 401 or an empty body keeps that status and
   * its message. For example, a 200 reply with the body
   * {"kind":"card_error","code":"card_declined","message":"Declined"} ends as CARD_DECLINED with
   * the message Declined.
   */
  ChargeResult(int statusCode, String responseBody) {
    this(statusCode);
    if (statusCode == 401 || responseBody == null || responseBody.length() == 0) {
      return;
    }
    try {
      JSONObject jsonBody = new JSONObject(responseBody);
      if (jsonBody.has("confirmation") && chargeStatus == ChargeStatus.CHARGE_CONFIRMED) {
        message = jsonBody.getString("confirmation");
      } else {
        // optString returns an empty string, not null, when a key is missing. These two lines
        // therefore overwrite any message set from the status code, even when the body has no
        // message.
        this.chargeId = jsonBody.optString("id");
        this.message = jsonBody.optString("message");
        if (jsonBody.has("kind") && jsonBody.getString("kind").equals("card_error")) {
          this.chargeStatus = parseErrorCode(jsonBody.getString("code"));
        }
      }
    } catch (JSONException e) {
      Log.e("card.io", "error parsing charge response", e);
      // The message depends on whether the HTTP code had already produced CHARGE_PENDING before
      // parsing failed. In both cases the status ends as UNKNOWN_ERROR.
      message = (chargeStatus == ChargeStatus.CHARGE_PENDING) ?
          "There was an error confirming the charge" :
          "The charge could not be completed";
      chargeStatus = ChargeStatus.UNKNOWN_ERROR;
    }
  }

  ChargeResult(String message) {
    this(ChargeStatus.UNKNOWN_ERROR, message);
  }

  /**
   * Maps HTTP codes to statuses: 200 to 299 become CHARGE_PENDING with no message, 401 becomes
   * BAD_APP_TOKEN, 400 becomes INVALID_REQUEST, and any other code, such as 500, becomes
   * UNKNOWN_ERROR.
   */
  private ChargeResult(int statusCode) {
    // ok:
    if (200 <= statusCode && statusCode < 300) {
      chargeStatus = ChargeStatus.CHARGE_PENDING;
    } else if (statusCode == 401) {
      chargeStatus = ChargeStatus.BAD_APP_TOKEN;
      message = "The charge could not be processed";
    } else if (statusCode == 400) {
      chargeStatus = ChargeStatus.INVALID_REQUEST;
      message = "The charge is not valid";
    } else {
      chargeStatus = ChargeStatus.UNKNOWN_ERROR;
      message = "The charge could not be completed";
    }
  }

  /**
   * This constructor sets chargeStatus only when the body reports a card error; otherwise the
   * field keeps its default of null. toString(3) can throw JSONException, which is why it is
   * inside the try.
   */
  ChargeResult(JSONObject body) {
    try {
      String bodyText = "created charge: " + body.toString(3);
      this.chargeId = body.optString("id");
      this.message = body.optString("message");
      if (body.has("kind") && body.getString("kind").equals("card_error")) {
        this.chargeStatus = parseErrorCode(body.getString("code"));
      }
    } catch (JSONException e) {
      Log.e("card.io", "error parsing charge response", e);
      message = (chargeStatus == ChargeStatus.CHARGE_PENDING) ?
          "There was an error confirming the charge" :
          "The charge could not be completed";
      chargeStatus = ChargeStatus.UNKNOWN_ERROR;
    }
  }

  /**
   * Matching is exact and case-sensitive, and any code not listed here becomes UNKNOWN_ERROR.
   */
  private static ChargeStatus parseErrorCode(String errorCode) {
    return errorCode.equals("invalid_amount") ?
        ChargeStatus.INVALID_AMOUNT
        : errorCode.equals("invalid_number") ?
            ChargeStatus.INVALID_NUMBER
            : errorCode.equals("invalid_expiry") ?
                ChargeStatus.INVALID_EXPIRY
                : errorCode.equals("invalid_cvv") ?
                    ChargeStatus.INVALID_CVV
                    : errorCode.equals("invalid_zip") ?
                        ChargeStatus.INVALID_ZIP
                        : errorCode.equals("card_declined") ?
                            ChargeStatus.CARD_DECLINED
                            : errorCode.equals("duplicate_transaction") ?
                                ChargeStatus.DUPLICATE_TRANSACTION
                                : errorCode.equals("processing_error") ?
                                    ChargeStatus.PROCESSING_ERROR
                                    : errorCode.equals("processing_error_temporary") ?
                                        ChargeStatus.TEMPORARY_ERROR
                                        : errorCode.equals("unacceptable_card_type") ?
                                            ChargeStatus.UNACCEPTABLE_CARD_TYPE
                                            :
                                            ChargeStatus.UNKNOWN_ERROR;
  }

  /**
   * Used for the reply to the second, confirming request. The status code decides the final status
   * in every branch. On a 2xx code the message is left alone, so a result that was not pending
   * keeps the processing-error text set just above.
   */
  final void applyConfirmationStatus(int statusCode) {
    if (chargeStatus != ChargeStatus.CHARGE_PENDING) {
      chargeStatus = ChargeStatus.UNKNOWN_ERROR;
      message = "There was an error processing the charge";
    }
    // ok:
    if (200 <= statusCode && statusCode < 300) {
      chargeStatus = ChargeStatus.CHARGE_CONFIRMED;
    } else if (statusCode == 401) {
      chargeStatus = ChargeStatus.BAD_APP_TOKEN;
      message = "The charge could not be processed";
    } else if (statusCode == 400) {
      chargeStatus = ChargeStatus.INVALID_REQUEST;
      message = "The charge confirmation is not valid";
    } else {
      chargeStatus = ChargeStatus.CONFIRMATION_FAILURE;
      message = "The charge could not be completed";
    }
  }

  /**
   * Returns true only when a pending result finds a confirmation field, which moves it to
   * CHARGE_CONFIRMED with that text. Otherwise it returns false and leaves the result unchanged,
   * unless parsing threw.
   */
  final boolean applyConfirmationBody(JSONObject body) {
    try {
      String bodyText = "confirmation: " + body.toString(3);
      if (body.has("confirmation") && chargeStatus == ChargeStatus.CHARGE_PENDING) {
        chargeStatus = ChargeStatus.CHARGE_CONFIRMED;
        message = body.getString("confirmation");
        return true;
      }
    } catch (JSONException e) {
      Log.e("card.io", "error parsing charge response", e);
      message = (chargeStatus == ChargeStatus.CHARGE_PENDING) ?
          "There was an error confirming the charge" :
          "The charge could not be completed";
      chargeStatus = ChargeStatus.UNKNOWN_ERROR;
    }
    return false;
  }

  public String getChargeId() {
    return chargeId;
  }

  public ChargeStatus getChargeStatus() {
    return chargeStatus;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return
        "ChargeServerResponse: {status:" + chargeStatus + "  " +
        "message:" + message +
        (chargeId != null ? " chargeId:" + chargeId : "") +
        "}";
  }
}
