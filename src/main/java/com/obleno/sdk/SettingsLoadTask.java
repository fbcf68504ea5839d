/*
 * Runs on whatever thread executes it. It builds the file URL from the server's base URL, reads
 * the whole body of an HTTP 200 answer as UTF-8, and passes that body to SdkSettings.apply. Every
 * other outcome counts as a failure. Afterwards one listener method is called, on that same
 * thread, after the connection is closed.
 */
package com.obleno.sdk;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the settings file named after the SDK's config from the ad server's settings folder and
 * applies it; the listener learns whether that worked.
 */
public final class SettingsLoadTask implements Runnable {
    final SdkSettings settings;
    final String configFile;
    final SdkSettings.LoadListener listener;

    public SettingsLoadTask(SdkSettings settings, String configFile, SdkSettings.LoadListener listener) {
        this.settings = settings;
        this.configFile = configFile;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean loaded = false;
        HttpURLConnection connection = null;
        try {
            // getOblenoServer is null before init; the exception that follows is caught below and
            // reported as a failed load.
            String source = OblenoSDK.getOblenoServer().getBaseUrl() + "/settings/" + configFile;
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 is logged and treated as a failure, without reading a
            // body.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A 200 answer whose body is not a settings file still fails, because apply then
                // returns false.
                loaded = settings.apply(body.toString(StandardCharsets.UTF_8.name()), source);
            } else {
                Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Settings file " + source + " answered " + code);
            }
        } catch (Exception e) {
            // Timeouts after 10 seconds of connecting or of waiting for data end here as well, as
            // a failed load.
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Could not load settings: " + e.getClass().getSimpleName() + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (loaded) {
            listener.onLoaded();
        } else {
            listener.onLoadFailed();
        }
    }
}
