// Stands in for the catch-up server (mobile-api.radiostation.example): /api/v1/rewind/ lists ITEMS generated rewind
// items, newest first, PAGE_SIZE a page by ?page=N (none: the first), with the next and previous page numbers (0
// when there is none); /api/v1/rewind/traffic/ lists the latest three traffic bulletins, one each half hour by the
// station's clock. Each item's enclosure is an audio file that Media serves.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Rewind {
    private static final int ITEMS = 30, PAGE_SIZE = 10;
    private static final ZonedDateTime LATEST = ZonedDateTime.now(StandInServer.STATION).truncatedTo(ChronoUnit.HOURS);

    static void register() {
        StandInServer.route("mobile-api.radiostation.example", "/api/v1/rewind/", Rewind::rewind);
        StandInServer.route("mobile-api.radiostation.example", "/api/v1/rewind/traffic/", Rewind::traffic);
    }

    private static void rewind(HttpExchange exchange) throws IOException {
        int page = Integer.parseInt(StandInServer.query(exchange).getOrDefault("page", "1"));
        int pages = (ITEMS + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < ITEMS; i++) {
            if (i / PAGE_SIZE + 1 == page) {
                items.add(item("Rewind " + (ITEMS - i), LATEST.minusHours(i), "rewind-" + (ITEMS - i)));
            }
        }
        StandInServer.sendJson(exchange, Map.of("count_items", ITEMS, "total_pages", pages,
                "next_page", page < pages ? page + 1 : 0, "previous_page", page > 1 ? page - 1 : 0,
                "channel", Map.of("items", items)));
    }

    private static void traffic(HttpExchange exchange) throws IOException {
        ZonedDateTime now = ZonedDateTime.now(StandInServer.STATION).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime latest = now.minusMinutes(now.getMinute() % 30);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ZonedDateTime time = latest.minusMinutes(30 * i);
            String clock = time.format(DateTimeFormatter.ofPattern("HH:mm"));
            items.add(item("Traffic update " + clock, time, "traffic-" + clock.replace(":", "")));
        }
        StandInServer.sendJson(exchange, Map.of("count_items", items.size(), "total_pages", 1, "next_page", 0,
                "previous_page", 0, "channel", Map.of("items", items)));
    }

    private static Map<String, Object> item(String title, ZonedDateTime published, String name) {
        return Map.of("title", title, "pubDate", published.format(DateTimeFormatter.RFC_1123_DATE_TIME),
                "source", Map.of("name", "Radio Station"), "enclosure", Map.of("url", Media.audioUrl(name)),
                "itunes", Map.of("image", Media.imageUrl(name), "summary", title + " from the station.",
                        "author", "Radio Station", "duration", String.format("0:%02d", Media.AUDIO_SECONDS)));
    }
}
