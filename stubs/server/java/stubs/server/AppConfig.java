// Stands in for the app-config service (mobile-api.radio-station.example/app/v1/app_config/): answers the config it
// holds in `values` (the JSON names of the app's Config): the stream URLs, the ad unit id, the CAS token and source
// id that CasServer checks, and the S3 URL and bucket that S3Server stores into.
package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppConfig {
    public static final Map<String, Object> values = new ConcurrentHashMap<>(Map.of(
            "streamUrlHigh", "https://live.stream-host.example/ecrhigh.aac",
            "streamUrlLow", "https://live.stream-host.example/ecrlow.aac",
            "adUnitId", "stand-in-ad-unit",
            "authToken", CasServer.TOKEN,
            "casSourceId", CasServer.SOURCE_ID,
            "s3Url", S3Server.URL,
            "s3BucketName", S3Server.BUCKET));

    static void register() {
        StandInServer.route("mobile-api.radio-station.example", "/app/v1/app_config/",
                exchange -> StandInServer.sendJson(exchange, values));
    }
}
