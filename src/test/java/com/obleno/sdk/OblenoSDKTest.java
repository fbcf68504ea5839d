package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.obleno.sdk.player.OblenoMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AdServer;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OblenoSDKTest {
    private static final String STREAM = "https://live.radio.example/ecrlow.aac";

    @Before
    public void initSdk() throws Exception {
        StandInServer.start();
        OblenoSDK.init(RuntimeEnvironment.getApplication(), "YOUR_OBLENO_CLIENT_ID", "test-player",
                OblenoSDKServer.createHTTPServer("mediamark.deliveryengine.obleno.com"), new OblenoSDKConfig());
    }

    @Test
    public void sdkPlayerPlaysTheLiveStreamUntilStopped() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        OblenoMediaPlayer player = OblenoSDK.newOblenoMediaPlayer();
        player.addListener(new RecordingListener(events));
        OblenoPlaybackSessionConfiguration configuration = new OblenoPlaybackSessionConfiguration();
        configuration.listener = new MetadataConnectionListener() {
            @Override
            public void onMetadata(List<MetadataItem> list) {
            }

            @Override
            public void onReceivedDetailsInfo(Map<String, String> map) {
            }
        };

        player.playAISURL(STREAM, configuration);
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("started " + STREAM + "?"));

        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stopped", events.get(events.size() - 1));
        assertFalse(player.isPlaying());
        // init named the settings file after the client id and fetched it from the ad server.
        assertTrue(AdServer.requests.toString(), AdServer.requests.contains("/settings/YOUR_OBLENO_CLIENT_ID.xml"));
    }

    @Test
    public void decorateUrlAddsTheSdkParameters() {
        Uri url = Uri.parse(OblenoSDK.decorateURL(STREAM + "?bitrate=64"));

        assertEquals("64", url.getQueryParameter("bitrate"));
        assertEquals("6.11.7", url.getQueryParameter("aw_0_1st.version"));
        assertEquals("test-player", url.getQueryParameter("aw_0_1st.playerid"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), url.getQueryParameter("aw_0_req.bundleId"));
        // No location permission and no sonar profile.
        assertEquals("LOC_NOE-SON_NOI", url.getQueryParameter("aw_0_1st.suppstatus"));
        assertEquals("1", url.getQueryParameter("sdkiad"));
        assertTrue(Long.parseLong(url.getQueryParameter("aw_0_1st.ts")) > 0);
    }

    private static final class RecordingListener implements OblenoMediaPlayer.PlaybackListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void onStarted(String url) {
            events.add("started " + url);
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }

        @Override
        public void onPlayerError(Exception exception) {
            events.add("error " + exception);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, OblenoMediaPlayer.PlayerState playerState) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onMetadata(List<MetadataItem> list) {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onEnded() {
        }
    }
}
