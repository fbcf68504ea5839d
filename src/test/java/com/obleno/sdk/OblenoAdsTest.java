package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own rule that no app-level case reaches: an ad break announced in the stream's metadata (the app's SDK). */
@RunWith(RobolectricTestRunner.class)
public class OblenoAdsTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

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
}
