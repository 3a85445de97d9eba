// Stand-in for the sites that the app reads (www.svt.se, api.texttv.nu, texttv.tv3.se,
// texttv.tv4.se, www.ceefax.tv) and for its config server (www.config-server.example), which can't
// be had here. It serves the page file that a request names, pages/HOST/PATH, with "?QUERY" added
// when the request has a query, or what a test put under that name, and answers 404 when there is
// none. It listens on 127.0.0.1 only:
// http on port 80, and https on port 443 with the self-signed certificate that the build makes.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static final Map<String, byte[]> PUT = new ConcurrentHashMap<>();

    private static boolean started;

    private SiteServer() {
    }

    /** Starts both servers once; a port that is taken already is left to the server holding it. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path root = Paths.get(System.getProperty("stubs.pages")).toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            serve(http, root);
        } catch (BindException e) {
            // another class loader of this JVM serves the pages already
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serve(https, root);
        } catch (BindException e) {
            // another class loader of this JVM serves the pages already
        }
        started = true;
    }

    /** Serves body under name (HOST/PATH, with "?QUERY" when there is one) until clear(). */
    public static void put(String name, String body) {
        PUT.put(name, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void clear() {
        PUT.clear();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpServer server, Path root) {
        server.createContext("/", exchange -> {
            try {
                respond(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "site-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void respond(HttpExchange exchange, Path root) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String name = host + exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            name += "?" + query;
        }
        Path file = root.resolve(name.replaceFirst("^/+", "")).normalize();
        byte[] body = PUT.get(name);
        if (body == null && file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
