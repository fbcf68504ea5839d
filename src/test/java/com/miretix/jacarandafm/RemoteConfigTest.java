/*
 * Checks that a remote config fetch that fails at launch is fetched again once the network comes
 * back, and that the fetched ad unit then reaches the news list's ad request. The test makes the
 * config path answer 503 and launches past the wizard. It then restores every route and reports a
 * connected Wi-Fi network, both through the connectivity shadow and through a CONNECTIVITY_ACTION
 * broadcast. The teardown destroys the service, puts back the served ad unit captured at
 * construction and reroutes the server, so later tests see the default config.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.util.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.AppConfig;
import stubs.server.StandInServer;

/** J3: the config is fetched when the service starts, retried when the network returns, and its values are used. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest
{
    /**
     * Read when the test instance is built, before the test overwrites it, so the teardown can put
     * the served value back.
     */
    private final Object servedAdUnitId = AppConfig.values.get("adUnitId");
    private Launcher launcher;

    @After
    public void restoreTheStandIns()
    {
        launcher.service.destroy();
        AppConfig.values.put("adUnitId", servedAdUnitId);
        StandInServer.routeAll();
    }

    @Test
    public void aConfigThatFailedAtStartIsFetchedWhenTheNetworkReturnsAndItsAdUnitIsAskedFor() throws Exception
    {
        // The expected log message below spells this value out exactly, so the ad unit must arrive
        // unchanged.
        AppConfig.values.put("adUnitId", "ad-unit-%-from-config"); // a '%' in the config is no format
        StandInServer.route("mobile-api.radio-station.example", "/app/v1/app_config/", exchange ->
        {
            // A length of -1 sends the 503 with no body, so the fetch at startup fails and
            // isConfigRetrieved stays false.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // With the wizard marked done, the launch goes straight to the main screen.
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        assertFalse(StreamApplication.getConfig().isConfigRetrieved());

        // the network returns (as Android tells it) with the config service answering again
        StandInServer.routeAll();
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The active network is set as well as broadcast, so any code that asks
        // ConnectivityManager after the broadcast also sees a connected Wi-Fi network.
        shadowOf((ConnectivityManager) launcher.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        launcher.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        launcher.waitFor(() -> StreamApplication.getConfig().isConfigRetrieved(), 10_000);
        assertTrue(StreamApplication.getConfig().isConfigRetrieved());

        // the news list asks for its ads with the config's ad unit
        ((TabLayout) launcher.main.get().findViewById(R.id.mainTabs)).getTabAt(1).select();
        // A no-fill log that names the unit shows which unit was asked for, even though no ad is
        // served.
        String adRequest = "no fill for ad unit ad-unit-%-from-config in NewsFeedAdapter";
        // Waits up to 10_000 ms for the log line; the assertion after it confirms the line is
        // there.
        launcher.waitFor(() -> ShadowLog.getLogsForTag("MoPub").stream().anyMatch(log -> log.msg.equals(adRequest)), 10_000);
        assertTrue(ShadowLog.getLogsForTag("MoPub").stream().anyMatch(log -> log.msg.equals(adRequest)));
    }
}
