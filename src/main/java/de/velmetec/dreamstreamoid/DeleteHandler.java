/*
 * Deletes one file from the configured directory and answers OK. The file is named by a
 * URL-encoded filename POST attribute. On failure it answers ERROR and logs the stack trace to
 * DSServer.errors.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

class DeleteHandler implements HttpHandler {
  public void handle(HttpExchange exchange) throws IOException {
    try {
      // Status 200 is sent before any work is done, so a later failure can only change the body to
      // ERROR, not the status.
      Helper.sendResponseHeader(exchange, 200);
      String requestMethod = exchange.getRequestMethod();
      if (requestMethod.equalsIgnoreCase("POST")) {
        Map<String,Object> attributes = Helper.getPostAttributes(exchange);

        String filename = (String)attributes.get("filename");
        //url decode
        filename = URLDecoder.decode(filename, "UTF8");
        // A name containing .. gets an empty body. A file that does not exist still counts as
        // deleted and yields OK.
        if (!filename.contains("..")) {
          File file = new File(DSServer.properties.getProperty("directory")+"/"+filename);
          if (file.exists()) {
            if (!file.delete()) throw new IOException("can't delete "+file);
          }
          OutputStream os = exchange.getResponseBody();
          os.write("OK".getBytes());
          os.close();
        }
      }
      exchange.close();
    }
    catch (Exception ex) {
      OutputStream os = exchange.getResponseBody();
      os.write("ERROR".getBytes());
      os.close();

      ex.printStackTrace();
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      // Each stored entry is the current date, a slash, then the full stack trace text.
      DSServer.errors.add(new Date()+" / "+errors.toString());
    }
  }
}
