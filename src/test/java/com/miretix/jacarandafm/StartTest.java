/*
 * Launches past the wizard and checks the first screen: four tabs with the first one selected, a
 * shown play button, and two bound service connections. It also saves a screenshot to
 * target/start.png. NATIVE graphics mode lets the screenshot draw real pixels.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J1: the app opens on MainActivity with MainFragment's tabs and the play screen, bound to the stream service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    private Launcher launcher;

    @After
    public void endService()
    {
        launcher.service.destroy();
    }

    @Test
    public void appStartsOnTheTabsAndPlayScreenWithTheServiceBound() throws Exception
    {
        PreferenceUtils.setWizardCompleted(org.robolectric.RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        MainActivity main = launcher.main.get();

        TabLayout tabs = main.findViewById(R.id.mainTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        View playButton = main.findViewById(R.id.imagePlayPlayPauseBuffering);
        assertNotNull(playButton);
        assertTrue(playButton.isShown());
        // The count is exact, so one more or one fewer bound connection after launch fails the
        // test.
        assertEquals(2, shadowOf(launcher.application).getBoundServiceConnections().size());
        launcher.screenshot(new File("target/start.png"));
    }
}
