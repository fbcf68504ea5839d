// Stands in for every server the app talks to: one in-process HTTPS (443) and HTTP (80) server for all the hosts
// in stubs/hosts, routing each request by its Host header and path prefix to a stand-in endpoint; it also starts the
// Pusher websocket stand-in (PusherServer).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class StandInServer {
    /** The station's clock: South African time, GMT+2, as the app's date adapters read it. */
    static final ZoneOffset STATION = ZoneOffset.ofHours(2);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private static final HttpHandler DISPATCH = StandInServer::dispatch;

    /**
     * Starts the servers once per JVM, and makes this copy's endpoints the ones they serve: Robolectric loads this
     * class anew in each sandbox, and each test's stand-ins must be the ones its app talks to.
     */
    public static synchronized void start() throws Exception {
        Properties properties = System.getProperties();
        if (properties.get(StandInServer.class.getName()) == DISPATCH) return;
        routeAll();
        boolean running = properties.containsKey(StandInServer.class.getName());
        properties.put(StandInServer.class.getName(), DISPATCH);
        if (running) return;

        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/server.jks"), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/",
                    exchange -> ((HttpHandler) properties.get(StandInServer.class.getName())).handle(exchange));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        PusherServer.listen(ssl);
    }

    /** Routes every endpoint to its stand-in, as after start (a test that routed some elsewhere restores them). */
    public static void routeAll() {
        LiveStream.register();
        TrackerHits.register();
        AdServer.register();
        Media.register();
        OnAir.register();
        Weather.register();
        Rewind.register();
        News.register();
        Competitions.register();
        CasServer.register();
        S3Server.register();
        TalkingPoints.register();
        AppConfig.register();
        PusherServer.register();
    }

    /** Sends the requests for host whose path starts with pathPrefix to handler; returns the handler it replaces. */
    public static HttpHandler route(String host, String pathPrefix, HttpHandler handler) {
        return routes.put(host + pathPrefix, handler);
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Answers 200 with json (maps, lists and values) written as JSON. */
    public static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers code with body as JSON, or with no body when it is null. */
    static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase()
                + exchange.getRequestURI().getPath();
        String best = null;
        for (String key : routes.keySet()) {
            if (target.startsWith(key) && (best == null || key.length() > best.length())) best = key;
        }
        if (best == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            routes.get(best).handle(exchange);
        }
    }
}
