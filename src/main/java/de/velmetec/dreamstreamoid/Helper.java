/*
 * Decodes a form-encoded request body into a name-to-value map and sends headers for a response of
 * open length.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class Helper {

  /**
   * Length 0 makes HttpServer use chunked encoding, so a body of any size may follow.
   */
  public static void sendResponseHeader(HttpExchange exchange, int code) throws IOException {
    exchange.sendResponseHeaders(code, 0);
  }

  public static Map<String,Object> getPostAttributes(HttpExchange exchange) throws IOException {
    Map<String,Object> attributes = new HashMap<String,Object>();
    InputStream is = exchange.getRequestBody();
    String body = new String(is.readAllBytes(), "UTF-8");
    is.close();
    for (String pair : body.split("&")) {
      // Splits at the first '=' only: "a=b=c" gives a to "b=c", a bare name gets "", and a
      // repeated name keeps its last value.
      int pos = pair.indexOf('=');
      String name = pos<0 ? pair : pair.substring(0, pos);
      String value = pos<0 ? "" : pair.substring(pos+1);
      attributes.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
    }
    return attributes;
  }
}
