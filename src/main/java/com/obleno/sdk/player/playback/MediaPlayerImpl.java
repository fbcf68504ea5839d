/*
 * Drives a playback engine created in the constructor and passes each engine callback to the
 * registered listeners, then, when autoIntegration is on and the SDK reports it is initialized, to
 * the SDK hook that matches the current playbackType. The play methods set playWhenReady and call
 * prepare, which records playbackType and mediaSource before handing the URL to the engine. Later
 * callbacks read both fields, so they always describe whatever was loaded last. The click listener
 * given to the engine's view reports ad clicks and may open the ad's link. The ad event listener
 * registered at server-side start can stop the stream, play an extended ad file, or reconnect to a
 * stored URL.
 */
package com.obleno.sdk.player.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsController;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.PlaybackParameters;
import com.obleno.sdk.player.control.PlayerControl;
import com.obleno.sdk.player.control.exoplayer.ExoMediaPlayer;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Wraps a PlayerControl engine and forwards its callbacks both to registered listeners and, when
 * autoIntegration is on and the SDK is initialized, to the matching OblenoSDK hooks chosen by
 * playbackType.
 */
public final class MediaPlayerImpl implements OblenoMediaPlayer {

    public static int timeoutMs = 8000;

    /**
     * Created once in the constructor with internalListener as its callback, so every engine event
     * enters this class through that listener.
     */
    private PlayerControl engine;

    private Context context;
    /**
     * Chooses which SDK hooks the callbacks call; OTHER matches no switch case, so plain streams
     * reach only the listeners. release resets it to OTHER.
     */
    private PlaybackType playbackType = PlaybackType.OTHER;

    private PlaybackParameters playbackParameters;

    /**
     * Holds either a String URL or an AdResponse, set by the matching prepare overload; onStarted
     * casts it according to playbackType, so the two fields must always be set together.
     */
    private Object mediaSource;

    /**
     * Set by setView and read only when a click happens.
     */
    private boolean clickThroughEnabled = false;
    private boolean autoIntegration = true;
    private boolean adExtendedHandling = true;
    /**
     * Becomes true when playAISURL gets a configuration with a listener and is never cleared in
     * this class; while true, onMetadata stops sending metadata to the SDK.
     */
    private boolean listenerAttached;
    /**
     * True after a seek completes, and false again after a stop or an error; onStarted checks it
     * so that a podcast restarting after a seek is not reported as a new start.
     */
    private boolean seekProcessed;

    /**
     * Taken from the latest ad event that carries interactive ad data; it restarts the server-side
     * stream after a skip or after an extended ad finishes.
     */
    private URL reconnectUrl;

    /**
     * Kept so that a reconnect reuses the configuration from the last playAISURL call.
     */
    private OblenoPlaybackSessionConfiguration sessionConfiguration;

    /**
     * The ad response click listener.
     */

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // URL sources fail the instanceof check, so only ad playback reports clicks, and
            // nothing happens before the SDK is initialized.
            if (OblenoSDK.isInitialized() && mediaSource instanceof AdResponse) {
                OblenoSDK.onClickAd((AdResponse) mediaSource);

                // The click is reported to the SDK even when no link opens; a link opens only if
                // setView enabled click-through and clickThru is non-empty.
                if (!((AdResponse) mediaSource).clickThru.isEmpty() && clickThroughEnabled) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((AdResponse) mediaSource).clickThru));
                        // NEW_TASK is required because the view's context need not be an Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(i);
                    } catch (Exception e) {
                        // Launch failures, such as no app being able to handle the link, are
                        // logged instead of escaping the click handler.
                        Logger.log(LoggingBehavior.ERRORS, TAG, "Could not launch intent with reason: " + e.getMessage());
                    }
                }
            }
        }
    };

    private OblenoAdEvent.AdEventListener adEventListener = event -> {
        // Both flags must be on; if either is off, this class ignores ad events and leaves them to
        // the app.
        if (!autoIntegration || !adExtendedHandling) return;

        // Every event with interactive data replaces the stored URL, even with null, so the latest
        // event decides whether a reconnect happens.
        if (event.getAdData() != null && event.getAdData().getInteractiveAdData() != null)
            reconnectUrl = event.getAdData().getInteractiveAdData().getReconnectStreamURL();

        // A skip stops playback and, if a reconnect URL is known, restarts the server-side stream
        // with the saved configuration; without one, playback just stays stopped.
        if (event.getType() == OblenoAdEvent.AdEventType.AD_SKIPPED) {
            stop();
            if (reconnectUrl != null)
                playAISURL(reconnectUrl.toString(), sessionConfiguration);
        } else if (event.getType() == OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED) {
            stop();
            // Loads the chosen media file through prepare(String), so it plays as OTHER and this
            // class calls no SDK hooks for it; start() then plays it whatever playWhenReady holds.
            prepare(event.getAdData().getInteractiveAdData().getSelectedMediaFileURLToPlay().toString());
            start();
        } else if (event.getType() == OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED_FINISHED) {
            stop();
            if (reconnectUrl != null)
                playAISURL(reconnectUrl.toString(), sessionConfiguration);
        }
    };

    /**
     * Listener objects for the player events
     */
    private PlaybackListener internalListener = new PlaybackListener() {

        @Override
        public final void onBuffering() {
            playerState = PlayerState.BUFFERING;
            for (PlaybackListener listener : listeners) {
                listener.onBuffering();
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "onBuffering", Logger.Category.AUDIO_STREAM_ACCESS);

        }

        @Override
        public final void onEnded() {
            // A natural end and a stop both set ENDED, so getPlaybackState cannot tell them apart.
            playerState = PlayerState.ENDED;
            for (PlaybackListener listener : listeners) {
                listener.onEnded();
            }

            // OTHER has no case in this switch, so a plain stream ending calls no SDK method.
            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case PODCAST:
                        OblenoSDK.getPodcastManager().onStopPlayingPodcast();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;

                }
            }
        }

        @Override
        public final void onLoadingChanged(final boolean isLoading) {
            for (PlaybackListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "onLoadingChanged", Logger.Category.AUDIO_STREAM_ACCESS, new HashMap<String, Object>() {{ put("isLoading", isLoading ? 1 : 0); }});
        }

        @Override
        public final void onMetadata(List<MetadataItem> metadata) {
            // Local listeners still receive metadata below; only the SDK call is skipped when a
            // session listener was attached.
            if (autoIntegration && OblenoSDK.isInitialized() && !listenerAttached) {
                OblenoSDK.onMetadata(metadata);
            }

            for (PlaybackListener listener : listeners) {
                listener.onMetadata(metadata);
            }
        }

        @Override
        public final void onPaused() {
            playerState = PlayerState.PAUSED;
            for (PlaybackListener listener : listeners) {
                listener.onPaused();
            }

            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case PODCAST:
                        // Sends the engine position so the podcast manager knows where the pause
                        // happened; a server-side stream has no pause hook here.
                        OblenoSDK.getPodcastManager().onPausePlayingPodcast(engine.getCurrentPosition());
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;
                }
            }
        }

        @Override
        public final void onPlayerError(Exception e) {
            // Clearing seekProcessed lets the next onStarted report a new podcast start.
            seekProcessed = false;
            playerState = PlayerState.UNKNOWN;
            for (PlaybackListener listener : listeners) {
                listener.onPlayerError(e);
            }

            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case PODCAST:
                        OblenoSDK.getPodcastManager().onStopPlayingPodcast();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;

                }
            }
            Logger.log(LoggingBehavior.ERRORS, TAG, "onPlayerError", Logger.Category.AUDIO_STREAM_ACCESS, e.getMessage());
        }


        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, PlayerState playbackState) {
            // The state comes straight from the engine's value, replacing whatever an earlier
            // callback set.
            playerState = playbackState;
            for (PlaybackListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "onPlayerStateChanged", Logger.Category.AUDIO_STREAM_ACCESS, playbackState.toString());
        }

        @Override
        public final void onResumed() {
            playerState = PlayerState.PLAYING;
            for (PlaybackListener listener : listeners) {
                listener.onResumed();
            }

            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case PODCAST:
                        OblenoSDK.getPodcastManager().onResumePlayingPodcast(engine.getCurrentPosition());
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onResumePlayingAd();
                        break;
                }
            }

        }

        @Override
        public final void onSeekProcessed() {
            // Stays set until a stop or an error, so every onStarted after a seek skips the
            // podcast start report.
            seekProcessed = true;
            for (PlaybackListener listener : listeners) {
                listener.onSeekProcessed();
            }
            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case PODCAST:
                        // After a seek, the new engine position goes to the podcast manager or to
                        // the ad tracking, depending on the type.
                        OblenoSDK.getPodcastManager().onPodcastPositionChange(engine.getCurrentPosition());
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onAdPositionChange(engine.getCurrentPosition());
                        break;
                }
            }
        }


        @Override
        public final void onStarted(String source) {
            playerState = PlayerState.PLAYING;
            for (PlaybackListener listener : listeners) {
                listener.onStarted(source);
            }
            // The stored speed is pushed to the SDK at each start, so a speed set before the media
            // loaded reaches the hook for the type that is now playing.
            applyPlaybackParameters(playbackParameters);

            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        // The ad event listener is registered again on each server-side start,
                        // then the SDK gets the decorated URL that prepare stored.
                        OblenoSDK.setAdEventListener(adEventListener);
                        OblenoSDK.onPlay((String) mediaSource);
                        break;
                    case PODCAST:
                        // onStarted can fire again for the same podcast after a seek;
                        // seekProcessed suppresses the duplicate start report.
                        if (!seekProcessed) {
                            OblenoSDK.getPodcastManager().onStartPlayingPodcast((String) mediaSource);
                        }
                        break;
                    case CLIENT_SIDE:
                        // The SDK receives this player before it is told that the ad started.
                        OblenoSDK.setMediaPlayer(MediaPlayerImpl.this);
                        OblenoSDK.onStartPlayingAd((AdResponse) mediaSource);
                        break;
                }
            }
        }

        @Override
        public final void onStopped() {
            seekProcessed = false;
            playerState = PlayerState.ENDED;
            for (PlaybackListener listener : listeners) {
                listener.onStopped();
            }

            if (autoIntegration && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case PODCAST:
                        OblenoSDK.getPodcastManager().onStopPlayingPodcast();
                        break;
                    case CLIENT_SIDE:
                        int selectedMediaFile;
                        try {
                            // Any failure while reading the selected index, such as missing ad
                            // data or a cast that does not match, is treated as -1.
                            selectedMediaFile = ((InteractiveAdsController) OblenoSDK.getInteractiveAdsManager()).getAdData().getInteractiveAdData().getSelectedIndexMediaFileURLToPlay();
                        } catch (Exception e) {
                            selectedMediaFile = -1;
                        }
                        // A non-negative index means an interactive media file was selected, and
                        // in that case the stop is not reported to the SDK as an ad pause or stop.
                        if (selectedMediaFile < 0) {
                            OblenoSDK.onPauseOrOnStopPlayingAd();
                        }
                        break;
                }
            }
        }
    };

    private boolean playWhenReady = false;

    /**
     * Updated only by the engine callbacks, so it can lag behind calls such as start() or pause().
     */
    private PlayerState playerState = PlayerState.IDLE;
    /**
     * The copy-on-write set lets callbacks iterate while listeners are added or removed on another
     * thread, and a listener added twice is kept once.
     */
    private final Set<PlaybackListener> listeners = new CopyOnWriteArraySet<>();

    public MediaPlayerImpl(Context context){
        this.context = context;
        engine = ExoMediaPlayer.create(context, internalListener);
        playbackParameters = PlaybackParameters.DEFAULT;
    }


    /**
     * Sends speed only to the SDK; the engine's own speed is set in setPlaybackParameters. A
     * podcast speed failure is logged, while a client-side failure propagates to the caller.
     */
    private void applyPlaybackParameters(PlaybackParameters params) {
        if (autoIntegration && OblenoSDK.isInitialized()) {
            switch (playbackType) {
                case PODCAST:
                    try {
                        OblenoSDK.getPodcastManager().setPlaybackSpeed(params.speed);
                    } catch (Exception ex) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "Could not set PlaybackSpeed with reason: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                    }
                    break;
                case CLIENT_SIDE:
                    OblenoSDK.setPlaybackSpeed(params.speed);
                    break;
            }
        }
    }

    private void prepareAndPlay(String mediaUrl, PlaybackType type) {
        playWhenReady = true;
        prepare(mediaUrl, type);
    }

    @Override
    public final synchronized void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    @Override
    public final long getBufferedPosition() {
        return engine.getBufferedPosition();
    }

    @Override
    public final long getCurrentPosition() {
        return engine.getCurrentPosition();
    }

    @Override
    public final long getDuration() {
        return engine.getDuration();
    }

    @Override
    public final String getMediaUrl() {
        return engine.getUrl();
    }

    @Override
    public final boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public final PlaybackParameters getPlaybackParameters() {
        return  playbackParameters;
    }

    @Override
    public final PlayerState getPlaybackState() {
        return playerState;
    }

    @Override
    public final boolean isLoading() {
        return engine.isLoading();
    }

    @Override
    public final boolean isPlaying() {
        // Reads the state cached from callbacks, so it stays false after start() until onStarted
        // or onResumed arrives.
        return playerState == PlayerState.PLAYING;
    }

    @Override
    public final void pause() {
        engine.pause();
    }

    @Override
    public final void playAISURL(String AISURL, OblenoPlaybackSessionConfiguration configuration) {
        if (configuration == null) {
            configuration = new OblenoPlaybackSessionConfiguration();
        }
        // Fills in this player only when the caller left the field empty, so a player the caller
        // supplied is kept.
        if(configuration.player == null) {
            configuration.player = this;
        }
        if (configuration.listener != null) {
            listenerAttached = true;
        }
        sessionConfiguration = configuration;
        // The engine loads the decorated URL, which is also the string later passed to the SDK's
        // onPlay.
        prepareAndPlay(OblenoSDK.decorateURL(AISURL, sessionConfiguration), PlaybackType.SERVER_SIDE);
    }

    @Override
    public final void playAdResponse(AdResponse adResponse) {
        playWhenReady = true;
        prepare(adResponse, PlaybackType.CLIENT_SIDE);
    }

    @Override
    public final void playPodcast(String podcastURL) {
        playWhenReady = true;
        prepare(podcastURL, PlaybackType.PODCAST);
    }

    @Override
    public final void playStreamURL(String streamURL) {
        prepareAndPlay(streamURL, PlaybackType.OTHER);
    }

    @Override
    public final void prepare(AdResponse adResponse, final PlaybackType type) {
        // An invalid ad is rejected before any field changes, so the previous source and type stay
        // in place.
        if (adResponse == null ||  adResponse.mediaFiles == null || adResponse.mediaFiles.size() <= 0) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Could not prepare with invalid AdResponse");
            return;
        }
        playbackType = type;
        mediaSource = adResponse;
        // The engine plays adResponse.mediaFile; the mediaFiles list is only checked for being
        // non-empty.
        engine.load(adResponse.mediaFile.source, this.playWhenReady);
    }

    @Override
    public final void prepare(String mediaUrl) {
        prepare(mediaUrl, PlaybackType.OTHER);
    }

    @Override
    public final void prepare(String mediaUrl, final PlaybackType type) {
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Could not prepare with invalid media url");
            return;
        }
        playbackType = type;
        mediaSource = mediaUrl;
        // playWhenReady decides whether the engine starts on load, and prepare never changes it,
        // so after any play method even a bare prepare starts playing.
        engine.load(mediaUrl, this.playWhenReady);
    }

    @Override
    public final void release() {
        // Listeners, the view, playWhenReady and listenerAttached survive release.
        engine.release();
        playbackType = PlaybackType.OTHER;
        playbackParameters = PlaybackParameters.DEFAULT;
        sessionConfiguration = null;
        reconnectUrl = null;
    }

    @Override
    public final synchronized void removeListener(PlaybackListener listener) { listeners.remove(listener); }

    @Override
    public final void removeView() {
        engine.detachView();
    }

    @Override
    public final void resume() {
        engine.resume();
    }

    @Override
    public final void seekTo(long seekTime) {
        engine.seekTo(seekTime);
    }

    @Override
    public final void setAdExtendedHandling(boolean adExtendedHandling) {
        this.adExtendedHandling = adExtendedHandling;
    }

    @Override
    public final void setAutoIntegration(boolean value) {
        autoIntegration = value;
    }

    @Override
    public final void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public final void setPlaybackParameters(PlaybackParameters params) {
        // The engine and the SDK are updated only when the value changes; the new object is stored
        // in either case.
        if (!this.playbackParameters.equals(params)) {
            engine.setPlaybackParameters(params);
            applyPlaybackParameters(params);
        }
        this.playbackParameters = params;
    }


    @Override
    public final void setUserAgent(String userAgent) {
        this.engine.setUserAgent(userAgent);
    }

    @Override
    public final void setView(ViewGroup viewGroup, boolean controllerAutoShow, boolean enableClickThru) {
        // Clears the container first so the engine's view is not added beside earlier children.
        viewGroup.removeAllViews();
        engine.showView(viewGroup, controllerAutoShow, clickListener);
        // The flag is read at click time, so setting it after the view is shown still applies to
        // the first click.
        clickThroughEnabled = enableClickThru;
    }

    @Override
    public final void start() {
        engine.play();
    }

    @Override
    public final void stop() {
        engine.stop();
    }

    @Override
    public final void switchToView(ViewGroup viewGroup) {
        engine.attachView(viewGroup);
    }
}
