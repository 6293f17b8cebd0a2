/*
 * Runs the server in-process against a temporary recordings directory and checks each endpoint
 * over HTTP with Basic authentication. startServer writes the config with a free port, a fresh
 * directory and a shutdown command that creates a marker file, starts StartDSService, then polls
 * /version until it answers. call and text send a GET, or a POST when a form is given. All tests
 * share one server and directory, so each works on its own file names.
 */
package de.velmetec.dreamstreamoid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

/** Starts the server as the jar does, from a ./config.properties in Surefire's working directory. */
class DSServerTest {

  static final String PASSWORD = "secret";
  /**
   * Only its parent temp dir exists beforehand, so the first test shows the server creates it.
   */
  static Path dir;
  /**
   * The shutdown command touches this file, so its appearance proves the command ran.
   */
  static Path shutdownMark;
  static int port;

  @BeforeAll
  static void startServer() throws Exception {
    Path tmp = Files.createTempDirectory("dsserver");
    dir = tmp.resolve("recordings");
    shutdownMark = tmp.resolve("shutdown-ran");
    // Binding port 0 lets the OS pick a free port; the socket is closed again so the server can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Properties config = new Properties();
    config.setProperty("directory", dir.toString());
    config.setProperty("port", String.valueOf(port));
    config.setProperty("user", "tester");
    config.setProperty("password", PASSWORD);
    config.setProperty("shutdowncommand", "touch " + shutdownMark);
    try (OutputStream os = Files.newOutputStream(Path.of("config.properties"))) {
      config.store(os, null);
    }
    StartDSService.main(new String[0]);
    // Retries up to 101 times, 50 ms apart (about five seconds), while the server starts; the last
    // IOException is rethrown.
    for (int i = 0; ; i++) {
      try {
        call("/version", null, PASSWORD);
        return;
      }
      catch (IOException e) {
        if (i == 100) throw e;
        Thread.sleep(50);
      }
    }
  }

  /**
   * Sends Basic credentials for user tester with the given password; a non-null form makes it a
   * URL-encoded POST, otherwise it is a GET.
   */
  static HttpResponse<byte[]> call(String path, String form, String password) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("tester:" + password).getBytes(UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Body of a call made with the right password, decoded as UTF-8.
   */
  static String text(String path, String form) throws Exception {
    return new String(call(path, form, PASSWORD).body(), UTF_8);
  }

  /**
   * Encodes the name so that values like "../x.meta" reach the server unchanged after its form
   * decoding.
   */
  static String filename(String name) {
    return "filename=" + URLEncoder.encode(name, UTF_8);
  }

  @Test
  void startCreatesTheDirectoryAndAnswers() throws Exception {
    assertTrue(Files.isDirectory(dir));
    assertEquals("2.0", text("/version", null));
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    assertEquals(401, call("/version", null, "wrong").statusCode());
  }

  @Test
  void dirnameAndInfosShowTheSettingsWithoutThePassword() throws Exception {
    assertEquals(dir.toString(), text("/dirname", null));
    String infos = text("/infos", null);
    assertTrue(infos.startsWith("Version=2.0\n"), infos);
    assertTrue(infos.contains("port=" + port + "\n"), infos);
    assertTrue(infos.contains("password=*****\n"), infos);
    assertFalse(infos.contains(PASSWORD), infos);
  }

  @Test
  void saveInfosWritesTheDecodedInfos() throws Exception {
    // The title holds '&', '=' and a non-ASCII letter, all of which must survive URL encoding and
    // the server's decoding.
    String infos = "{\"fileName\":\"saved.ts\",\"title\":\"a & b = ü\"}";
    assertEquals("OK", text("/saveinfos", filename("saved.meta") + "&infos=" + URLEncoder.encode(infos, UTF_8)));
    assertEquals(infos, Files.readString(dir.resolve("saved.meta")));
  }

  @Test
  void saveInfosWritesNothingOutsideTheDirectory() {
    // Expects the connection to fail rather than any answer, and no file to appear beside the
    // directory.
    assertThrows(IOException.class, () -> text("/saveinfos", filename("../x.meta") + "&infos=x"));
    assertFalse(Files.exists(dir.resolveSibling("x.meta")));
  }

  @Test
  void getMoviesListsTheMetasWhoseRecordingExistsWithTheirSize() throws Exception {
    Files.write(dir.resolve("one.ts"), new byte[2048]);
    Files.writeString(dir.resolve("one.meta"), "{\"fileName\":\"one.ts\",\"title\":\"Tom & Jerry <1>\"}");
    Files.write(dir.resolve("two.ts"), new byte[1024]);
    Files.writeString(dir.resolve("two.meta"), "{\"fileName\":\"two.ts\"}");
    // gone.meta points at no recording and must be left out of the list.
    Files.writeString(dir.resolve("gone.meta"), "{\"fileName\":\"gone.ts\"}");

    String movies = text("/getmovies", null);
    assertTrue(movies.contains("one.ts") && movies.contains("two.ts"), movies);
    assertFalse(movies.contains("gone.ts"), movies);
    // Parses the reply as XML; each meta element's text is one recording's JSON.
    NodeList metas = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(movies.getBytes(UTF_8))).getElementsByTagName("meta");
    assertEquals(2, metas.getLength());
    // only one.meta has a title, whichever order the directory lists them in
    assertEquals("Tom & Jerry <1>", new JSONObject(metas.item(0).getTextContent()).optString("title")
        + new JSONObject(metas.item(1).getTextContent()).optString("title"));
    // The size is written back into the meta file: 2048 bytes is expected as 2, so in units of
    // 1024 bytes.
    assertEquals(2, new JSONObject(Files.readString(dir.resolve("one.meta"))).getLong("fileSize"));
  }

  @Test
  void downloadReturnsTheFileBytes() throws Exception {
    byte[] bytes = new byte[5000];
    // A seeded Random gives repeatable non-text bytes, so any text conversion in the download
    // would show.
    new Random(1).nextBytes(bytes);
    Files.write(dir.resolve("down.ts"), bytes);
    assertArrayEquals(bytes, call("/download", filename("down.ts"), PASSWORD).body());
  }

  @Test
  void downloadOfAMissingFileAnswersErrorAndIsListedInErrors() throws Exception {
    assertEquals("ERROR", text("/download", filename("missing.ts")));
    // The failed download must be recorded where /errors reports it.
    assertTrue(text("/errors", null).contains("missing.ts"));
  }

  @Test
  void deleteRemovesTheFile() throws Exception {
    Files.write(dir.resolve("del.ts"), new byte[10]);
    assertEquals("OK", text("/delete", filename("del.ts")));
    assertFalse(Files.exists(dir.resolve("del.ts")));
  }

  @Test
  void shutdownRunsTheConfiguredCommand() throws Exception {
    assertEquals("OK", text("/shutdown", null));
    // The command may finish after the reply, so this waits up to about five seconds for the
    // marker.
    for (int i = 0; i < 100 && !Files.exists(shutdownMark); i++) {
      Thread.sleep(50);
    }
    assertTrue(Files.exists(shutdownMark));
  }
}
