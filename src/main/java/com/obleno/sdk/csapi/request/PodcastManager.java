package com.obleno.sdk.csapi.request;

/**
 * Keeps the loader's scheduled ad tracking in step with a podcast's playback: it runs while the
 * podcast plays, stops while it is paused or stopped, follows seeks and the playback speed.
 */
public final class PodcastManager {
    private final PodcastVastLoader loader;

    public PodcastManager(PodcastVastLoader loader) {
        this.loader = loader;
    }

    public void onStartPlayingPodcast(String url) {
        // Pausing first stops the schedule before totalPlayedTime is rewritten. The url is not
        // used.
        loader.pausePlayback();
        loader.totalPlayedTime = 0;
        loader.resumePlayback();
    }

    public void onPausePlayingPodcast(long position) {
        loader.pausePlayback();
        loader.totalPlayedTime = position;
    }

    public void onResumePlayingPodcast(long position) {
        loader.pausePlayback();
        loader.totalPlayedTime = position;
        loader.resumePlayback();
    }

    public void onPodcastPositionChange(long position) {
        // A seek keeps the current state: the loader is resumed only if it was playing.
        boolean playing = !loader.paused;
        loader.pausePlayback();
        loader.totalPlayedTime = position;
        if (playing) {
            loader.resumePlayback();
        }
    }

    public void onStopPlayingPodcast() {
        loader.pausePlayback();
        loader.totalPlayedTime = 0;
    }

    public void setPlaybackSpeed(float speed) {
        boolean playing = !loader.paused;
        // A playing loader is paused around the rate change and then resumed; a paused one only
        // stores the new rate.
        if (playing) {
            loader.pausePlayback();
        }
        loader.playbackRate = speed;
        if (playing) {
            loader.resumePlayback();
        }
    }
}
