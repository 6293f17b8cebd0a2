/*
 * Answers one plain-text query, chosen at construction: the version, the directory, a shutdown,
 * all settings, or the logged errors. DSServer registers one instance for each of these types.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

class InfoHandler implements HttpHandler {

  /**
   * A type matching none of the branches yields an empty 200 body.
   */
  private String type;
  private static final String VERSION = "2.0";

  public InfoHandler(String type) {
    this.type = type;
  }

  public void handle(HttpExchange exchange) throws IOException {

    Helper.sendResponseHeader(exchange, 200);
    OutputStream responseBody = exchange.getResponseBody();

    if ("version".equals(type)) {
      responseBody.write(VERSION.getBytes());
    }
    else if ("dirname".equals(type)) {
      responseBody.write(DSServer.properties.getProperty("directory").getBytes());
    }
    else if ("shutdown".equals(type)) {
      System.out.println("shutdown...");
      responseBody.write("OK".getBytes());
      // OK is written before the command runs, but the body is only closed afterwards.
      // Runtime.exec(String) splits the command at whitespace.
      Runtime.getRuntime().exec(DSServer.properties.getProperty("shutdowncommand"));
    }
    else if ("infos".equals(type)) {
      Iterator keyIter = DSServer.properties.keySet().iterator();

      responseBody.write(("Version="+VERSION+"\n").getBytes());
      while (keyIter.hasNext()) {
        String key = (String)keyIter.next();
        String value = null;
        // Only the key named password is masked. Every other entry, user included, shows its real
        // value.
        if ("password".equals(key))
          value = "*****";
        else
          value = DSServer.properties.getProperty(key);
        responseBody.write((key+"="+value+"\n").getBytes());
      }
    }
    else if ("errors".equals(type)) {
      // Each entry holds a multi-line stack trace, so the newline written here ends an entry, not
      // a single line.
      Iterator<String> errorIter = DSServer.errors.iterator();

      while (errorIter.hasNext()) {
        String error = errorIter.next();
        responseBody.write((error+"\n").getBytes());
      }
    }
    responseBody.close();
  }
}
