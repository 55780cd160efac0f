/*
 * Runs XrayService under Robolectric. One test writes a config with a loopback socks inbound,
 * starts the service and fetches a page from a local HTTP server through that inbound using
 * SOCKS5. It then sends STOP_SERVICE and expects the port to be closed. The other test starts the
 * service with no config written and expects it to stop itself and leave the foreground.
 */
package com.garvolia.sview.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvolia.sview.util.ConfigDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XrayServiceTest {

    /** A SOCKS5 CONNECT to 127.0.0.1:targetPort through the proxy; returns the HTTP answer. */
    private static String fetchThroughSocks(int socksPort, int targetPort) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), socksPort)) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
            out.write(new byte[]{5, 1, 0});
            // readShort reads two bytes big-endian, so 0x0500 means version 5 with method 0
            // chosen.
            assertEquals(0x0500, in.readShort());
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (targetPort >> 8), (byte) targetPort});
            // An IPv4 reply is ten bytes long; byte 1 is the status, and 0 means success.
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // HTTP/1.0 makes the server close after its answer. The relay then closes the client,
            // so readAllBytes ends.
            out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void servesSocksInboundUntilStopped() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is later read back with
        // getAddress().getPort().
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = "hello through socks".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        int socksPort;
        // Binding port 0 and closing at once yields a port that should be free for the socks
        // inbound to take.
        try (ServerSocket free = new ServerSocket(0)) {
            socksPort = free.getLocalPort();
        }
        // The config has one socks inbound on that port and a vless outbound. The fetch below is
        // expected to reach the local server.
        Files.write(ConfigDownloader.getXrayConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                ("{\"inbounds\":[{\"protocol\":\"socks\",\"listen\":\"127.0.0.1\",\"port\":" + socksPort
                        + "}],\"outbounds\":[{\"protocol\":\"vless\"}]}").getBytes(StandardCharsets.UTF_8));
        try {
            ServiceController<XrayService> controller = Robolectric.buildService(XrayService.class).create();
            // Two start commands with different ids must still leave the inbound answering, so a
            // repeated start must not break the listener.
            controller.startCommand(0, 1).startCommand(0, 2);
            assertTrue(fetchThroughSocks(socksPort, web.getAddress().getPort()).endsWith("hello through socks"));

            // The STOP_SERVICE action must make the service stop itself and close its listener.
            // After that, a connect to the port fails.
            controller.withIntent(new Intent("STOP_SERVICE")).startCommand(0, 3);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), socksPort).close());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void missingConfigStopsTheService() {
        // No config file is written in this test, so starting is expected to stop both the service
        // and its foreground state.
        XrayService service = Robolectric.buildService(XrayService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
