package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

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
    @Test
    public void requestsAndScreensAreRecorded() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        Launcher launcher = Launcher.launch();
        TrackerHits.hits.clear();

        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(1).select();
        launcher.run(1000);

        Map<String, String> hit = TrackerHits.hits.poll(10, TimeUnit.SECONDS);
        assertTrue(hit.get("pub"), hit.get("pub").contains("NewsFeedFragment"));
        assertEquals("Jacaranda FM", hit.get("app"));
        assertTrue(ShadowLog.getLogsForTag("Localytics").stream()
                .anyMatch(log -> log.msg.startsWith("tagEvent HTTP Request")));
    }
}
