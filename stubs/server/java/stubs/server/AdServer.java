// Stands in for the Obleno ad service: the SDK settings file (mediamark.deliveryengine.obleno.com/settings/), VAST
// and companion ad requests (every other path of that host: an empty VAST document, no ad), the metadata
// long-poll of the stream hosts (/metadata: 204, no metadata) and the metrics pings (metrics.example: 204).
// Every request it answers is kept, path and query, in arrival order.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdServer {
    public static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    static void register() {
        StandInServer.route("mediamark.deliveryengine.obleno.com", "/settings/", AdServer::settings);
        StandInServer.route("mediamark.deliveryengine.obleno.com", "/", AdServer::noAd);
        StandInServer.route("live.radio.example", "/metadata", AdServer::noContent);
        StandInServer.route("live.stream-host.example", "/metadata", AdServer::noContent);
        StandInServer.route("metrics.example", "/", AdServer::noContent);
    }

    /** A settings file that changes none of the SDK's defaults. */
    private static void settings(HttpExchange exchange) throws IOException {
        send(exchange, "text/xml", "<obleno-settings><sdk-config/></obleno-settings>");
    }

    private static void noAd(HttpExchange exchange) throws IOException {
        send(exchange, "text/xml", "<VAST version=\"2.0\"/>");
    }

    private static void noContent(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
