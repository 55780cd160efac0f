package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's config server, which can't be had here: a small HTTPS server on this
 * machine that serves the files of a data folder. GET /index.php?type=index_logo gives
 * index_logo.json, /index.php?type=xray gives xray.json and /js.php gives script.js; anything
 * else, or a file missing from the folder, is 404. It listens on each port it is given, so that
 * a run can leave the first of ServerEndpoint's candidates closed. Its key comes from the PKCS12
 * store that build/resources.sh makes (password "changeit").
 * Usage: ConfigServer DATA_DIR KEYSTORE PORT...
 */
public final class ConfigServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final List<HttpsServer> servers = new ArrayList<>();

    private ConfigServer() {
    }

    public static void main(String[] args) throws Exception {
        int[] ports = new int[args.length - 2];
        for (int i = 2; i < args.length; i++) ports[i - 2] = Integer.parseInt(args[i]);
        start(new File(args[0]), new File(args[1]), ports);
    }

    public static ConfigServer start(File dataDir, File keyStore, int... ports) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ConfigServer configServer = new ConfigServer();
        for (int port : ports) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> serve(dataDir, exchange));
            server.start();
            configServer.servers.add(server);
        }
        return configServer;
    }

    private static void serve(File dataDir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String name = null;
        if ("/index.php".equals(path) && "type=index_logo".equals(query)) name = "index_logo.json";
        if ("/index.php".equals(path) && "type=xray".equals(query)) name = "xray.json";
        if ("/js.php".equals(path)) name = "script.js";
        File file = name == null ? null : new File(dataDir, name);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public void stop() {
        for (HttpsServer server : servers) server.stop(0);
    }
}
