/*
 * Runs on the poller's thread in rounds. Each round asks for the player position, fetches the poll
 * URL (with the position when live reporting is on), parses the JSON and hands items and details
 * to the poller, which schedules their delivery. Rounds start at least MIN_INTERVAL apart, or
 * ERROR_WAIT after a failure, counted from the start of the round. Stopping relies on
 * poller.stopped plus an interrupt, checked between rounds, during the sleep and after a body is
 * read.
 */
package com.obleno.sdk.ads.managers;

import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The long-poll loop: asks the stream host's metadata URL again and again until the poller stops.
 * An answer is JSON: "metadata", a list of {key, value, delay (ms)}, and "details", a map; 204 or
 * an empty body means nothing new. Failures wait before the next try.
 */
public final class MetadataPollTask implements Runnable {
    private static final long MIN_INTERVAL = 1000L;
    private static final long ERROR_WAIT = 5000L;

    final MetadataPoller poller;
    final String url;

    public MetadataPollTask(MetadataPoller poller, String url) {
        this.poller = poller;
        this.url = url;
    }

    @Override
    public void run() {
        while (!poller.stopped) {
            long started = System.currentTimeMillis();
            // A round whose request took 400 ms sleeps 600 ms. A long-poll answer that came after
            // 30 s starts the next round at once.
            long wait = MIN_INTERVAL;
            try {
                // The read is posted to the main thread, so the position sent below may still be
                // the one from an earlier round.
                poller.readPlayerPosition();
                // Appended with '&', so url must already carry a query string.
                String body = fetch(poller.liveReporting ? url + "&position=" + poller.playerPosition : url);
                if (body != null && !body.trim().isEmpty()) {
                    handle(new JSONObject(body));
                }
            } catch (InterruptedException e) {
                // An interrupt from stop ends the loop at once, without logging.
                return;
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, MetadataPoller.TAG, "Metadata poll failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
                // Any other failure, including an HTTP error status or bad JSON, waits 5 s instead
                // of 1 s.
                wait = ERROR_WAIT;
            }
            long left = wait - (System.currentTimeMillis() - started);
            if (left > 0 && !poller.stopped) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private String fetch(String pollUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pollUrl).openConnection();
        try {
            connection.setConnectTimeout(10000);
            // The long read timeout lets the server hold a long poll open.
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            // Any status other than 200 or 204 becomes an exception and so an error wait.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, and the > 0 test stops there.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A stop that arrived during the download is noticed here, and the body is discarded.
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    private void handle(JSONObject answer) throws Exception {
        JSONArray metadata = answer.optJSONArray("metadata");
        for (int i = 0; metadata != null && i < metadata.length(); i++) {
            JSONObject item = metadata.getJSONObject(i);
            // A missing key or value becomes null, and a missing delay of 0 delivers the item at
            // once.
            poller.deliver(new MetadataItem(item.optString("key", null), item.optString("value", null)), item.optLong("delay", 0L));
        }
        JSONObject details = answer.optJSONObject("details");
        if (details != null) {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, details.getString(key));
            }
            // The details of an answer are posted after that answer's items are queued.
            poller.deliverDetails(map);
        }
    }
}
