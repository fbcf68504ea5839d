package com.obleno.sdk.player.control;

import android.content.Context;

import com.obleno.sdk.player.OblenoMediaPlayer;

/**
 * What every playback engine holds: the context it builds its player in and the listener it
 * reports to.
 */
public abstract class BaseMediaPlayer implements PlayerControl {
    /**
     * Both are fixed at construction; subclasses report every playback event through this
     * listener.
     */
    protected final Context context;
    protected final OblenoMediaPlayer.PlaybackListener listener;

    protected BaseMediaPlayer(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
