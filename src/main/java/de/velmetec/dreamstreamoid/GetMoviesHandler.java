/*
 * Builds an XML listing of the .meta files in the configured directory. Each .meta file holds JSON
 * whose fileName points to a data file. For every meta file whose data file exists, the current
 * size is written back into the JSON, and the updated JSON is emitted, XML-escaped, inside a meta
 * element. Meta files without a data file are neither listed nor rewritten. Status 200 goes out
 * first, so any failure appends ERROR to a partly written document.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONObject;

class GetMoviesHandler implements HttpHandler {

  public void handle(final HttpExchange exchange) throws IOException {
    try {
      Helper.sendResponseHeader(exchange, 200);
      final OutputStream responseBody = exchange.getResponseBody();
      
      String dirName = DSServer.properties.getProperty("directory");
      // The trailing slash lets file names be appended directly below.
      if (!dirName.endsWith("/"))
        dirName = dirName+"/";
      
      File dir = new File(dirName);

      FilenameFilter filter = new FilenameFilter() {
         public boolean accept(File dir, String name) {
            return name.endsWith(".meta");
         }
      };
      // list returns null when the path is not a readable directory, and the reply is then an
      // empty root element.
      String[] files = dir.list(filter);

      responseBody.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n".getBytes());
      responseBody.write("<DreamStreamoid>\n".getBytes());

      if (files!=null) {
        for (int i=0; i<files.length; i++) {
          JSONObject jsonObject = new JSONObject(readFile(dirName+files[i]));
          // getString throws if the key is missing, which aborts the whole listing, not just this
          // entry.
          String fileName = jsonObject.getString("fileName");
          File file = new File(dirName+fileName);
          if (file.exists()) {
            // The size is in whole KiB by integer division: a 1536-byte file gives 1, and a
            // 1000-byte file gives 0.
            jsonObject.put("fileSize", file.length()/1024);
            String infosJson = jsonObject.toString();
            // Overwrites the meta file so that the stored size matches the data file at listing
            // time.
            FileOutputStream fout = new FileOutputStream(dirName+files[i]);
            fout.write(infosJson.getBytes());
            fout.close();

            // Escaping & first keeps the &lt; and &gt; added next from being escaped a second
            // time.
            responseBody.write(("<meta>"+infosJson.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</meta>\n").getBytes());
          }
        }
      }

      responseBody.write("</DreamStreamoid>\n".getBytes());
      responseBody.close();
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

  /**
   * Reads the whole file into one string and drops the line breaks. The reader is closed in
   * finally even when reading throws.
   */
  private String readFile(String fileName) throws Exception {
    BufferedReader br = new BufferedReader(new FileReader(fileName));
    try {
      StringBuilder sb = new StringBuilder();
      String line = br.readLine();

      while (line != null) {
        sb.append(line);
        line = br.readLine();
      }
      return sb.toString();
    }
    finally {
      br.close();
    }
  }
}
