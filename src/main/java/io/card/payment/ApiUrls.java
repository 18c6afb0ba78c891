/*
 * Holds the fixed service endpoints that the payment code calls, plus a static debug flag that
 * starts false and can only be read.
 */
package io.card.payment;

final class ApiUrls {

  private static boolean debugMode = false;

  static String getEmptyUrl() {
    return "https://api.card.io/static/empty";
  }

  static String getImageReadUrl() {
    return "https://api.card.io/0/image/read.json";
  }
  
  static String getChargesUrl() {
    return "https://api.card.io/0/charges";
  }

  static boolean isDebugMode() {
    return debugMode;
  }
}
