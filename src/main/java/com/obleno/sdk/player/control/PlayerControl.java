/*
 * Declares the player contract on top of the simple player type it extends: loading a URL,
 * transport controls, seeking, attaching views, buffering and duration queries, and user agent and
 * playback speed settings.
 */
package com.obleno.sdk.player.control;

import android.view.View;
import android.view.ViewGroup;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.player.PlaybackParameters;

/**
 * SimpleMediaPlayerControl specification.
 */

public interface PlayerControl extends OblenoSimpleMediaPlayer {

    void release();

    /**
     * In the ExoPlayer implementation the flag becomes the player's play-when-ready setting.
     */
    void load(String url, boolean shouldPlayAutomatically);

    void play();

    void stop();

    void pause();

    void resume();

    void seekTo(long seekPosition);

    void attachView(ViewGroup view);

    void showView(ViewGroup view, boolean autoShow, View.OnClickListener clickListener);

    void detachView();

    boolean isLoading();

    long getBufferedPosition();

    long getDuration();

    String getUrl();

    void setUserAgent(String userAgent);

    void setPlaybackParameters(PlaybackParameters playbackParameters);
}
