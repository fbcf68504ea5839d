/*
 * Checks the first-run path through the intro wizard with the Launcher helper. The test launches
 * the app, takes the wizard that MainActivity opened, clicks from the splash page to page 1 and
 * then jumps to the last page. It picks "just tune in" there and hands the wizard's result back to
 * MainActivity. It then checks that a PLAY service intent went out, that playback started, and
 * that no login type was stored.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.wizard.IntroWizardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: on the first run the wizard shows its pages and choices; then the radio starts on the play screen. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest
{
    private Launcher launcher;

    @After
    public void endService()
    {
        // Needs launcher to have been assigned in the test.
        launcher.service.destroy();
    }

    /** Opens the wizard that the first start asks for and swipes from its splash page to the choices on its last. */
    static IntroWizardActivity openChoices(Launcher launcher) throws Exception
    {
        IntroWizardActivity wizard = Launcher.open(launcher.main.get(), IntroWizardActivity.class);
        ViewPager pager = wizard.findViewById(R.id.pager);
        // The splash page is child 0, and clicking its text must move the pager to index 1, as the
        // next line checks.
        pager.getChildAt(0).findViewById(R.id.txtWizardSwipeToLearnMore).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The last index is count - 1; with four pages, for example, that is 3, where the choice
        // buttons are.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        launcher.run(300);
        return wizard;
    }

    @Test
    public void justTuneInLeadsToThePlayScreenWithTheRadioStarted() throws Exception
    {
        launcher = Launcher.launch();
        MainActivity main = launcher.main.get();
        IntroWizardActivity wizard = openChoices(launcher);

        // Clicking must both finish the wizard and mark it completed, so the next start skips it.
        wizard.findViewById(R.id.btnWizardJustTuneIn).performClick();
        assertTrue(wizard.isFinishing());
        assertTrue(PreferenceUtils.isWizardCompleted(launcher.application));
        // MainActivity only gets the wizard's result through this hand-back, and the service
        // intent is checked after it.
        Launcher.handBack(main, wizard);
        assertTrue(shadowOf(launcher.application).getAllStartedServices().stream()
                .anyMatch(intent -> "com.renravio.action.PLAY".equals(intent.getAction())));
        // Gives the service 2000 ms to start playing before the checks.
        launcher.run(2000);

        assertTrue(launcher.service.get().isPlaying());
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.imagePlayPlayPauseBuffering).isShown());
        assertEquals(LoginActivity.LoginType.NONE, PreferenceUtils.getLoginType(launcher.application));
    }
}
