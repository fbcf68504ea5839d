// Stands in for the talking-point API: the topic on air (GET mobile-api.radio-station.example/station/talking_point/
// topic/: the topic a test set, or 204 when none is on air) and the registration of a recorded answer
// (POST mobile-api.radiostation.example/jac/talking_point/record/<topic>/<CAS id>/<file URL, URL-encoded twice>/),
// stored in arrival order and answered with what was registered.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class TalkingPoints {
    /** Each registration's topic, user_id and file_url, in arrival order. */
    public static final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<>();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static volatile Map<String, Object> topic;

    static void register() {
        StandInServer.route("mobile-api.radio-station.example", "/station/talking_point/topic/", TalkingPoints::topic);
        StandInServer.route("mobile-api.radiostation.example", "/jac/talking_point/record/", TalkingPoints::record);
    }

    /** Puts a topic on air; returns its JSON, as the topic call and Pusher's recordenable event carry it. */
    public static String setTopic(int id, String name, String buttonText, Instant start, Instant stop) {
        Map<String, Object> next = new LinkedHashMap<>();
        next.put("id", id);
        next.put("name", name);
        next.put("button_text", buttonText);
        next.put("start_time", DATE.format(start));
        next.put("stop_time", DATE.format(stop));
        topic = next;
        return new Gson().toJson(next);
    }

    /** Takes the topic off air; returns the JSON of Pusher's recorddisable event for it (null when none was on). */
    public static String endTopic() {
        Map<String, Object> ended = topic;
        topic = null;
        return ended == null ? null
                : new Gson().toJson(Map.of("id", ended.get("id"), "name", ended.get("name"), "topic_expired", true));
    }

    private static void topic(HttpExchange exchange) throws IOException {
        Map<String, Object> current = topic;
        StandInServer.reply(exchange, current == null ? 204 : 200, current);
    }

    private static void record(HttpExchange exchange) throws IOException {
        // topic, CAS id, file URL (the path is decoded once here, the app encoded it twice)
        String[] segments =
                exchange.getRequestURI().getPath().substring("/jac/talking_point/record/".length()).split("/");
        Map<String, String> registration = new LinkedHashMap<>();
        registration.put("topic", segments[0]);
        registration.put("user_id", segments[1]);
        registration.put("file_url", URLDecoder.decode(segments[2], StandardCharsets.UTF_8));
        registrations.add(registration);
        StandInServer.reply(exchange, 201, Map.of("topic", Integer.parseInt(segments[0]), "user_id", segments[1],
                "file_name", registration.get("file_url")));
    }
}
