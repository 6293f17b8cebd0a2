/*
 * Reads ./config.properties, makes sure the configured directory exists and is writable, then
 * starts a JDK HttpServer on the configured port, where every context shares one Basic
 * authenticator. The static properties and errors fields are shared with every handler. They must
 * be assigned before server.start(), and this method does so. Handlers read their settings from
 * properties and append stack traces to errors. Any exception during setup is printed, and the
 * server is then not started.
 */
package de.velmetec.dreamstreamoid;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class DSServer extends Thread {

  /**
   * Set by startServer and read by every handler class. It stays null until startServer runs.
   */
  public static Properties properties;
  /**
   * A CopyOnWriteArrayList gives each iterator a snapshot, so InfoHandler can list errors while
   * other handler threads append to it.
   */
  public static List<String> errors;

  public DSServer() {
  }

  public void startServer() {
    try {
      errors = new CopyOnWriteArrayList<String>();

      System.out.println("load properties...");
      properties = new Properties();
      // The path is relative, so it is resolved against the working directory. A missing file
      // throws, and the catch below prints it.
      try (FileInputStream in = new FileInputStream("./config.properties")) {
        properties.load(in);
      }

      System.out.println("check dir "+properties.getProperty("directory")+"...");
      File dir = new File(properties.getProperty("directory"));
      if (!dir.exists()) {
        System.out.println("create dir "+properties.getProperty("directory")+"...");
        // mkdirs also creates missing parent directories. If it fails, the method returns without
        // starting the server.
        if (!dir.mkdirs()) {
          System.out.println("can't create dir "+properties.getProperty("directory"));
          return;
        }
      }
      if (!dir.canWrite()) {
        System.out.println("dir "+properties.getProperty("directory")+" is not writable");
        return;
      }

      System.out.println("start Server / port="+properties.getProperty("port"));
      // A missing or non-numeric port property makes parseInt throw NumberFormatException, which
      // is caught below. The address binds to all local interfaces.
      InetSocketAddress addr = new InetSocketAddress(Integer.parseInt(properties.getProperty("port")));
      // A backlog of 0 lets the system choose its default.
      HttpServer server = HttpServer.create(addr, 0);

      Authenticator authenticator = new BasicAuthenticator("BasicAuthenticator") {
        public boolean checkCredentials(String user, String pwd) {
          // If the user or password property is missing, equals(null) is false, so every request
          // is rejected.
          if (user.equals(properties.getProperty("user")) && pwd.equals(properties.getProperty("password"))) {
            return true;
          }
          return false;
        }
      };

      HttpContext versionContext = server.createContext("/version", new InfoHandler("version"));
      versionContext.setAuthenticator(authenticator);
      HttpContext dirnameContext = server.createContext("/dirname", new InfoHandler("dirname"));
      dirnameContext.setAuthenticator(authenticator);
      HttpContext saveInfosContext = server.createContext("/saveinfos", new SaveInfoHandler());
      saveInfosContext.setAuthenticator(authenticator);
      HttpContext shutdownContext = server.createContext("/shutdown", new InfoHandler("shutdown"));
      shutdownContext.setAuthenticator(authenticator);
      HttpContext infosContext = server.createContext("/infos", new InfoHandler("infos"));
      infosContext.setAuthenticator(authenticator);
      HttpContext getmoviesContext = server.createContext("/getmovies", new GetMoviesHandler());
      getmoviesContext.setAuthenticator(authenticator);
      HttpContext downloadContext = server.createContext("/download", new DownloadHandler());
      downloadContext.setAuthenticator(authenticator);
      HttpContext deleteContext = server.createContext("/delete", new DeleteHandler());
      deleteContext.setAuthenticator(authenticator);
      HttpContext errorsContext = server.createContext("/errors", new InfoHandler("errors"));
      errorsContext.setAuthenticator(authenticator);

      // The cached pool gives each concurrent request its own thread, so handlers run in parallel
      // on the shared static fields.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Thread.run with no Runnable does nothing, so this runs startServer on the new thread when
   * start() is called.
   */
  public void run() {
    super.run();
    startServer();
  }
  /**
   * Runs startServer on the calling thread instead of on a separate one.
   */
  public static void main(String args[]) {
    DSServer server = new DSServer();
    server.startServer();
  }
}
