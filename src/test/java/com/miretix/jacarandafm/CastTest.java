/*
 * Drives MainActivity through Launcher in Robolectric, adds a second display with
 * ShadowDisplayManager, picks it in the media-route dialog and checks that the CastPresentation on
 * it follows the play screen's song, the news grid and a chosen story. The helpers share the
 * launcher field: launch readies the app, startCasting opens the chooser and clicks its first
 * item, showTab switches tabs and lets the looper run, and text reads a TextView from a dialog or
 * a view. Teardown ends the cast session before the player service is destroyed.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import stubs.server.OnAir;
import stubs.server.PusherServer;

/**
 * J17: the Cast device's stand-in is a second display the host adds; choosing it from the media-route button
 * starts the remote-display service, which shows the play screen's song and the TV news there.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest
{
    private Launcher launcher;

    @After
    public void endCasting() throws Exception
    {
        // Passing true asks to stop casting as the session ends; the short run lets the looper
        // deliver that before the player service is destroyed.
        CastContext.getSharedInstance(launcher.application).getSessionManager().endCurrentSession(true);
        launcher.run(100);
        launcher.service.destroy();
    }

    @Test
    public void castingShowsTheSongAndTheTvNewsOnTheSecondDisplay() throws Exception
    {
        launch();
        // The qualifier string sets the new display's size; its returned id is checked against the
        // presentation's display.
        int display = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        Dialog screen = startCasting();
        assertEquals(display, ((CastPresentation) screen).getDisplay().getDisplayId());
        assertEquals("The Stand-ins - Local Loop", text(screen, R.id.current_artist_text_view));

        // a new song reaches the play screen and the cast screen together
        PusherServer.trigger("JACARANDAFM", "io.miretix.audiostream.metadataupdate", "{\"artist\":\"Cast Artist\",\"title\":\"Cast Song\"}");
        // waitFor returns quietly on timeout, so the asserts that follow are what fail the test.
        launcher.waitFor(() -> "Cast Artist - Cast Song".equals(text(screen, R.id.current_artist_text_view)), 10_000);
        assertEquals("Cast Song", text(launcher.main.get().getWindow().getDecorView(), R.id.textPlaySongTitle));
        assertEquals("Cast Artist - Cast Song", text(screen, R.id.current_artist_text_view));

        showTab(1);
        ViewGroup grid = screen.findViewById(R.id.browse_grid_view);
        launcher.waitFor(() -> grid.getChildCount() > 0, 10_000);
        // Index 0 holds story 45 here; the other test clicks index 2 and expects story 43.
        assertEquals(20, grid.getChildCount());
        assertEquals("News story 45", text(grid.getChildAt(0), R.id.grid_text_view));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.news_holder).getVisibility());
    }

    @Test
    public void theNewsTabHoldsTheTvNewsOnlyWhileAPresentationRunsAndAPickedStoryIsReadOnTheCastScreen() throws Exception
    {
        launch();
        View tvHolder = launcher.main.get().findViewById(R.id.tv_holder);
        showTab(1);
        assertEquals(View.GONE, tvHolder.getVisibility());

        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        Dialog screen = startCasting();
        // The holder's visibility is checked only after leaving and reselecting the news tab, both
        // here and after casting ends.
        showTab(0);
        showTab(1);
        assertEquals(View.VISIBLE, tvHolder.getVisibility());
        ViewGroup grid = tvHolder.findViewById(R.id.browse_grid_view);
        launcher.waitFor(() -> grid.getChildCount() > 2, 10_000);
        // Clicking the third card reads its story onto the cast screen's detail views.
        grid.getChildAt(2).performClick();
        launcher.run(500);
        assertEquals("News story 43", text(screen, R.id.news_title));
        assertEquals("The full text of news story 43.", text(screen, R.id.news_body1).trim());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.news_details_layout).getVisibility());

        // casting ends from the media-route button: the cast screen goes and the news tab shows its own list again
        tapMediaRouteButton().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.run(100);
        assertFalse(screen.isShowing());
        // No remote-display service instance remains once casting has ended.
        assertNull(CastRemoteDisplayLocalService.getInstance());
        showTab(0);
        showTab(1);
        assertEquals(View.GONE, tvHolder.getVisibility());
        assertTrue(launcher.main.get().findViewById(R.id.rvNewsPages).isShown());
    }

    /**
     * Thanks to &&, the waitFor condition calls trigger only once the title shows, and it sends a
     * new unknown event on each check until trigger reports a count above zero.
     */
    private void launch() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        // Set before launch so the first song the app loads is this one.
        OnAir.play("The Stand-ins", "Local Loop");
        launcher = Launcher.launch();
        // the song is on the play screen, and the app has subscribed to the station's channel once an event on it
        // reaches the app
        launcher.waitFor(() -> "Local Loop".equals(text(launcher.main.get().getWindow().getDecorView(), R.id.textPlaySongTitle))
                && PusherServer.trigger("JACARANDAFM", "io.miretix.audiostream.unknown", "{}") > 0, 10_000);
    }

    /**
     * Returns the newest dialog: the route chooser when not casting, and while casting one whose
     * positive button ends it.
     */
    private AlertDialog tapMediaRouteButton() throws Exception
    {
        launcher.main.get().findViewById(R.id.media_route_menu_item).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Dialog startCasting() throws Exception
    {
        // The first item is taken to be the added display; half a second of looper time lets the
        // session start and the presentation show.
        shadowOf(tapMediaRouteButton()).clickOnItem(0);
        launcher.run(500);
        Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen instanceof CastPresentation && screen.isShowing());
        return screen;
    }

    private void showTab(int position) throws Exception
    {
        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(position).select();
        launcher.run(300);
    }

    private static String text(Object in, int id)
    {
        // Dialog and View share no type declaring findViewById, so the branch casts; anything that
        // is not a Dialog is cast to View.
        TextView view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
