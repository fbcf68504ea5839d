/*
 * Keeps every setting as a public field of one shared instance. apply parses a settings file,
 * copies each known child of its first sdk-config element into the matching field and into a
 * preferences editor, then stores the whole text and its source so that applyOverrides can replay
 * it on the next start. The preferences field must be set before either method runs. apply and the
 * geo config getter are synchronized on the instance, while the plain fields are read without
 * locking.
 */
package com.obleno.sdk;

import android.content.SharedPreferences;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.geo.GeoActivationConfig;
import com.obleno.sdk.setup.AppSetup;
import com.obleno.sdk.sonar.data.DataFormat;
import com.obleno.sdk.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's settings: stored defaults, then the last settings file the ad server sent, then the
 * one loaded at start. Every value of a loaded file is also written to the preferences under its
 * own key, so the next start begins from it.
 */
public final class SdkSettings {
    /**
     * Preference keys under which the whole last applied file, and the URL it came from, are kept.
     */
    static final String CACHED_CONFIG_KEY = "sdk-cached-config";
    static final String CACHED_CONFIG_SOURCE_KEY = "sdk-cached-config-source";
    private static final SdkSettings instance = new SdkSettings();

    /**
     * Must be set from outside before applyOverrides or apply is called, because both read or
     * write through it.
     */
    public SharedPreferences preferences;
    public boolean interactiveAdsEnabled;
    public boolean grServiceForNativeShakeEnabled;
    public boolean geolocationEnabled;
    public boolean metricsEnabled;
    public String metricsUrl;
    public int fallbackRefreshInterval;
    public int companionRequestTimeout;
    public int impressionRequestsTimeout;
    public int uniqueHostImpressionRequestInterval;
    public int impressionRequestsMaxInterval;
    public int impressionRequestsQueueByteSize;
    public int impressionRequestsMaxAgeHours;
    public boolean sonarEnabled;
    public String sonarBaseUrl;
    public boolean sonarProfileEnabled;
    public long sonarDynamicUploadInterval;
    public long sonarPollingInterval;
    public long sonarPollingAdBreakInterval;
    public long sonarDynamicCollectTime;
    public long sonarDynamicCheckInterval;
    public boolean sonarSelfDeclaredEnabled;
    public boolean sonarTrackingEnabled;
    public DataFormat sonarGlobalDataFormat;
    public DataFormat sonarDynamicDataFormat;
    public boolean sonarAppListCollection;
    public long sonarTrackingInterval;
    public int maxWrapperRedirects;
    public int gpsDecimalNumbers;
    public boolean dfpSupportEnabled;
    public long gpsUpdateInterval;
    /**
     * The text of the settings file in force, and the URL it came from.
     */
    public String cachedConfig;
    public String cachedConfigSource;
    private GeoActivationConfig geoActivationConfig;

    public interface LoadListener {
        void onLoaded();

        void onLoadFailed();
    }

    private SdkSettings() {
    }

    public static SdkSettings getInstance() {
        return instance;
    }

    /**
     * Synchronized with apply, so a reader waits for a running apply to finish.
     */
    public synchronized GeoActivationConfig getGeoActivationConfig() {
        return geoActivationConfig;
    }

    /**
     * Passes the five impression request settings as they stand now; since they are ints, later
     * changes to the fields do not reach the returned options.
     */
    public AppSetup.Options getSetupOptions() {
        return new AppSetup.Options(impressionRequestsTimeout, uniqueHostImpressionRequestInterval, impressionRequestsMaxInterval,
                impressionRequestsQueueByteSize, impressionRequestsMaxAgeHours);
    }

    /**
     * Applies the settings file stored by the last successful load over the stored defaults.
     */
    public void applyOverrides() {
        // Nothing happens when no file was ever stored. The source read next to the file may be
        // null, and it is then stored and logged as null.
        String stored = preferences.getString(CACHED_CONFIG_KEY, null);
        if (stored != null) {
            apply(stored, preferences.getString(CACHED_CONFIG_SOURCE_KEY, null));
        }
    }

    /**
     * Reads a settings file (an sdk-config element whose children are named by the preference
     * keys) and takes over each value it holds; returns false when the text is no settings file.
     */
    synchronized boolean apply(String xml, String source) {
        Element root;
        try {
            // A file that does not parse leaves every field and stored value as it was, and the
            // method returns false.
            root = XmlUtils.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Invalid settings file from " + source + ": " + e.getMessage());
            return false;
        }
        // Searches the whole document, so an sdk-config element nested anywhere counts, but only
        // the first one found is read.
        NodeList configs = root.getOwnerDocument().getElementsByTagName("sdk-config");
        if (configs.getLength() == 0) {
            return false;
        }
        // All writes from this file go into one editor and are saved together after the loop, so
        // the single values and the cached text are stored in one batch.
        SharedPreferences.Editor editor = preferences.edit();
        NodeList values = configs.item(0).getChildNodes();
        for (int i = 0; i < values.getLength(); i++) {
            Node node = values.item(i);
            // Only element children are settings; the text, whitespace and comment nodes between
            // them are skipped.
            if (node instanceof Element) {
                String key = ((Element) node).getTagName();
                String value = XmlUtils.getElementText((Element) node);
                // A number that does not parse is logged and skipped, which leaves that field and
                // its stored value unchanged, while later children are still applied. Boolean
                // values never throw: anything other than true, in any letter case, reads as
                // false.
                try {
                    set(key, value.trim(), editor);
                } catch (NumberFormatException e) {
                    Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Invalid value for " + key + ": " + value);
                }
            }
        }
        // The raw text is stored even when some values were skipped or unknown, so the next start
        // replays the same file.
        editor.putString(CACHED_CONFIG_KEY, xml).putString(CACHED_CONFIG_SOURCE_KEY, source).apply();
        cachedConfig = xml;
        cachedConfigSource = source;
        // Geo activation is read from the whole list of sdk-config elements, not only from the
        // first one.
        geoActivationConfig = GeoActivationConfig.parse(configs);
        return true;
    }

    /**
     * Each case assigns the field inside the put call, so a value that fails to parse changes
     * neither the field nor the editor. For example, sdk-sonar-polling-interval with the value
     * 5000 sets sonarPollingInterval to 5000 and stores a long under that same key. Keys not
     * listed here are ignored, though the file that holds them is still cached.
     */
    private void set(String key, String value, SharedPreferences.Editor editor) {
        switch (key) {
            case "sdk-interactive-ads-enabled": editor.putBoolean(key, interactiveAdsEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-interactive-ads-grservice-enabled-for-native-shake": editor.putBoolean(key, grServiceForNativeShakeEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-geolocation-enabled": editor.putBoolean(key, geolocationEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-metrics-enabled": editor.putBoolean(key, metricsEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-metrics-url": editor.putString(key, metricsUrl = value); break;
            case "sdk-fallback-refresh-interval": editor.putInt(key, fallbackRefreshInterval = Integer.parseInt(value)); break;
            case "sdk-timeout-companion-request": editor.putInt(key, companionRequestTimeout = Integer.parseInt(value)); break;
            case "sdk-impression-requests-timeout": editor.putInt(key, impressionRequestsTimeout = Integer.parseInt(value)); break;
            case "sdk-unique-host-impression-request-interval-ms": editor.putInt(key, uniqueHostImpressionRequestInterval = Integer.parseInt(value)); break;
            case "sdk-impression-requests-max-interval-ms": editor.putInt(key, impressionRequestsMaxInterval = Integer.parseInt(value)); break;
            case "sdk-impression-requests-queue-byte-size": editor.putInt(key, impressionRequestsQueueByteSize = Integer.parseInt(value)); break;
            case "sdk-impression-requests-max-age-hours": editor.putInt(key, impressionRequestsMaxAgeHours = Integer.parseInt(value)); break;
            case "sdk-sonar-enabled": editor.putBoolean(key, sonarEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-sonar-base-url": editor.putString(key, sonarBaseUrl = value); break;
            case "sdk-sonar-profile-enabled": editor.putBoolean(key, sonarProfileEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-sonar-dynamic-upload-interval": editor.putLong(key, sonarDynamicUploadInterval = Long.parseLong(value)); break;
            case "sdk-sonar-polling-interval": editor.putLong(key, sonarPollingInterval = Long.parseLong(value)); break;
            case "sdk-sonar-polling-ad-break-interval": editor.putLong(key, sonarPollingAdBreakInterval = Long.parseLong(value)); break;
            case "sdk-sonar-dynamic-collect-time": editor.putLong(key, sonarDynamicCollectTime = Long.parseLong(value)); break;
            case "sdk-sonar-dynamic-check-interval": editor.putLong(key, sonarDynamicCheckInterval = Long.parseLong(value)); break;
            case "sdk-sonar-self-declared-enabled": editor.putBoolean(key, sonarSelfDeclaredEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-sonar-tracking-enabled": editor.putBoolean(key, sonarTrackingEnabled = Boolean.parseBoolean(value)); break;
            // The two data format keys store the trimmed text rather than the parsed value, so the
            // stored form is whatever the file wrote.
            case "sdk-sonar-global-data-format": editor.putString(key, value); sonarGlobalDataFormat = DataFormat.fromString(value); break;
            case "sdk-sonar-dynamic-data-format": editor.putString(key, value); sonarDynamicDataFormat = DataFormat.fromString(value); break;
            case "sdk-sonar-applist-collection": editor.putBoolean(key, sonarAppListCollection = Boolean.parseBoolean(value)); break;
            case "sdk-sonar-tracking-interval": editor.putLong(key, sonarTrackingInterval = Long.parseLong(value)); break;
            case "sdk-max-wrapper-redirects": editor.putInt(key, maxWrapperRedirects = Integer.parseInt(value)); break;
            case "sdk-gps-decimal-numbers": editor.putInt(key, gpsDecimalNumbers = Integer.parseInt(value)); break;
            case "sdk-enable-dfp-support": editor.putBoolean(key, dfpSupportEnabled = Boolean.parseBoolean(value)); break;
            case "sdk-gps-update-interval": editor.putLong(key, gpsUpdateInterval = Long.parseLong(value)); break;
            default: break;
        }
    }
}
