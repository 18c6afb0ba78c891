/*
 * Handles the server reply to the confirmation PUT that follows a successful charge. On success
 * the JSON body is merged into the connection's existing ChargeResult. On failure an HTTP error
 * status is applied to that result, while any other error replaces it with a generic message, and
 * both failure paths set the status to CONFIRMATION_FAILURE. Every path ends by notifying the
 * connection.
 */
package io.card.payment;

import android.util.Log;

import net.async.http.client.JsonResponseHandler;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

final class ChargeConfirmationCallback
  extends JsonResponseHandler
{
  private ChargeConnection connection;

  ChargeConfirmationCallback(ChargeConnection chargeConnection)
  {
    this.connection = chargeConnection;
  }

  @Override
  public final void onFailure(Throwable error, String response)
  {
    Log.e("card.io", String.format("card.io chage confirmation failed after %d ms", (int)(System.currentTimeMillis() - this.connection.confirmStartMillis)));
    // The class must match exactly, so subclasses of HttpResponseException take the generic
    // branch.
    if (error.getClass() == HttpResponseException.class)
    {
      this.connection.chargeResult.applyConfirmationStatus(((HttpResponseException)error).getStatusCode());
    }
    else
    {
      this.connection.chargeResult = new ChargeResult("The charge could not be confirmed");
    }
    // Set last so notifyChargeComplete sees CONFIRMATION_FAILURE, which means no chargeCompleted
    // broadcast is sent.
    this.connection.chargeResult.chargeStatus = ChargeStatus.CONFIRMATION_FAILURE;
    this.connection.notifyChargeComplete();
  }

  @Override
  public final void onSuccess(JSONObject json)
  {
    String.format("card.io charge confirmation request completed in %d ms", (int)(System.currentTimeMillis() - this.connection.confirmStartMillis));
    this.connection.chargeResult.applyConfirmationBody(json);
    this.connection.notifyChargeComplete();
  }
}
