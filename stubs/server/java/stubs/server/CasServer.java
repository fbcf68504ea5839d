// Stands in for the CAS account service (auth.broadcaster.example/api/v1/): keeps users, looked up by e-mail
// (GET users/<email>/, 404 when unknown) and created from the posted form (POST users/, 409 with the user when the
// e-mail exists), and their sessions, started (POST sessions/, 404 for an unknown user) and deleted
// (DELETE sessions/<email>/, 404 when none). Every request must carry the token and source id that the config
// serves (TOKEN, SOURCE_ID), else 401.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CasServer {
    public static final String TOKEN = "stand-in-cas-token", SOURCE_ID = "stand-in-source";
    /** Users by e-mail, as the service answers them. */
    public static final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** The e-mails whose session is started. */
    public static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger ids = new AtomicInteger(1000);
    // The app reads six fraction digits as milliseconds: whole seconds keep its dates right.
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").withZone(ZoneOffset.UTC);

    static void register() {
        StandInServer.route("auth.broadcaster.example", "/api/v1/users/", CasServer::user);
        StandInServer.route("auth.broadcaster.example", "/api/v1/sessions/", CasServer::session);
    }

    /** Adds a user with a new id, as the create call does; returns its record. */
    public static Map<String, Object> addUser(String email, String firstName, String lastName) {
        String now = DATE.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", ids.incrementAndGet());
        user.put("email", email);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("is_staff", false);
        user.put("is_superuser", false);
        user.put("email_confirmed", false);
        user.put("created", now);
        user.put("modified", now);
        users.put(email, user);
        return user;
    }

    private static synchronized void user(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String email = pathEnd(exchange, "/api/v1/users/");
        if (exchange.getRequestMethod().equals("GET")) {
            StandInServer.reply(exchange, users.containsKey(email) ? 200 : 404, users.get(email));
        } else {
            Map<String, String> form = form(exchange);
            String posted = form.get("email");
            if (users.containsKey(posted)) StandInServer.reply(exchange, 409, users.get(posted));
            else StandInServer.reply(exchange, 201, addUser(posted, form.get("first_name"), form.get("last_name")));
        }
    }

    private static synchronized void session(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        if (exchange.getRequestMethod().equals("DELETE")) {
            StandInServer.reply(exchange, sessions.remove(pathEnd(exchange, "/api/v1/sessions/")) ? 204 : 404, null);
        } else {
            String email = form(exchange).get("email");
            if (users.containsKey(email)) sessions.add(email);
            StandInServer.reply(exchange, users.containsKey(email) ? 201 : 404, users.get(email));
        }
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        if (("Token " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                && SOURCE_ID.equals(exchange.getRequestHeaders().getFirst("Source-Id"))) return true;
        StandInServer.reply(exchange, 401, null);
        return false;
    }

    /** The path segment after prefix, without the trailing slash. */
    private static String pathEnd(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length()).replaceFirst("/$", "");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return form;
    }
}
