// Stands in for the news server (www.radio-station.example): STORIES generated stories, one an hour, ids 1 (oldest)
// to STORIES. /api/v1/news_feed/ ({"pages": [...]}) and the TV news /api/v1/tv_app/ (an array of stories with their
// bodies) list them newest first, only those with an id below before_id and above after_id, at most limit of them;
// /news/<id>/ is each story's article page.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class News {
    private static final int STORIES = 45;
    private static final Instant LATEST = Instant.now().truncatedTo(ChronoUnit.HOURS);
    private static final String[] FEED_IMAGES = {"android_ldpi", "android_mdpi", "android_hdpi", "android_xhdpi",
            "android_xxhdpi", "android_large", "ios"};
    private static final String[] TV_IMAGES = {"android_large", "android_xxxhdpi", "ios_large", "ios_xlarge"};

    static void register() {
        StandInServer.route("www.radio-station.example", "/api/v1/news_feed/",
                exchange -> StandInServer.sendJson(exchange, Map.of("pages", stories(exchange, false))));
        StandInServer.route("www.radio-station.example", "/api/v1/tv_app/",
                exchange -> StandInServer.sendJson(exchange, stories(exchange, true)));
        StandInServer.route("www.radio-station.example", "/news/", News::article);
    }

    private static List<Map<String, Object>> stories(HttpExchange exchange, boolean tv) {
        Map<String, String> query = StandInServer.query(exchange);
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(STORIES)));
        int before = Integer.parseInt(query.getOrDefault("before_id", String.valueOf(STORIES + 1)));
        int after = Integer.parseInt(query.getOrDefault("after_id", "0"));
        List<Map<String, Object>> stories = new ArrayList<>();
        for (int id = Math.min(before - 1, STORIES); id > Math.max(after, 0) && stories.size() < limit; id--) {
            Map<String, Object> story = new HashMap<>(Map.of("id", id, "title", "News story " + id,
                    "author", "Newsroom", "summary", "What happened in story " + id + ".",
                    "url", "https://www.radio-station.example/news/" + id + "/", "published",
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").withZone(ZoneOffset.UTC)
                            .format(LATEST.minus(STORIES - id, ChronoUnit.HOURS))));
            Map<String, String> images = new HashMap<>();
            for (String size : tv ? TV_IMAGES : FEED_IMAGES) {
                images.put(size, Media.imageUrl("news-" + id + "-" + size));
            }
            story.put("images", images);
            if (tv) {
                story.put("body", body(id));
                story.put("body-html", "<p>" + body(id) + "</p>");
            }
            stories.add(story);
        }
        return stories;
    }

    private static String body(int id) {
        return "The full text of news story " + id + ".";
    }

    private static void article(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int id = path.matches("/news/\\d{1,9}/?") ? Integer.parseInt(path.replaceAll("\\D", "")) : 0;
        if (id < 1 || id > STORIES) {
            StandInServer.send(exchange, 404, "text/html", new byte[0]);
            return;
        }
        String html = "<html><head><title>News story " + id + "</title></head><body><h1>News story " + id
                + "</h1><p>" + body(id) + "</p></body></html>";
        StandInServer.send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }
}
