/*
 * Starts a CollectServerStub on four ports chosen when the object is built, so each instance
 * listens on its own HTTP, TCP short, TCP long and UDP ports.
 */
package com.ai.ipu.collect.server;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The stand-in collect server on free ports of 127.0.0.1, for the client tests.
 */
public class StandInServer {

    public final int httpPort = freePort();
    public final int tcpShortPort = freePort();
    public final int tcpLongPort = freePort();
    public final int udpPort = freePort();
    public final CollectServerStub server = new CollectServerStub();

    public StandInServer() throws IOException {
        server.start(httpPort, tcpShortPort, tcpLongPort, udpPort);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a port; the socket is closed before returning, so the port is
        // only likely to still be free when the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
