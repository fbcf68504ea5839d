package em.app.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import em.app.log.EmLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * The TrackerUtil class collects application and device data used for
 * tracking.
 *
 */
public class TrackerUtil {

	protected static Context context;

	private static TrackerUtil sInstance;

	private static String mAppId;

	private static String mAppInstallerId;

	private static String mAppName;

	private static String mAppVersion;

	private static Object sInstanceLock = new Object();

	/**
	 * Creates a new <code>TrackerUtil</code> instance.
	 *
	 * @see TrackerUtil#TrackerUtil(Context)
	 */
	private TrackerUtil() {

	}

	/**
	 * Creates a new <code>TrackerUtil</code> instance.
	 *
	 */
	private TrackerUtil(Context context) {
		// Every static getter reads this field, so initializeUtil must run before any of them;
		// until then context is null and the calls throw NullPointerException.
		TrackerUtil.context = context;
		PackageManager packageManager = context.getPackageManager();

		setAppId(context.getPackageName());
		setAppInstallerId(packageManager.getInstallerPackageName(getAppId()));

		String appId = getAppId();
		// initialize with default values
		String appName = appId;
		// If the package lookup fails, the version stays null and the name falls back to the
		// package name.
		String appVersion = null;

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);

			// The label is read from the package's own application info, so name and version come
			// from the same lookup.
			if (packageInfo != null) {
				appName = packageManager.getApplicationLabel(
						packageInfo.applicationInfo).toString();
				appVersion = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			EmLog.error("Error retrieving package info: " + "appName set to "
					+ appId);
		}

		setAppName(appName);
		setAppVersion(appVersion);

	}

	/**
	 * returns UTF-8 encoded Android ID as a string.
	 *
	 * @return AndroidId
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getAndroidId() throws UnsupportedEncodingException {
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// URLEncoder.encode throws NullPointerException if the setting returns null.
		return URLEncoder.encode(androidID, "UTF-8");

	}

	/**
	 * returns the current id as a string.
	 *
	 * @return appId
	 */
	public static String getAppId() {
		return mAppId;
	}

	/**
	 * returns the installer ID (i.e., package name of the Google Play store
	 * app. This will be null if the app was side-loaded.
	 *
	 * @return appInstallerId
	 */
	public static String getAppInstallerId() {
		return mAppInstallerId;
	}

	/**
	 * returns the current application name as a string.
	 *
	 * @return appName
	 */
	public static String getAppName() {
		return mAppName;
	}

	/**
	 * returns the current application version as a string.
	 *
	 * @return appVersion
	 */
	public static String getAppVersion() {
		return mAppVersion;
	}

	/**
	 * get the android device information
	 *
	 * @return device info
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getDeviceInfo() throws UnsupportedEncodingException {
		StringBuilder deviceInfo = new StringBuilder();
		deviceInfo.append("[OS_version="
				+ System.getProperty("os.version")); // OS version
		deviceInfo.append(";Release=" + Build.VERSION.RELEASE); // OS version
		deviceInfo.append(";Device=" + Build.DEVICE); // Device
		deviceInfo.append(";Product=" + Build.PRODUCT); // Product
		deviceInfo.append(";Brand=" + Build.BRAND); // Brand
		deviceInfo.append(";Hardware=" + Build.HARDWARE); // Hardware
		deviceInfo.append(";User=" + Build.USER); // User
		deviceInfo.append(";Host=" + Build.HOST); // Host
		deviceInfo.append("]");

		// The brackets, '=' and ';' are percent-encoded, so the result can be placed directly in a
		// query value.
		return URLEncoder.encode(deviceInfo.toString(), "UTF-8");
	}



	/** Return the default {@link Display} of the window manager. */
    public static Display getDisplay() {
	    return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

    }

    /** Return the orientation of the {@link Display} */
    public static String getOrientation() throws UnsupportedEncodingException {
        /*
         * Surface.ROTATION_0 => 0,
         * Surface.ROTATION_90 => 1,
         * Surface.ROTATION_180 => 2,
         * Surface.ROTATION_270 => 3
         */
        int orientation = getDisplay().getRotation();
        // Rotation is 0 to 3, and encoding leaves the digit unchanged.
        return URLEncoder.encode(String.valueOf(orientation), "UTF-8");

    }
	/**
	 * returns the publication URL for the current publication.
	 *
	 * @param defaultUrl
	 *            specifies the default base URL to be used for all
	 *            tracking events
	 * @param publicationId
	 *            specifies the publication for events to be tracked
	 * @param method
	 *            optional content appended to the URL
	 * @return publicationURL
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getPublicationURL(String defaultUrl,
			String publicationId, String method)
					throws UnsupportedEncodingException {
		String publicationURL;

		if (method == null || "".equals(method)) {
			// The whole URL is encoded, so ':' and '/' are escaped too. For example, defaultUrl
			// "x", publicationId "7" and method "m" give
			// "http%3A%2F%2Fappsdk.android.x.a-7%2Fcontent%3Dm". An empty method is treated like
			// null, and no "/content=" part is added.
			publicationURL = "http://appsdk.android." + defaultUrl + ".a-"
					+ publicationId;
		} else {
			publicationURL = "http://appsdk.android." + defaultUrl + ".a-"
					+ publicationId + "/content=" + method;
		}

		return URLEncoder.encode(publicationURL, "UTF-8");
	}

	/**
	 * get the time zone
	 *
	 * @return timeZone
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getTimeZone() throws UnsupportedEncodingException {
		// get the time zone
		String timeZone = Integer.toString(TimeZone.getDefault().getRawOffset());
		// getRawOffset is in milliseconds and ignores daylight saving. For example, UTC+1 gives
		// "3600000" and UTC-5 gives "-18000000", where '-' stays unescaped.
		return URLEncoder.encode(timeZone, "UTF-8");
	}

	/**
	 * get the user agent string, which is derived from the system's
	 * http.agent property
	 *
	 * @param formFactor
	 *            the device type
	 * @return userAgent
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getUserAgent(String formFactor)
			throws UnsupportedEncodingException

			{
		// If http.agent is unset, the null is joined as the text "null" before the suffix is
		// added.
		String userAgentString = System.getProperty("http.agent");
		if (formFactor != null) {
			// The match is case-sensitive. Any non-null value without "Mobile", including "",
			// yields " Tablet" and the screen is never checked.
			if (formFactor.contains("Mobile")) {
				userAgentString = userAgentString + " Mobile";
			} else {
				userAgentString = userAgentString + " Tablet";
			}
		} else {
			// With no form factor given, the screen size configuration decides.
			if (!isTablet()) {
				userAgentString = userAgentString + " Mobile";
			} else {
				userAgentString = userAgentString + " Tablet";
			}
		}

		return URLEncoder.encode(userAgentString, "UTF-8");
			}

	/**
	 * UTF-8 encoded visitor ID is the androidId followed by a fixed suffix.
	 *
	 * @return visitor Id
	 *
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String getVisitorId() throws UnsupportedEncodingException {

		// The Android ID is percent-encoded here and the result is encoded again, so any '%' from
		// the first pass becomes "%25".
		String visitorId = getAndroidId() + "-xxxxxxxxxxxxxxx";

		return URLEncoder.encode(visitorId, "UTF-8");
	}

	/**
	 * This function return the android screen size.
	 * @return Screen size.
	 */
	public static String getsize() {

		Point size = new Point();
		getDisplay().getSize(size);
		// The value is width;height in pixels for the current rotation, such as "1080;1920", and
		// it is not URL-encoded, unlike the other getters.
		String str_size = size.x + ";" + size.y;

		return str_size;
	}

	/**
	 * Initializes the TrackerUtil passing the Android
	 * application context.
	 *
	 */
	public static void initializeUtil(Context context) {

		// The lock makes concurrent first calls build a single instance; the first context passed
		// is kept and later calls change nothing.
		synchronized (sInstanceLock) {
			if (sInstance == null) {
				sInstance = new TrackerUtil(context);
			}
		}
	}

	/**
	 * Check the app is running in tablet or a mobile
	 * @return If true tablet else false this indicate mobile.
	 * @throws UnsupportedEncodingException
	 */
	public static boolean isTablet() throws UnsupportedEncodingException {
		// This uses the context's current configuration, so the result can change if the
		// configuration changes.
		int screenLayoutValue = context.getResources()
				.getConfiguration().screenLayout;
		// The mask keeps only the screen size bits: 1 small, 2 normal, 3 large, 4 xlarge. An
		// undefined size is 0 and counts as mobile.
		screenLayoutValue = screenLayoutValue
				&Configuration.SCREENLAYOUT_SIZE_MASK;
		// large screens and above count as tablets
		return screenLayoutValue >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}


	/**
	 * set the current application id as a string.
	 *
	 * @param id
	 */
	public static void setAppId(String id) {
		mAppId = id;
	}

	/**
	 * set the installer ID (i.e., package name of the Google Play store app.
	 * This will be null if the app was side-loaded.
	 *
	 * @param installerId
	 */
	public static void setAppInstallerId(String installerId) {
		mAppInstallerId = installerId;
	}

	/**
	 * set the current application name as a string.
	 *
	 * @param name
	 */
	public static void setAppName(String name) {
		mAppName = name;
	}

	/**
	 * set the current application version as a string.
	 *
	 * @param version
	 */
	public static void setAppVersion(String version) {
		mAppVersion = version;
	}
}
