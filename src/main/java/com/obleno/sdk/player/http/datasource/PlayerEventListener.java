/*
 * Adapts one ExoPlayer's callbacks to the SDK's PlaybackListener, forwarding loading, errors and
 * seeks one for one. Ready states are split by two flags: the first ready state with
 * play-when-ready on reports the start with the player's URL, and later ready states report
 * playing or paused. The paused flag keeps onPaused and onResumed from firing again for repeated
 * states. Metadata entries become key and value items and are delivered as one batch per callback.
 */
package com.obleno.sdk.player.http.datasource;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.control.PlayerControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one ExoPlayer's events into the player listener's calls: its states (the first ready and
 * playing state is the start, later ones a pause or a resume), loading, metadata as key and value
 * items, seeks, and its ExoPlaybackException as it is.
 */
public final class PlayerEventListener implements Player.Listener {
    private final PlayerControl player;
    private final OblenoMediaPlayer.PlaybackListener listener;
    /**
     * Set once the first ready state with play-when-ready arrives and never cleared, so one
     * instance reports onStarted at most once.
     */
    private boolean started;
    /**
     * True between an onPaused and the next onResumed; it starts false, so the first playing state
     * after the start reports no resume.
     */
    private boolean paused;

    public PlayerEventListener(PlayerControl player, OblenoMediaPlayer.PlaybackListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.IDLE);
                break;
            case Player.STATE_BUFFERING:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.BUFFERING);
                // Every buffering state also calls onBuffering, including rebuffering after
                // playback has started.
                listener.onBuffering();
                break;
            case Player.STATE_READY:
                // Before the start, a ready state with play-when-ready off, such as a prepared but
                // not yet playing stream, is reported as READY and not as a pause.
                if (!started) {
                    listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.READY);
                    if (playWhenReady) {
                        started = true;
                        listener.onStarted(player.getUrl());
                    }
                } else if (playWhenReady) {
                    listener.onPlayerStateChanged(true, OblenoMediaPlayer.PlayerState.PLAYING);
                    // Only a playing state that follows a reported pause counts as a resume.
                    if (paused) {
                        paused = false;
                        listener.onResumed();
                    }
                } else {
                    listener.onPlayerStateChanged(false, OblenoMediaPlayer.PlayerState.PAUSED);
                    // Repeated paused states still update the state, but onPaused is called only
                    // once until the next resume.
                    if (!paused) {
                        paused = true;
                        listener.onPaused();
                    }
                }
                break;
            case Player.STATE_ENDED:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.ENDED);
                listener.onEnded();
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        listener.onLoadingChanged(isLoading);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        listener.onPlayerError(error);
    }

    @Override
    public void onSeekProcessed() {
        listener.onSeekProcessed();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        List<MetadataItem> items = new ArrayList<>();
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            // ICY stream info becomes a StreamTitle item, even when the title is null, plus a
            // StreamUrl item when the stream sent a URL.
            if (entry instanceof IcyInfo) {
                IcyInfo icy = (IcyInfo) entry;
                items.add(new MetadataItem("StreamTitle", icy.title));
                if (icy.url != null) {
                    items.add(new MetadataItem("StreamUrl", icy.url));
                }
            } else if (entry instanceof TextInformationFrame) {
                // TextInformationFrame is itself an Id3Frame, so this branch must come before the
                // next one to keep the frame's value instead of its toString.
                items.add(new MetadataItem(((TextInformationFrame) entry).id, ((TextInformationFrame) entry).value));
            } else if (entry instanceof Id3Frame) {
                // Other ID3 frames have no common value field, so their toString is used as the
                // value.
                items.add(new MetadataItem(((Id3Frame) entry).id, entry.toString()));
            }
        }
        // Entries of any other kind are dropped; when nothing is kept, the listener is not called.
        if (!items.isEmpty()) {
            listener.onMetadata(items);
        }
    }
}
