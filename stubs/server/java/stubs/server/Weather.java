// Stands in for the weather service (www.radio-station.example): /api/v1/weather_data/ answers the icon of the
// conditions held in `conditions` (current_weather_icon, an image Media serves) and /weather/ is the weather page
// that shows them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Weather {
    public static volatile String conditions = "sunny";

    static void register() {
        StandInServer.route("www.radio-station.example", "/api/v1/weather_data/", Weather::data);
        StandInServer.route("www.radio-station.example", "/weather/", Weather::page);
    }

    private static void data(HttpExchange exchange) throws IOException {
        StandInServer.sendJson(exchange, Map.of("current_weather_icon", Media.imageUrl("weather-" + conditions)));
    }

    private static void page(HttpExchange exchange) throws IOException {
        String now = conditions;
        String html = "<html><head><title>Weather</title></head><body><h1>Weather</h1><img src=\""
                + Media.imageUrl("weather-" + now) + "\"><p>Now: " + now + "</p></body></html>";
        StandInServer.send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }
}
