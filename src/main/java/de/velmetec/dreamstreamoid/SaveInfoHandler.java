/*
 * Writes the infos POST attribute as the content of the file named by filename in the configured
 * directory, then answers OK. The name goes through resolveInDirectory first. Exceptions are not
 * caught here, so they propagate out of handle to the HttpServer.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

class SaveInfoHandler implements HttpHandler {
  public void handle(HttpExchange exchange) throws IOException {
    String requestMethod = exchange.getRequestMethod();
    if (requestMethod.equalsIgnoreCase("POST")) {
      Map<String,Object> attributes = Helper.getPostAttributes(exchange);

      String filename = (String)attributes.get("filename");
      String infos = (String)attributes.get("infos");

      File file = resolveInDirectory(DSServer.properties.getProperty("directory"), filename);
      FileOutputStream fout = new FileOutputStream(file);
      fout.write(infos.getBytes());
      fout.close();

      Helper.sendResponseHeader(exchange, 200);
      OutputStream os = exchange.getResponseBody();
      os.write("OK".getBytes());
      os.close();
    }
    // Non-POST requests reach here with no headers sent and get an empty 200 reply.
    if (exchange.getResponseCode()==-1)
      Helper.sendResponseHeader(exchange, 200);
    exchange.close();
  }

  /**
   * Canonicalizing both paths removes .. segments and resolves symbolic links. With directory
   * /data, the name ../etc/x resolves to /etc/x, which fails the prefix test and throws
   * IOException.
   */
  private static File resolveInDirectory(String directory, String filename) throws IOException {
    File base = new File(directory+"/").getCanonicalFile();
    File file = new File(directory+"/"+filename).getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator keeps a sibling path such as /data2/x from matching the base /data. A
    // root base already ends with a separator.
    if (!basePath.endsWith(File.separator))
      basePath = basePath+File.separator;
    if (!file.getPath().startsWith(basePath)) {
      throw new IOException("invalid filename: "+filename);
    }
    return file;
  }
}
