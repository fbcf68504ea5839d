// Stands in for the competitions server (http://www.radiostation.example): /api/v1/competitions/ lists COMPETITIONS
// generated competitions, PAGE_SIZE a page by ?page=N (none: the first), with the next page's number (0 after the
// last), to a client that gives the app's user:password (R.string.username, R.string.password) as HTTP basic auth,
// 401 otherwise; /competitions/<id>/ is each competition's page.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Competitions {
    private static final int COMPETITIONS = 25, PAGE_SIZE = 10;
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder()
            .encodeToString("YOUR_COMPETITIONS_USERNAME:YOUR_COMPETITIONS_PASSWORD".getBytes(StandardCharsets.UTF_8));

    static void register() {
        StandInServer.route("www.radiostation.example", "/api/v1/competitions/", Competitions::list);
        StandInServer.route("www.radiostation.example", "/competitions/", Competitions::page);
    }

    private static void list(HttpExchange exchange) throws IOException {
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"competitions\"");
            StandInServer.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        int page = Integer.parseInt(StandInServer.query(exchange).getOrDefault("page", "1"));
        List<Object> competitions = new ArrayList<>();
        for (int id = 1; id <= COMPETITIONS; id++) {
            if ((id - 1) / PAGE_SIZE + 1 == page) {
                competitions.add(Map.of("title", "Competition " + id, "image", Media.imageUrl("competition-" + id),
                        "url", "http://www.radiostation.example/competitions/" + id + "/"));
            }
        }
        StandInServer.sendJson(exchange, Map.of("next_page", page * PAGE_SIZE < COMPETITIONS ? page + 1 : 0,
                "competitions", competitions));
    }

    private static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int id = path.matches("/competitions/\\d{1,9}/?") ? Integer.parseInt(path.replaceAll("\\D", "")) : 0;
        if (id < 1 || id > COMPETITIONS) {
            StandInServer.send(exchange, 404, "text/html", new byte[0]);
            return;
        }
        String html = "<html><head><title>Competition " + id + "</title></head><body><h1>Competition " + id
                + "</h1><img src=\"" + Media.imageUrl("competition-" + id) + "\"><p>Enter to win.</p></body></html>";
        StandInServer.send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }
}
