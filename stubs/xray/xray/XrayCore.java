package xray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Xray core, a native library that no package registry serves. It replaces the
 * core for XrayService: start(config) reads the config's "inbounds" and, for each inbound whose
 * protocol is "socks", listens on its "listen" address (default 127.0.0.1) and "port" and serves
 * SOCKS5 without authentication: CONNECT to an IPv4 address or a domain name, relayed both ways.
 * The outbounds are not dialled, since no remote proxy server can be had here: every CONNECT goes
 * straight to its target. stop() closes the listeners and the open relays.
 */
public final class XrayCore {

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private XrayCore() {
    }

    /** Starts the socks inbounds of the config; throws when the config or a port is unusable. */
    public static XrayCore start(String configJson) throws Exception {
        XrayCore core = new XrayCore();
        try {
            JSONArray inbounds = new JSONObject(configJson).optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if (!"socks".equals(inbound.optString("protocol"))) continue;
                InetAddress address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
                ServerSocket server = new ServerSocket(inbound.getInt("port"), 50, address);
                core.listeners.add(server);
                core.pool.execute(() -> core.accept(server));
            }
        } catch (Exception e) {
            core.stop();
            throw e;
        }
        return core;
    }

    /** Returns once the listeners' threads have let go of their ports. */
    public void stop() {
        for (ServerSocket server : listeners) close(server);
        for (Socket socket : sockets) close(socket);
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                pool.execute(() -> serve(client));
            }
        } catch (IOException closed) {
            // stop() closed the listener.
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: version 5, then the offered methods; only 0, no authentication, is taken.
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) throw new IOException("no acceptable method");
            // Request: version, command, reserved, address type, address, port.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 1) {
                byte[] ip = new byte[4];
                in.readFully(ip);
                host = InetAddress.getByAddress(ip).getHostAddress();
            } else if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);
                throw new IOException("address type not supported: " + addressType);
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7);
                throw new IOException("command not supported: " + command);
            }
            Socket target;
            try {
                target = new Socket(host, port);
            } catch (IOException e) {
                reply(out, 5);
                throw e;
            }
            sockets.add(target);
            reply(out, 0);
            pool.execute(() -> {
                // The target's answer ends the exchange.
                copy(target, client);
                close(target);
                close(client);
            });
            copy(client, target);
            target.shutdownOutput();
        } catch (IOException e) {
            close(client);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // A closed side ends the relay.
        }
    }

    private void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
        if (closeable instanceof Socket) sockets.remove(closeable);
    }
}
