/*
 * Streams one file from the configured directory back to the client, named by the filename POST
 * attribute. Errors append ERROR to the response and are logged to DSServer.errors.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

class DownloadHandler implements HttpHandler {
  public void handle(HttpExchange exchange) throws IOException {
    try {
      String requestMethod = exchange.getRequestMethod();
      if (requestMethod.equalsIgnoreCase("POST")) {
        Map<String,Object> attributes = Helper.getPostAttributes(exchange);

        String filename = (String)attributes.get("filename");
        // A name containing .. skips streaming, and the response-code check below then sends an
        // empty 200 reply.
        if (filename==null || !filename.contains("..")) {
          Helper.sendResponseHeader(exchange, 200);
          // If the file cannot be opened, 200 has already been sent, so the client gets an ERROR
          // body under a success status.
          try (FileInputStream fis = new FileInputStream(DSServer.properties.getProperty("directory")+"/"+filename)) {
            OutputStream os = exchange.getResponseBody();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KiB chunks. For example, a 2500-byte file is read as 1024, 1024 and 452
            // bytes.
            while ((len = fis.read(buffer)) != -1) { os.write(buffer, 0, len); }
            os.close();
          }
        }
      }
      // getResponseCode returns -1 until headers are sent. Here that means a non-POST request or a
      // rejected name, and both get an empty 200 reply.
      if (exchange.getResponseCode()==-1)
        Helper.sendResponseHeader(exchange, 200);
      exchange.close();
    }
    catch (Exception ex) {
      OutputStream os = exchange.getResponseBody();
      os.write("ERROR".getBytes());
      os.close();

      ex.printStackTrace();
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      DSServer.errors.add(new Date()+" / "+errors.toString());
    }
  }
}
