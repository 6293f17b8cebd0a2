/*
 * Starts DSServer on its own thread, whose run method calls startServer.
 */
package de.velmetec.dreamstreamoid;

public class StartDSService {

  public static void main(String args[]) {
    DSServer server = new DSServer();
    server.start();
  }
}
