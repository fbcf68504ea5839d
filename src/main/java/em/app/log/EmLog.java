package em.app.log;

import android.util.Log;

/**
 * The EmLog class writes the tracker's messages to the Android log.
 *
 */
public class EmLog {

	/**
	 * Every tracker message shares this tag, so one log filter shows them all.
	 */
	private static final String TAG = "EmTracker";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
