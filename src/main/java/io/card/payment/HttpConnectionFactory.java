/*
 * Returns a new AsyncHttpConnection on each call, whatever the context.
 */
package io.card.payment;

import android.content.Context;

import net.async.http.client.AsyncHttpConnection;

final class HttpConnectionFactory {

  static AsyncHttpConnection create(Context context) {
    return new AsyncHttpConnection();
  }
}
