package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AdServer;
import stubs.server.AppConfig;
import stubs.server.StandInServer;

/** J18: the app's ad requests (SDK settings, companion zones, pre-roll, the news list's ads) reach their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private Launcher launcher;

    @After
    public void stopServiceAndRestoreTheStandIns()
    {
        launcher.service.destroy();
        StandInServer.routeAll();
    }

    @Test
    public void eachAdRequestAnswersNoAdAndTheAppPlaysAndListsOn() throws Exception
    {
        // the stream's stand-ins note each URL asked for, and whether the pre-roll was asked for before it
        List<String> streams = new CopyOnWriteArrayList<>();
        // route() returns the handler that noting passes each exchange on to, so the handler is
        // known only after noting is made. Both hosts pass to the one returned for the first host.
        AtomicReference<HttpHandler> stream = new AtomicReference<>();
        HttpHandler noting = exchange -> {
            // An entry looks like "1 /live?...". A count above 0 means the pre-roll was logged
            // before the stream was asked for.
            streams.add(ShadowLog.getLogsForTag("TritonAds").size() + " " + exchange.getRequestURI());
            stream.get().handle(exchange);
        };
        stream.set(StandInServer.route("live.radio.example", "/", noting));
        StandInServer.route("live.stream-host.example", "/", noting);
        // AdServer.requests can hold zones from earlier tests in the run, so only those after this
        // count are checked.
        int earlierZones = zones().size();
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The consent dialog may not be shown; it is accepted only when it is.
        if (consent != null && consent.isShowing())
        {
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Two new zone requests: the companion's zone and then its fallback.
        launcher.waitFor(() -> launcher.service.get().isPlaying() && zones().size() >= earlierZones + 2, 20_000);

        // StreamApplication initialised the SDK (once in a run) with its client id; the play screen's companion view
        // asked for its zone, then its fallback zone, and shows nothing; the pre-roll had no ad and the decorated
        // stream plays
        assertTrue(AdServer.requests.toString(), AdServer.requests.contains("/settings/YOUR_OBLENO_CLIENT_ID.xml"));
        // Order matters: zone 21, then fallback 23.
        assertEquals("[21, 23]", zones().subList(earlierZones, zones().size()).toString());
        assertEquals(0, ((ViewGroup) launcher.main.get().findViewById(R.id.oblenoCompanionView)).getChildCount());
        assertTrue(launcher.service.get().isPlaying());
        // Only the first stream request is checked. It needs a TritonAds log before it and the
        // player id as a query parameter of its own.
        assertTrue(streams.toString(), streams.get(0).matches("[1-9].*[?&]aw_0_1st\\.playerid=" + StreamApplication.MEDIA_MARK_PLAYER_ID + "(&.*)?"));

        // the news list asks the list-ad client with the config's ad unit id, has no fill, and lists the stories
        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(1).select();
        RecyclerView news = launcher.main.get().findViewById(R.id.rvNewsPages);
        String newsAdRequest = "no fill for ad unit " + AppConfig.values.get("adUnitId") + " in NewsFeedAdapter";
        // waitFor returns quietly on timeout, so the assertion below gives the failure.
        launcher.waitFor(() -> ShadowLog.getLogsForTag("MoPub").stream().anyMatch(log -> log.msg.equals(newsAdRequest)), 20_000);
        assertTrue(ShadowLog.getLogsForTag("MoPub").stream().anyMatch(log -> log.msg.equals(newsAdRequest)));
        // 20 items: the stories with no ad inserted, since there was no fill.
        assertEquals(20, news.getAdapter().getItemCount());
    }

    private static List<String> zones()
    {
        List<String> zones = new ArrayList<>();
        for (String request : AdServer.requests)
        {
            if (request.startsWith("/www/delivery/"))
            {
                // Keeps only the zoneid digits, e.g. "/www/delivery/x?aw_0_1st.zoneid=21&y" gives
                // "21". A request without a zoneid stays whole.
                zones.add(request.replaceAll(".*aw_0_1st\\.zoneid=(\\d+).*", "$1"));
            }
        }
        return zones;
    }
}
