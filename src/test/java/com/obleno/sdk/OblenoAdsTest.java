package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.companionView.OblenoCompanionListener;
import com.obleno.sdk.companionView.OblenoCompanionView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AdServer;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OblenoAdsTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void initSdk() throws Exception {
        StandInServer.start();
        OblenoSDK.init(RuntimeEnvironment.getApplication(), "YOUR_OBLENO_CLIENT_ID", "test-player",
                OblenoSDKServer.createHTTPServer("mediamark.deliveryengine.obleno.com"), new OblenoSDKConfig());
    }

    private void idleUntil(int size) throws InterruptedException {
        for (int i = 0; i < 200 && heard.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void adwDataInStreamMetadataRunsAnAdBreakForItsDuration() throws Exception {
        OblenoAdEvent.AdEventListener listener = event -> heard.add(event.getType() + " " + event.getAdData().getAdID());
        OblenoSDK.setAdEventListener(listener);

        List<MetadataItem> items = OblenoSDK.onMetadata(Collections.singletonList(new MetadataItem("StreamTitle", "Song adwData=adId=7&duration=2")));
        assertEquals("Song ", items.get(0).value);
        idleUntil(1);
        assertEquals("[AD_BREAK_STARTED 7]", heard.toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals(1, heard.size());
        idleUntil(2);
        assertEquals("AD_BREAK_ENDED 7", heard.get(1));
    }

    @Test
    public void companionViewFallsBackToTheFallbackZoneAndHearsThereIsNoAd() throws Exception {
        CompanionViewRequestParameters parameters = new CompanionViewRequestParameters();
        parameters.zoneId = "21";
        parameters.fallbackZoneId = "23";
        OblenoSDK.setCompanionViewRequestParameters(parameters);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OblenoCompanionView view = new OblenoCompanionView(activity);
        view.setCompanionListener(new OblenoCompanionListener() {
            @Override
            public void onCompanionViewWillLoadAd(OblenoCompanionView companionView) {
                heard.add("will load");
            }

            @Override
            public void onCompanionViewDidDisplayAd(OblenoCompanionView companionView) {
                heard.add("displayed");
            }

            @Override
            public void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String errorDescription, String errorDetail) {
                heard.add("failed: " + errorDescription);
            }

            @Override
            public void onCompanionViewOutOfContext(OblenoCompanionView companionView) {
                heard.add("out of context");
            }
        });
        activity.setContentView(view);
        AdServer.requests.clear();

        OblenoSDK.onPlay("https://live.radio.example/ecrlow.aac");
        idleUntil(1);
        OblenoSDK.onStop();

        assertEquals("[failed: No companion ad]", heard.toString());
        List<String> zones = new ArrayList<>();
        for (String request : AdServer.requests) {
            if (request.startsWith("/www/delivery/")) {
                zones.add(request.replaceAll(".*aw_0_1st\\.zoneid=(\\d+).*", "$1"));
            }
        }
        assertEquals("[21, 23]", zones.toString());
    }
}
