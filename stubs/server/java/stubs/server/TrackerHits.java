// Stands in for the em.app audience-tracking server (www.radio-station.example/em/hit): stores each hit's query
// parameters, decoded, in arrival order.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class TrackerHits {
    public static final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<>();

    static void register() {
        StandInServer.route("www.radio-station.example", "/em/hit", TrackerHits::receive);
    }

    private static void receive(HttpExchange exchange) throws IOException {
        Map<String, String> hit = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            hit.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        hits.add(hit);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }
}
