/*
 * Stand-in for the card.io charge API (https://api.card.io/0/charges): not the real billing
 * service; a small HTTPS server on 127.0.0.1 that speaks its protocol. POST /0/charges.json
 * creates a charge, PUT /0/charges/<id>.json with status=confirmed confirms it. It answers
 * unpaid: every charge is declined with a card error unless confirmCharges(true) was called.
 */
package standin.charge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChargeServer {

  private final HttpsServer server;
  // created, not yet confirmed charges: id -> amount in cents
  private final Map<String, Integer> pending = new ConcurrentHashMap<>();
  private final AtomicInteger lastId = new AtomicInteger();
  private volatile boolean confirm;

  /** Listens on 127.0.0.1:port with the key in javax.net.ssl.keyStore (javax.net.ssl.keyStorePassword). */
  public ChargeServer(int port) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/0/charges", this::handle);
    server.start();
  }

  /** true: charges are accepted and can be confirmed; false (the start): every charge is declined. */
  public void confirmCharges(boolean confirm) {
    this.confirm = confirm;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      if (nameValue.length == 2) {
        form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
      }
    }
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    int status;
    String reply;
    // Any non-empty token passes, because this stub keeps no list of apps to check a token
    // against.
    if (form.getOrDefault("token", "").isEmpty()) {
      status = 401;
      reply = "{\"message\":\"Unknown app token\"}";
    } else if (method.equals("POST") && path.equals("/0/charges.json")) {
      String amount = form.getOrDefault("amount", "");
      String id = "ch_" + lastId.incrementAndGet();
      if (!amount.matches("[1-9][0-9]{0,8}") || !"USD".equals(form.get("currency"))) {
        status = 400;
        reply = "{\"message\":\"The amount or currency is not valid\"}";
      } else if (!confirm) {
        status = 402;
        reply = "{\"kind\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined\",\"id\":\"" + id + "\"}";
      } else {
        // Charges live only in this map, so a server restart forgets every pending one.
        pending.put(id, Integer.valueOf(amount));
        status = 200;
        reply = "{\"id\":\"" + id + "\",\"message\":\"Charge created\"}";
      }
    } else if (method.equals("PUT") && path.matches("/0/charges/[^/]+\\.json")) {
      String id = path.substring("/0/charges/".length(), path.length() - ".json".length());
      // remove takes the charge out, so a second confirm of the same id gets 400. A status other
      // than confirmed also gets 400 and leaves the charge pending.
      Integer cents = "confirmed".equals(form.get("status")) ? pending.remove(id) : null;
      if (cents == null) {
        status = 400;
        reply = "{\"message\":\"No pending charge " + id + "\"}";
      } else {
        status = 200;
        reply = String.format("{\"confirmation\":\"Charged $%d.%02d to your card\"}", cents / 100, cents % 100);
      }
    } else {
      status = 404;
      reply = "{\"message\":\"Not found\"}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
