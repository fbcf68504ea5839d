package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.services.PresentationService;
import com.miretix.jacarandafm.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** J17: with a second display added (the Cast device's stand-in), the cast screen shows the song and the TV news. */
@RunWith(RobolectricTestRunner.class)
public class CastTest
{
    @Test
    public void castingShowsTheSongAndTheTvNewsOnTheSecondDisplay() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        Launcher launcher = Launcher.launch();
        int display = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        Robolectric.buildService(PresentationService.class).create();
        launcher.run(500);

        Dialog cast = ShadowDialog.getLatestDialog();
        assertTrue(cast instanceof CastPresentation);
        assertEquals(display, ((CastPresentation) cast).getDisplay().getDisplayId());
        assertEquals("The Stand-ins - Local Loop", text(cast, R.id.current_artist_text_view));

        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(1).select();
        launcher.run(2000);
        ViewGroup grid = cast.findViewById(R.id.browse_grid_view);
        assertEquals(20, grid.getChildCount());
        assertEquals("News story 45", text(grid.getChildAt(0), R.id.grid_text_view));

        // a story picked on the phone is read on the cast screen
        ViewGroup phoneGrid = launcher.main.get().findViewById(R.id.tv_holder).findViewById(R.id.browse_grid_view);
        phoneGrid.getChildAt(2).performClick();
        launcher.run(500);
        assertEquals("News story 43", text(cast, R.id.news_title));
        assertEquals("The full text of news story 43.", text(cast, R.id.news_body1).trim());
        assertEquals(View.VISIBLE, cast.findViewById(R.id.news_details_layout).getVisibility());
    }

    private static String text(Object in, int id)
    {
        TextView view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
