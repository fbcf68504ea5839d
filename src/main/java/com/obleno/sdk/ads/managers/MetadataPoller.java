package com.obleno.sdk.ads.managers;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the state of a stream's metadata long-poll (run by MetadataPollTask on its thread) and
 * hands what arrives to its listeners on the main thread, each item when its delay is due.
 */
public class MetadataPoller {
    public static final String TAG = "MetadataPoller";

    /**
     * Collected listeners are skipped but stay listed.
     */
    public final List<WeakReference<MetadataConnectionListener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Items received but not yet due.
     */
    public final List<MetadataItem> pendingMetadata = new CopyOnWriteArrayList<>();
    /**
     * Starts stopped; the poll loop only runs once this is cleared.
     */
    public volatile boolean stopped = true;
    public volatile boolean liveReporting;
    public OblenoSimpleMediaPlayer player;
    public Thread thread;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The player's position as last read on the main thread, sent with live reporting.
     */
    volatile long playerPosition;

    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
        // Null removes every pending delivery and position read. pendingMetadata is cleared to
        // match.
        handler.removeCallbacksAndMessages(null);
        pendingMetadata.clear();
    }

    void readPlayerPosition() {
        final OblenoSimpleMediaPlayer current = player;
        if (current != null) {
            // getCurrentPosition runs on the main thread. The poll thread reads only the volatile
            // copy.
            handler.post(() -> playerPosition = current.getCurrentPosition());
        }
    }

    void deliver(final MetadataItem item, long delay) {
        // Added before posting, so the list holds each item until its delivery runs.
        pendingMetadata.add(item);
        handler.postDelayed(() -> {
            pendingMetadata.remove(item);
            // Each item is delivered alone in its own list, at its own time.
            List<MetadataItem> items = new ArrayList<>();
            items.add(item);
            for (WeakReference<MetadataConnectionListener> reference : listeners) {
                MetadataConnectionListener listener = reference.get();
                if (listener != null) {
                    listener.onMetadata(items);
                }
            }
        }, Math.max(0L, delay));
    }

    void deliverDetails(final Map<String, String> details) {
        // Details carry no delay and go out at once.
        handler.post(() -> {
            for (WeakReference<MetadataConnectionListener> reference : listeners) {
                MetadataConnectionListener listener = reference.get();
                if (listener != null) {
                    listener.onReceivedDetailsInfo(details);
                }
            }
        });
    }
}
