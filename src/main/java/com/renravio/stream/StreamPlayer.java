/*
 * Drives one live stream through the SDK media player and turns the player's callbacks into
 * StreamPlayerListener events. streamPlay and streamStop are the entry points. SDK state changes
 * are mapped to ExoPlayer state numbers for onStateChanged, and SDK errors go through onError.
 * isPlaying gates repeated play requests and retryCount bounds automatic replays after some
 * errors; both are reset when playback starts, stops or is released.
 */
package com.renravio.stream;

import android.content.Context;
import android.util.Log;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.renravio.stream.player.AudioPlayer;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps the ObleNo media player for a single live stream, tracking play state and retrying some
 * ExoPlayer failures up to MAX_RETRY times.
 */
public class StreamPlayer implements AudioPlayer.Listener {

    private static final String TAG = "StreamPlayer";
    private static final String USER_AGENT = "MiretixStreamPlayer";
    /**
     * retryCount counts up from 0, so four qualifying errors in a row without reaching a playing
     * state are retried, and the fifth is reported to the listener.
     */
    private static final int MAX_RETRY = 4;
    private OblenoMediaPlayer player;
    private OblenoPlaybackSessionConfiguration config;

    private Context currContext;
    private StreamPlayerListener listener;
    private String currentStreamUri;

    private boolean playerNeedsToBePrepared;
    private boolean isPlaying;
    private int retryCount;

    StreamPlayer(Context context) {
        try {
            // Only the application context is kept, so the player holds no short-lived Activity or
            // Service context; it is used only for the network checks in streamPlay.
            currContext = context.getApplicationContext();

            config = new OblenoPlaybackSessionConfiguration();
            config.listener = new MetadataConnectionListener() {
                @Override
                public void onMetadata(List<MetadataItem> list) {
                    
                }

                @Override
                public void onReceivedDetailsInfo(Map<String, String> map) {

                }
            };

            player = OblenoSDK.newOblenoMediaPlayer();
            player.addListener(new OblenoMediaPlayer.PlaybackListener() {
                @Override
                public void onStarted(String s) {

                }

                @Override
                public void onStopped() {

                }

                @Override
                public void onPaused() {

                }

                @Override
                public void onResumed() {

                }

                @Override
                public void onEnded() {

                }

                @Override
                public void onBuffering() {

                }

                @Override
                public void onMetadata(List<MetadataItem> list) {

                }

                @Override
                public void onPlayerError(Exception e) {
                    // Player errors take the same retry and reporting path as exceptions thrown
                    // inside streamPlay.
                    onError(e);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, OblenoMediaPlayer.PlayerState playerState) {
                    // IDLE, BUFFERING, READY and ENDED come first in PlayerState, in ExoPlayer's
                    // order, so ordinal + 1 is ExoPlayer's STATE_ value; PLAYING and PAUSED are
                    // READY after the first start.
                    boolean ready = playerState == OblenoMediaPlayer.PlayerState.PLAYING || playerState == OblenoMediaPlayer.PlayerState.PAUSED;
                    // For example BUFFERING has ordinal 1 and becomes 2,
                    // ExoPlayer.STATE_BUFFERING, while PAUSED becomes STATE_READY, 3, whatever its
                    // own ordinal is.
                    onStateChanged(playWhenReady, ready ? ExoPlayer.STATE_READY : playerState.ordinal() + 1);
                }

                @Override
                public void onLoadingChanged(boolean b) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
        } catch (Exception e) {
            Log.e(TAG, "There was a problem initializing the StreamPlayer", e);
        }
    }


    void registerStreamPlayerListener(StreamPlayerListener listener) {
        this.listener = listener;
    }

    void unregisterStreamPlayerListener() {
        this.listener = null;
    }

    /**
     * Returns true once a play request has been handed to the player, not once audio has started;
     * the start is reported later through onStateChanged. The URI is stored first, even when the
     * request is refused, so a retry from onError replays the most recently requested stream.
     */
    boolean streamPlay(String streamUri) {
        boolean success = false;
        currentStreamUri = streamUri;
        try {
            // The Wi-Fi state is read only for the log line below; both checks count a network
            // that is still connecting as connected.
            boolean connectedToNetwork = Utils.isConnectedToNetwork(currContext);
            boolean wifiConnection = Utils.isConnectedToWifi(currContext);

            if (!connectedToNetwork) {
                Log.w(TAG, "streamPlay: PLAY ignored - NOT CONNECTED TO NETWORK");
                return success;
            } else {
                if (isPlaying) {
                    //This means the player is already prepared, isPlaying, so this request can be ignored
                    Log.w(TAG, "streamPlay: PLAY ignored - ALREADY PLAYING");
                    return success;
                } else {
                    Log.v(TAG, String.format("StreamAction: PLAY url: [%s] connection:[%s]", streamUri, wifiConnection ? "wifi" : "mobile"));

                }
            }

            // Set before the SDK call, so a second streamPlay that arrives while the stream is
            // still buffering is ignored by the check above.
            isPlaying = true;
            success = true;

            if (listener != null) {
                //this means the Player is not playing and we are currently trying to prepare.
                listener.onBuffering();
            }

            player.playAISURL(streamUri, config);
        } catch (Exception e) {
            Log.e(TAG, "There was a problem trying to play the stream", e);
            // Exceptions from the SDK call go to onError, which clears isPlaying again and either
            // retries or reports the error to the listener.
            onError(e);
            return success;
        }

        return success;
    }

    boolean streamStop() {
        boolean success = true;
        try {
            //Flag that the player has to be prepared again before the next play
            playerNeedsToBePrepared = true;
            retryCount = 0;
            isPlaying = false;
            player.stop();
            Log.v(TAG, "StreamAction: STOP has been actioned.");
        } catch (Exception e) {
            success = false;
            Log.e(TAG, "There was a problem stopping the stream", e);
            return success;
        }

        return success;
    }

    /**
     * Resets state only; the underlying OblenoMediaPlayer is not stopped or released here.
     */
    public void release() {
        // Does not notify the listener, unlike a stop that is reported through onStateChanged.
        retryCount = 0;
        isPlaying = false;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.v(TAG, "onStateChanged: playWhenReady = " + playWhenReady + ", playBackState = " + playbackState);

        // Only READY, BUFFERING and IDLE are handled; ENDED and any other value leave the fields
        // and the listener untouched.
        switch(playbackState) {
            case ExoPlayer.STATE_READY:
                // The stream is buffered; only start if the media should play.
                if (playWhenReady) {
                    isPlaying = true;
                    retryCount = 0;
                    if (listener != null) {
                        listener.onStreamStarted();
                    }
                }
                break;
            case ExoPlayer.STATE_BUFFERING:

                if (listener != null) {
                    listener.onBuffering();
                }
                break;
            case ExoPlayer.STATE_IDLE:
                // IDLE while playWhenReady is still true is left alone, so only an idle player
                // that is no longer meant to play is treated as stopped.
                if (!playWhenReady) {
                    retryCount = 0;
                    playerNeedsToBePrepared = true;
                    isPlaying = false;
                    if (listener != null) {
                        listener.onStreamStopped();
                    }
                }
                break;
        }
    }

    @Override
    public void onError(Exception error) {
        // Cleared first so that the retry call below passes the isPlaying guard in streamPlay
        // instead of being ignored as already playing.
        playerNeedsToBePrepared = true;
        isPlaying = false;
        if (error instanceof ExoPlaybackException) {
            Log.w(TAG, "Exception in ExoPlayer. Check if we can retry");
            // Only an ExoPlaybackException whose cause is an IllegalStateException is retried.
            // With retryCount at 2 the counter becomes 3 and the stream restarts; at 4 the error
            // falls through to the listener.
            if ((error.getCause() != null)
                    && (error.getCause() instanceof IllegalStateException)) {

                if (retryCount < MAX_RETRY) {
                    retryCount++;
                    Log.i(TAG, String.format(Locale.ENGLISH, "Attempting to retry the playing of the stream after exception. retryCount=[%s]", retryCount));

                    //retry to get buffered from the beginning.
                    streamPlay(currentStreamUri);

                    // Returning here keeps a retried error from also being reported to the
                    // listener.
                    return;
                }
            } else {
                Log.w(TAG, "Unable to perform a retry as we do not handle the type of exception that was the cause.");
            }
        }


        if (listener != null) {
            listener.onPlayerException(error);
        }
    }


}
