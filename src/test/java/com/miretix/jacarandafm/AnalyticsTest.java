package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.TrackerHits;

/** J19: the events the app records reach the analytics stand-ins and the audience tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    private Launcher launcher;

    @After
    public void endService()
    {
        launcher.service.destroy();
    }

    @Test
    public void requestsAndScreensAreRecorded() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        // Cleared after launch, so the first hit polled below is the news screen's and not one
        // sent during start-up.
        TrackerHits.hits.clear();

        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(1).select();
        // The hit arrives from another thread, so the wait is in real time.
        launcher.waitFor(() -> !TrackerHits.hits.isEmpty(), 10_000);

        // the news screen's hit: the publisher built from the station's host, base key and screen; the visitor from
        // the device's id
        Map<String, String> hit = TrackerHits.hits.poll();
        assertEquals("http://appsdk.android.www.radio-station.example.a-YOUR_EM_BASE_KEY/content=NewsFeedFragment", hit.get("pub"));
        // Starts with the ANDROID_ID that Launcher sets.
        assertEquals("5e1f0a2b3c4d5e6f-xxxxxxxxxxxxxxx", hit.get("vid"));
        assertEquals("Jacaranda FM", hit.get("app"));
        assertTrue(ShadowLog.getLogsForTag("Localytics").stream()
                .anyMatch(log -> log.msg.startsWith("tagEvent HTTP Request")));
    }
}
