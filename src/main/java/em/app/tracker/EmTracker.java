package em.app.tracker;

import android.content.Context;

import em.app.log.EmLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The EmTracker class sends one tracking hit for an event of the application
 * to the tracking host, with the application and device data that
 * {@link TrackerUtil} collects.
 *
 */
public class EmTracker {

	private final String host;

	private final String appName;

	private final String event;

	private final String key;

	private final boolean debug;

	private EmTracker(String host, String appName, String event, String key,
			boolean debug) {
		this.host = host;
		this.appName = appName;
		this.event = event;
		this.key = key;
		this.debug = debug;
	}

	/**
	 * Returns a tracker for one event.
	 *
	 * @param host
	 *            the tracking host, also the base of the publication URL
	 * @param appName
	 *            the application name sent with the hit
	 * @param event
	 *            the event, the content of the publication URL
	 * @param key
	 *            the publication id
	 * @param debug
	 *            logs each hit when true
	 */
	public static EmTracker getInstance(Context context, String host,
			String appName, String event, String key, boolean debug) {
		// Runs on every getInstance call and is given the application context, not the caller's.
		TrackerUtil.initializeUtil(context.getApplicationContext());
		return new EmTracker(host, appName, event, key, debug);
	}

	/**
	 * Builds the hit and sends it to the tracking host in the background.
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public void sendHit() throws UnsupportedEncodingException {
		// Only appName and the version are URL-encoded here, with spaces as '+'. The other parts
		// are appended as TrackerUtil returns them.
		final String hit = "https://" + host + "/em/hit?pub="
				+ TrackerUtil.getPublicationURL(host, key, event)
				+ "&vid=" + TrackerUtil.getVisitorId()
				+ "&app=" + URLEncoder.encode(appName, "UTF-8")
				+ "&id=" + TrackerUtil.getAppId()
				+ "&ver=" + URLEncoder.encode(String.valueOf(TrackerUtil.getAppVersion()), "UTF-8")
				+ "&inst=" + TrackerUtil.getAppInstallerId()
				+ "&dev=" + TrackerUtil.getDeviceInfo()
				+ "&ua=" + TrackerUtil.getUserAgent(null)
				+ "&tz=" + TrackerUtil.getTimeZone()
				+ "&ori=" + TrackerUtil.getOrientation()
				+ "&size=" + TrackerUtil.getsize();
		if (debug) {
			// The logged URL is the full hit, visitor id included.
			EmLog.debug("Tracking hit: " + hit);
		}
		// A thread of its own for each hit: Android refuses network calls on the main thread. A
		// hit is sent once and never retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(hit);
			}
		}).start();
	}

	private static void send(String hit) {
		try {
			// Reading the response code sends the request. The body is never read, and codes below
			// 400 count as sent.
			HttpURLConnection connection = (HttpURLConnection) new URL(hit).openConnection();
			int code = connection.getResponseCode();
			connection.disconnect();
			if (code >= 400) {
				EmLog.error("Tracking hit failed: HTTP " + code);
			}
		} catch (IOException e) {
			EmLog.error("Tracking hit failed: " + e);
		}
	}
}
