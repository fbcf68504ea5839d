/*
 * Tests SDK behaviour directly, one rule per test. A StreamTitle with adwData opens and closes an
 * ad break. The media player reports errors and seeks to its listeners. The ad loader sends the
 * zone alias and runs a played-time milestone. An ad's AdParameters text is kept as written. The
 * tests share the heard list, which callbacks fill, and idleUntil, which advances the main looper
 * until a condition holds.
 */
package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vast.inline.InlineAd;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.request.PodcastVastLoader;
import com.obleno.sdk.csapi.request.ScheduledTask;
import com.obleno.sdk.player.OblenoMediaPlayer;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import stubs.server.AdServer;

/** The SDK's own rules that no app-level case reaches: an ad break announced in the stream's metadata, the
 * player's listeners, the ad loader's requests and timing, and an ad's parameters (the app's SDK). */
@RunWith(RobolectricTestRunner.class)
public class OblenoAdsTest {
    /**
     * A CopyOnWriteArrayList lets callbacks add entries from any thread while the test reads the
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Polls at most 200 times. Each round advances the main looper by 100 ms and sleeps 20 ms of
     * real time so work on other threads can post back. It returns quietly at the limit and leaves
     * the failure to the assertion that follows.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void adwDataInStreamMetadataRunsAnAdBreakForItsDuration() throws Exception {
        OblenoAdEvent.AdEventListener listener = event -> heard.add(event.getType() + " " + event.getAdData().getAdID());
        OblenoSDK.setAdEventListener(listener);

        // The adwData part of the title drives the break: ad id 7, duration 2.
        List<MetadataItem> items = OblenoSDK.onMetadata(Collections.singletonList(new MetadataItem("StreamTitle", "Song adwData=adId=7&duration=2")));
        // The adwData text is cut from the value and the space before it stays, so "Song
        // adwData=..." becomes "Song ".
        assertEquals("Song ", items.get(0).value);
        idleUntil(() -> heard.size() >= 1);
        assertEquals("[AD_BREAK_STARTED 7]", heard.toString());

        // A further 1700 ms is still short of the 2-second duration, so only the start event may
        // be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals(1, heard.size());
        idleUntil(() -> heard.size() >= 2);
        assertEquals("AD_BREAK_ENDED 7", heard.get(1));
    }

    @Test
    public void thePlayerTellsItsListenersOfAStreamItCannotPlayAndOfEachSeek() throws Exception {
        OblenoMediaPlayer player = OblenoSDK.newOblenoMediaPlayer();
        // The dynamic proxy records the name of each listener method called, whatever methods the
        // interface has.
        player.addListener((OblenoMediaPlayer.PlaybackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OblenoMediaPlayer.PlaybackListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        player.playStreamURL("rtsp://live.radio.example/stream");
        // Checked without idling, so the error for the rtsp URL must reach the listener before
        // playStreamURL returns.
        assertTrue(heard.toString(), heard.contains("onPlayerError"));

        player.playStreamURL("https://www.radio-station.example/audio/tone.wav");
        idleUntil(() -> player.isPlaying());
        // Seeks to 5000 ms only once playback has begun.
        player.seekTo(5000);
        idleUntil(() -> heard.contains("onSeekProcessed"));
        assertTrue(heard.toString(), heard.contains("onSeekProcessed"));
        player.release();
    }

    @Test
    public void theLoaderAsksForTheZoneAliasAndCountsOnlyPlayedTime() throws Exception {
        AdRequestParameters request = new AdRequestParameters();
        request.referrer = "https://www.radio-station.example";
        request.zone_alias = "news";
        OblenoSDK.getAdsLoader().requestAd(request, new AdMultiRequestHandlerInterface() {
            public void onMultiResponseReady(ArrayList<AdResponse> adResponses) { heard.add("ads"); }
            public void onResponseError(OblenoSDKError error) { heard.add("no ad"); }
        });
        idleUntil(() -> heard.size() >= 1);
        // The request path must be under /www/delivery/ and must carry aw_0_1st.zonealias=news
        // with other query parameters on both sides.
        assertTrue(AdServer.requests.toString(), AdServer.requests.stream().anyMatch(r -> r.matches("/www/delivery/.*&aw_0_1st\\.zonealias=news&.*")));

        // paused before it ever played, the loader still runs a milestone when its played time comes
        PodcastVastLoader loader = new PodcastVastLoader(RuntimeEnvironment.getApplication(), type -> {});
        // pendingTasks is static. This task is due after 1000 of played time.
        PodcastVastLoader.pendingTasks.add(new ScheduledTask(() -> heard.add("milestone"), 1000));
        loader.pausePlayback();
        loader.resumePlayback();
        // The 1000 ms of looper time after resuming must be enough for the milestone to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Clearing the static list keeps the task from staying there after this test.
        PodcastVastLoader.pendingTasks.clear();
        assertTrue(heard.toString(), heard.contains("milestone"));
    }

    @Test
    public void rawAdParametersWithAPercentSignAreTakenAsTheyAre() throws Exception {
        String vast = "<VAST><Ad><InLine><AdParameters>{\"off\":\"50%\"}</AdParameters></InLine></Ad></VAST>";
        InlineAd ad = new InlineAd((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(vast))).getElementsByTagName("Ad").item(0));
        // The raw element text is returned, with "50%" unchanged.
        assertEquals("{\"off\":\"50%\"}", ad.getAdParameters().value);
    }
}
