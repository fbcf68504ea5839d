/*
 * Adapts an ExoPlayer instance to the player-control contract, building the player lazily and
 * rebuilding it from scratch on every load. load releases any current player, initPlayer creates
 * the data source factories, track selector and event listener, and buildMediaSource then picks a
 * DASH, HLS, SmoothStreaming or progressive source from the URI before preparing. The container
 * view, controller auto-show, click listener, user agent and playback parameters live in fields,
 * so each rebuilt player and view picks them up again. Most transport and query methods call
 * ensurePlayer first, so calling them before load creates an empty, unprepared player; if no
 * player could be created they do nothing or return -1.
 */
package com.obleno.sdk.player.control.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.PlaybackParameters;
import com.obleno.sdk.player.control.BaseMediaPlayer;
import com.obleno.sdk.player.http.datasource.HttpDataSourceFactory;
import com.obleno.sdk.player.http.datasource.PlayerEventListener;
import com.obleno.sdk.player.playback.UserAgentBuilder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class ExoMediaPlayer extends BaseMediaPlayer {
    private static final String logTag = "a";

    /**
     * Static, so every instance and every data source factory built here report transfers to the
     * same meter.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;
    private HttpDataSourceFactory httpDataSourceFactory;
    private PlayerEventListener eventListener;

    private String userAgent;
    private String url;
    private boolean playWhenReady;
    /**
     * Remembered from showView so initPlayer can attach a fresh view after load rebuilds the
     * player.
     */
    private ViewGroup playerContainer;
    private boolean controllerAutoShow;
    private View.OnClickListener clickListener;
    private SimpleExoPlayer exoPlayer;
    private PlayerView playerView;
    /**
     * Kept across rebuilds; initPlayer applies it to each new player.
     */
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

    private ExoMediaPlayer(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        super(context, listener);
    }

    /**
     * Only way to obtain an instance; nothing is built until load or a method that calls
     * ensurePlayer.
     */
    public static ExoMediaPlayer create(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        return new ExoMediaPlayer(context, listener);
    }

    /**
     * Util.inferContentType looks at the URI path, e.g. ".mpd" gives DASH and ".m3u8" gives HLS.
     * Each streaming module is loaded only when used, so NoClassDefFoundError is logged as a
     * missing dependency, and any failure returns null.
     */
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                try {
                    // The shared factory fetches chunks, while a newly built factory fetches the
                    // manifest.
                    return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                            buildDataSourceFactory(bandwidthMeter)).createMediaSource(uri);
                } catch (NoClassDefFoundError e) {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag,
                            "Error playing dash. Missing implementation 'com.google.android.exoplayer:exoplayer-dash' from gradle. Exception: " + e.getClass().getSimpleName() + " : " + e.getLocalizedMessage());
                } catch (Throwable throwable) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing dash with reason: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                }
                // A null source is reported to the listener as a player error by load.
                return null;
            case C.TYPE_HLS:
                try {
                    return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                } catch (NoClassDefFoundError e) {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag,
                            "Error playing hls. Missing implementation 'com.google.android.exoplayer:exoplayer-hls' from gradle. Exception: " + e.getClass().getSimpleName() + " : " + e.getLocalizedMessage());
                } catch (Throwable throwable) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing hls with reason: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                }
                return null;
            case C.TYPE_SS: // SmoothStreaming
                try {
                    return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                            buildDataSourceFactory(bandwidthMeter)).createMediaSource(uri);
                } catch (NoClassDefFoundError e) {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag,
                            "Error playing smoothstreaming. Missing implementation 'com.google.android.exoplayer:exoplayer-smoothstreaming' from gradle. Exception: " + e.getClass().getSimpleName() + " : " + e.getLocalizedMessage());
                } catch (Throwable throwable) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing smoothstreaming with reason: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                }
                return null;
            case C.TYPE_OTHER: // other (progressive)
                try {
                    // Anything not recognised as a streaming format is treated as a single file
                    // read by the default container extractors.
                    return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(uri);
                } catch (Throwable throwable) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, " Error playing media with reason: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                }
                return null;
            // Any other inferred type also yields null, which load reports as an error.
            default:
                Logger.log(LoggingBehavior.ERRORS, logTag, "Unsupported type");
                return null;
        }
    }

    private PlayerView createPlayerView(Context theContext) {
        PlayerView view = new PlayerView(theContext);
        // A timeout of zero or less keeps the controller showing until it is hidden explicitly.
        view.setControllerShowTimeoutMs(-1);
        view.setControllerAutoShow(controllerAutoShow);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener goes on the video surface, not on the whole view, so taps on controller
        // buttons do not reach it.
        view.getVideoSurfaceView().setOnClickListener(clickListener);
        return view;
    }

    /**
     * DefaultDataSourceFactory also serves file, asset and content URIs and delegates only network
     * URIs to the HTTP factory.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter theBandwidthMeter) {
        return new DefaultDataSourceFactory(context, theBandwidthMeter,
                buildHttpDataSourceFactory(theBandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter theBandwidthMeter) {
        // A default is generated only when the agent is null or empty, and it is stored, so later
        // builds reuse it.
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = UserAgentBuilder.buildUserAgent(context, "OblenoMediaPlayer", "ExoPlayerLib/2.14.2");
        }

        // Each call replaces this field, so it holds the most recently built HTTP factory.
        httpDataSourceFactory = new HttpDataSourceFactory(userAgent, theBandwidthMeter);
        return httpDataSourceFactory;
    }

    /**
     * Replaces every child of the container with a new view bound to the current player; failures
     * are logged rather than thrown.
     */
    private void attachPlayerView(ViewGroup view) {
        try {
            playerView = createPlayerView(view.getContext());
            playerView.setPlayer(exoPlayer);
            view.removeAllViews();
            view.addView(playerView);
        } catch (NoClassDefFoundError e) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, logTag,
                    " Error setting a PlayerView. Missing implementation 'com.google.android.exoplayer:exoplayer-ui' from gradle. Exception: " + e.getClass().getSimpleName() + " : " + e.getLocalizedMessage());
        } catch (Throwable throwable) {
            Logger.log(LoggingBehavior.ERRORS, logTag, " Error setting a PlayerView with reason: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * dataSourceFactory must exist before buildMediaSource runs, and the listener is added before
     * load prepares, so preparation events reach PlayerEventListener. Stored parameters are
     * reapplied so a chosen speed survives a reload. Any throwable goes to listener.onPlayerError
     * instead of propagating.
     */
    private void initPlayer() {
        try {
            dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            eventListener = new PlayerEventListener(this, listener);
            exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            exoPlayer.addListener(eventListener);
            exoPlayer.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(playbackParameters.speed, playbackParameters.pitch));
            if (playerContainer != null) {
                attachPlayerView(playerContainer);
            }
        } catch (Throwable throwable) {
            Logger.log(LoggingBehavior.ERRORS, logTag, " Error initializing ExoPlayerRender. Exception: " + throwable.getClass().getSimpleName() + " : " + throwable.getLocalizedMessage());
            listener.onPlayerError(new Exception(throwable));
        }
    }

    private void ensurePlayer() {
        // load takes the same lock, so a lazy build cannot overlap with a reload on another
        // thread.
        synchronized (this) {
            if (exoPlayer == null) {
                initPlayer();
            }
        }
    }

    @Override
    public final void release() {
        // onStopped fires only when a player existed, so repeated release or stop calls notify
        // once.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            listener.onStopped();
        }
        if (playerView != null) {
            ViewGroup parent = (ViewGroup) playerView.getParent();
            if (parent != null) {
                parent.removeView(playerView);
            }
            playerView = null;
        }
        // Configuration fields such as url, userAgent, playerContainer and playbackParameters are
        // kept, so the next build reuses them.
        trackSelector = null;
        eventListener = null;
    }

    @Override
    public final void seekTo(long seekPosition) {
        ensurePlayer();
        if (exoPlayer != null) {
            exoPlayer.seekTo(seekPosition);
        }
    }

    @Override
    public final void attachView(ViewGroup view) {
        // Needs both a view created through showView and a built player; otherwise nothing
        // changes.
        if (playerView == null || exoPlayer == null) {
            Logger.log(LoggingBehavior.ERRORS, logTag, " First call setView(ViewGroup view) and have the player loaded");
            return;
        }

        PlayerView newPlayerView = createPlayerView(view.getContext());

        view.removeAllViews();
        view.addView(newPlayerView);

        // Moves the video output and controller state to the new view without rebuilding the
        // player. playerContainer is left unchanged, so the next load reattaches to the container
        // last given to showView.
        PlayerView.switchTargetView(exoPlayer, playerView, newPlayerView);
        playerView = newPlayerView;
    }

    @Override
    public final void showView(ViewGroup view, boolean autoShow, View.OnClickListener clickListener) {
        // The fields are set before attachPlayerView because createPlayerView reads
        // controllerAutoShow and clickListener. Without a player, the view is created when
        // initPlayer next runs.
        playerContainer = view;
        controllerAutoShow = autoShow;
        this.clickListener = clickListener;
        if (exoPlayer != null) {
            attachPlayerView(view);
        }
    }

    @Override
    public final void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        if (exoPlayer != null) {
            // For example, speed 1.5 with pitch 1.0 plays half again as fast at the normal pitch.
            exoPlayer.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(playbackParameters.speed, playbackParameters.pitch));
        }
    }

    @Override
    public final void setUserAgent(String userAgent) {
        // Takes effect only when data source factories are next built, on load or a lazy build; a
        // running player keeps its old factory.
        this.userAgent = userAgent;
    }

    @Override
    public final void load(String url, boolean playWhenReady) {
        this.url = url;
        this.playWhenReady = playWhenReady;
        // The player is discarded even when the URL is unchanged, and release may fire onStopped
        // before the new media starts loading.
        synchronized (this) {
            this.release();
            this.initPlayer();
        }
        // If initPlayer failed before creating the player, load stops here, since initPlayer has
        // already reported the error.
        if (exoPlayer != null) {
            // Set before prepare so automatic start applies as soon as enough media is buffered.
            exoPlayer.setPlayWhenReady(this.playWhenReady);
            MediaSource mediaSource = buildMediaSource(Uri.parse(url));
            // The new player stays built but unprepared.
            if (mediaSource == null) {
                listener.onPlayerError(new Exception("Could not build a media source for " + url));
                return;
            }
            exoPlayer.prepare(mediaSource);
        }
    }

    @Override
    public final void play() {
        ensurePlayer();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public final void stop() {
        // The player is released, not paused, so a later play, seek or query builds an empty
        // player with no media; call load to play again.
        this.release();
    }

    @Override
    public final void pause() {
        // Pausing before load still creates an empty player through ensurePlayer.
        ensurePlayer();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public final void resume() {
        ensurePlayer();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public final boolean isLoading() {
        // Returns false when no player could be built.
        ensurePlayer();
        if (exoPlayer != null) {
            return exoPlayer.isLoading();
        }
        return false;
    }

    @Override
    public final long getBufferedPosition() {
        ensurePlayer();
        if (exoPlayer != null) {
            // ExoPlayer reports window-relative positions; subtracting the period's offset in the
            // window makes the value period-relative. For example, 12,000 ms buffered with the
            // period starting 2,000 ms into the window returns 10,000. For a live period starting
            // 60,000 ms before the window the offset is -60,000, so the value grows.
            long bufferedPosition = exoPlayer.getBufferedPosition();
            Timeline timeline = exoPlayer.getCurrentTimeline();
            // An empty timeline, with nothing prepared, skips the adjustment.
            if (!timeline.isEmpty()) {
                bufferedPosition -= timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            }
            return bufferedPosition;
        }
        return -1L;
    }

    @Override
    public long getCurrentPosition() {
        ensurePlayer();
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            Timeline timeline = exoPlayer.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                // Same window-to-period conversion as getBufferedPosition; -1 means no player
                // exists.
                currentPosition -= timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            }
            return currentPosition;
        }
        return -1L;
    }

    @Override
    public final long getDuration() {
        ensurePlayer();
        if (exoPlayer != null) {
            // Passes through ExoPlayer's value, which is C.TIME_UNSET while the duration is
            // unknown; -1 only means no player.
            return exoPlayer.getDuration();
        }
        return -1L;
    }

    @Override
    public final String getUrl() {
        // The last URL given to load; it survives release and stop.
        return url;
    }

    @Override
    public final void detachView() {
        // Unlike release, the player keeps running and only loses its view; attachView then fails
        // until showView or load creates a new one.
        if (playerView != null) {
            ViewGroup parent = (ViewGroup) playerView.getParent();
            if (parent != null) {
                parent.removeView(playerView);
            }
            playerView.setPlayer(null);
            playerView = null;
        }
    }
}
