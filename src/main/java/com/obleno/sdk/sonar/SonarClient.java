/*
 * Fetches a path and query from the sonar base URL in SdkSettings with a blocking GET and returns
 * the UTF-8 body or null. Because it blocks, the shown callers run it on executors, timers or
 * runnables.
 */
package com.obleno.sdk.sonar;

import com.obleno.sdk.SdkSettings;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One GET to an endpoint of the sonar service; the body, or null on any failure.
 */
final class SonarClient {
    private SonarClient() {
    }

    static String get(String pathAndQuery) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SdkSettings.getInstance().sonarBaseUrl + pathAndQuery).openConnection();
            // Connecting and each read give up after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, including other 2xx codes, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, SonarManager.TAG, "Sonar " + pathAndQuery + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
