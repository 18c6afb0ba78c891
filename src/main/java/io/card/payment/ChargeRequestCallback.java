/*
 * Handles the reply to the initial charge POST. Success turns the JSON into a ChargeResult marked
 * CHARGE_PENDING and immediately sends the confirmation PUT, so listeners hear nothing until that
 * second call finishes. Failure builds a result from the HTTP status and response body, or from a
 * generic message for other errors, and notifies the connection at once. In both paths the
 * original ChargeRequest is attached to the result.
 */
package io.card.payment;

import android.util.Log;

import net.async.http.client.JsonResponseHandler;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

final class ChargeRequestCallback
  extends JsonResponseHandler
{
  private ChargeConnection connection;
  private ChargeRequest request;

  ChargeRequestCallback(ChargeConnection chargeConnection, ChargeRequest chargeRequest)
  {
    this.connection = chargeConnection;
    this.request = chargeRequest;
  }

  @Override
  public final void onFailure(Throwable error, String response)
  {
    Log.e("card.io", String.format("card.io charge failed after %d ms", (int)(System.currentTimeMillis() - this.connection.chargeStartMillis)));
    // The class must match exactly, so subclasses of HttpResponseException get the generic
    // message.
    if (error.getClass() == HttpResponseException.class)
    {
      HttpResponseException httpError = (HttpResponseException)error;
      this.connection.chargeResult = new ChargeResult(httpError.getStatusCode(), response);
    }
    else
    {
      this.connection.chargeResult = new ChargeResult("The charge could not be completed");
    }
    // Attached before notifying, so whoever receives the result can read the request's items and
    // total.
    this.connection.chargeResult.chargeRequest = this.request;
    this.connection.notifyChargeComplete();
  }

  @Override
  public final void onSuccess(JSONObject json)
  {
    String.format("card.io charge request completed in %d ms", (int)(System.currentTimeMillis() - this.connection.chargeStartMillis));
    this.connection.chargeResult = new ChargeResult(json);
    // Stays pending until the confirmation reply is applied by ChargeConfirmationCallback.
    this.connection.chargeResult.chargeStatus = ChargeStatus.CHARGE_PENDING;
    this.connection.chargeResult.chargeRequest = this.request;
    ChargeConnection.sendConfirmation(this.connection);
  }
}
