package em.app.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;
import stubs.server.TrackerHits;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmTrackerTest {

	@Test
	public void hitReachesTrackingHost() throws Exception {
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");

		// as NarratiiveUtils.logEvent calls it
		EmTracker.getInstance(context, "www.radio-station.example", "Jacaranda FM", "NewsFeedFragment",
				"YOUR_EM_BASE_KEY", false).getTracker();

		Map<String, String> hit = TrackerHits.hits.poll(20, TimeUnit.SECONDS);
		assertEquals("http://appsdk.android.www.radio-station.example.a-YOUR_EM_BASE_KEY/content=NewsFeedFragment",
				hit.get("pub"));
		assertEquals("a1b2-xxxxxxxxxxxxxxx", hit.get("vid"));
		assertEquals("Jacaranda FM", hit.get("app"));
	}
}
