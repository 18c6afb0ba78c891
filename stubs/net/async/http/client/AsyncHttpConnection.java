/*
 * Stand-in for the net.async.http.client asynchronous HTTP client: not the real library; a small
 * client written from its callers. Each request runs on its own thread with Apache httpclient
 * 4.0.3, and the handler is called on the main thread, always after post/put has returned.
 */
package net.async.http.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsyncHttpConnection {

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // requests not yet answered, by the context that sent them
  private final Map<Context, List<HttpEntityEnclosingRequestBase>> requests = new HashMap<>();

  public void post(Context context, String url, HttpEntity entity, String contentType, JsonResponseHandler handler) {
    send(context, new HttpPost(url), entity, contentType, handler);
  }

  public void put(Context context, String url, HttpEntity entity, String contentType, JsonResponseHandler handler) {
    send(context, new HttpPut(url), entity, contentType, handler);
  }

  /** Aborts the context's open requests; their handlers are not called. */
  public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
    List<HttpEntityEnclosingRequestBase> open = requests.remove(context);
    if (open != null) {
      for (HttpEntityEnclosingRequestBase request : open) {
        request.abort();
      }
    }
  }

  private void send(final Context context, final HttpEntityEnclosingRequestBase request, HttpEntity entity,
      String contentType, final JsonResponseHandler handler) {
    request.setEntity(entity);
    if (contentType != null) {
      request.setHeader("Content-Type", contentType);
    }
    requests.computeIfAbsent(context, c -> new ArrayList<>()).add(request);
    new Thread(() -> {
      String body = null;
      JSONObject json = null;
      Throwable error = null;
      try {
        HttpResponse response = new DefaultHttpClient().execute(request);
        int status = response.getStatusLine().getStatusCode();
        body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
        if (status >= 300) {
          error = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        } else {
          json = new JSONObject(body);
        }
      } catch (Exception e) {
        error = e;
      }
      final String responseBody = body;
      final JSONObject result = json;
      final Throwable failure = error;
      mainHandler.post(() -> {
        List<HttpEntityEnclosingRequestBase> open = requests.get(context);
        if (open == null || !open.remove(request)) {
          return; // cancelled
        }
        if (failure == null) {
          handler.onSuccess(result);
        } else {
          handler.onFailure(failure, responseBody);
        }
      });
    }).start();
  }
}
