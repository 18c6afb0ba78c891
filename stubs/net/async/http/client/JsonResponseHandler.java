/*
 * Stand-in for the net.async.http.client library's JSON response handler: not the real library;
 * the base class its callers extend, written from them. AsyncHttpConnection calls one of the two
 * methods on the main thread when a request ends.
 */
package net.async.http.client;

import org.json.JSONObject;

public class JsonResponseHandler {

  /** A 2xx reply whose body is a JSON object. */
  public void onSuccess(JSONObject response) {
  }

  /**
   * Any other end: an HttpResponseException holding the status for a status of 300 or more, or
   * the I/O or JSON error; responseBody is the reply text, or null when there was none.
   */
  public void onFailure(Throwable error, String responseBody) {
  }
}
