// Stands in for the station's on-air servers: the song now playing (mobile-api.radio-station.example
// /api/v1/songs/on-air: 200 with the song that play() set, 204 when nothing is on air), the shows on now and next
// (www.radio-station.example/api/v1/on_air/: from SHOWS, three hours each from midnight by the station's clock),
// and song votes (POST to mobile-api.station.example/song/<station>/<artist>/<title>/like|dislike/: each vote is
// stored in votes and answered with the song voted on).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class OnAir {
    public static final String[] SHOWS = {"Night Shift", "Early Risers", "Breakfast Club", "Mid-Morning Mix",
            "Lunchtime Live", "Afternoon Drive", "Evening Session", "Late Night Love"};
    /** Each vote, as station, artist, title, vote (like or dislike), id (the CAS id, absent when not sent) and scheme. */
    public static final BlockingQueue<Map<String, String>> votes = new LinkedBlockingQueue<>();
    private static volatile Map<String, Object> song;

    static {
        play("The Stand-ins", "Local Loop");
    }

    static void register() {
        StandInServer.route("mobile-api.radio-station.example", "/api/v1/songs/on-air", OnAir::song);
        StandInServer.route("www.radio-station.example", "/api/v1/on_air/", OnAir::shows);
        StandInServer.route("mobile-api.station.example", "/song/", OnAir::vote);
    }

    /** Puts a song on air from now, with its art; a null artist takes it off air. */
    public static void play(String artist, String title) {
        if (artist == null) {
            song = null;
            return;
        }
        Map<String, Object> playing = new HashMap<>(Map.of("artist", artist, "title", title, "created_at",
                ZonedDateTime.now(StandInServer.STATION).truncatedTo(ChronoUnit.SECONDS)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"))));
        String name = (artist + "-" + title).toLowerCase().replaceAll("[^a-z0-9]+", "-");
        for (String art : new String[] {"album", "artist"}) {
            for (String size : new String[] {"x_small", "small", "medium", "large"}) {
                playing.put(art + "_art_" + size, Media.imageUrl(art + "-" + name + "-" + size));
            }
        }
        song = playing;
    }

    private static void song(HttpExchange exchange) throws IOException {
        Map<String, Object> playing = song;
        if (playing == null) {
            StandInServer.send(exchange, 204, "application/json", new byte[0]);
        } else {
            StandInServer.sendJson(exchange, playing);
        }
    }

    private static void shows(HttpExchange exchange) throws IOException {
        int now = ZonedDateTime.now(StandInServer.STATION).getHour() / 3;
        StandInServer.sendJson(exchange, Map.of("now", show(now), "next", show((now + 1) % SHOWS.length)));
    }

    private static Map<String, Object> show(int slot) {
        Map<String, String> images = new HashMap<>();
        for (String density : new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
            images.put(density, Media.imageUrl("show-" + (slot + 1) + "-" + density));
        }
        return Map.of("id", slot + 1, "title", SHOWS[slot], "start", String.format("%02d:00:00", slot * 3),
                "end", String.format("%02d:00:00", (slot + 1) * 3 % 24), "summary", SHOWS[slot] + ", on air daily.",
                "mobile_summary", SHOWS[slot], "images", Map.of("android", images));
    }

    private static void vote(HttpExchange exchange) throws IOException {
        // "", song, station, artist, title, like or dislike; split raw so an encoded "/" stays in its segment
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (!exchange.getRequestMethod().equals("POST") || path.length != 6 || !path[5].matches("like|dislike")) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> vote = new HashMap<>(StandInServer.query(exchange));
        vote.put("station", decode(path[2]));
        vote.put("artist", decode(path[3]));
        vote.put("title", decode(path[4]));
        vote.put("vote", path[5]);
        vote.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
        votes.add(vote);
        StandInServer.sendJson(exchange, Map.of("artist", vote.get("artist"), "song", vote.get("title"), "source",
                vote.get("station"), "created_at", ZonedDateTime.now(StandInServer.STATION)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
