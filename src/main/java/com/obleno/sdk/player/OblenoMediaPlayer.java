/*
 * Declares the contract for a media player that attaches to an Android ViewGroup, plays podcasts,
 * stream URLs and ad responses, and reports progress to registered listeners. Playback can be
 * prepared from a URL or an AdResponse with a PlaybackType. It is then controlled through start,
 * pause, resume, seekTo and stop, and queried for position, duration and state. The nested
 * PlaybackListener, PlaybackType and PlayerState define the callbacks, the content kinds and the
 * states that getPlaybackState returns.
 */
package com.obleno.sdk.player;

import android.view.ViewGroup;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.csapi.AdResponse;

import java.util.List;

public interface OblenoMediaPlayer extends OblenoSimpleMediaPlayer {
    /**
     * Interface fields are implicitly public static final, and this one holds the simple name
     * "OblenoMediaPlayer".
     */
    String TAG = OblenoMediaPlayer.class.getSimpleName();
    
    void setView(ViewGroup viewGroup, boolean controllerAutoShow, boolean enableClickThru);
    
    void addListener(PlaybackListener playbackListener);
    
    void setAutoIntegration(boolean enabled);
    
    void setAdExtendedHandling(boolean adExtendedHandling);
    
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    
    PlaybackParameters getPlaybackParameters();
    
    void playPodcast(String url);
    
    /**
     * The prepare overloads take either a URL or an AdResponse. The PlaybackType is passed
     * explicitly, or, in the one-argument URL form, left to the implementation.
     */
    void prepare(String url, PlaybackType playbackType);
    
    void prepare(String url);
    
    void prepare(AdResponse adResponse, PlaybackType playbackType);
    
    void playAdResponse(AdResponse adResponse);
    
    void playStreamURL(String url);
    
    void playAISURL(String url, OblenoPlaybackSessionConfiguration oblenoPlaybackSessionConfiguration);
    
    void setUserAgent(String userAgent);
    
    void removeListener(PlaybackListener playbackListener);
    
    void resume();
    
    void seekTo(long positionMs);
    
    void setPlayWhenReady(boolean playWhenReady);
    
    long getBufferedPosition();
    
    long getDuration();
    
    PlayerState getPlaybackState();
    
    boolean getPlayWhenReady();
    
    void release();
    
    void removeView();
    
    void stop();
    
    void start();
    
    void pause();
    
    boolean isLoading();
    
    boolean isPlaying();
    
    String getMediaUrl();
    
    void switchToView(ViewGroup viewGroup);
    
    /**
     * Nested interfaces are implicitly static, so implementations need no enclosing player
     * instance.
     */
    public interface PlaybackListener {
        void onPlayerStateChanged(boolean playWhenReady, PlayerState playerState);
        
        void onLoadingChanged(boolean isLoading);
        
        void onPlayerError(Exception exception);
        
        void onMetadata(List<MetadataItem> list);
        
        void onStarted(String url);
        
        void onStopped();
        
        void onPaused();
        
        void onResumed();
        
        void onBuffering();
        
        void onSeekProcessed();
        
        void onEnded();
    }
    
    /**
     * Passed to the prepare overloads that take a URL or an AdResponse together with a type.
     */
    public enum PlaybackType {
        OTHER, PODCAST, CLIENT_SIDE, SERVER_SIDE
    }
    
    /**
     * Values returned by getPlaybackState and passed to onPlayerStateChanged.
     */
    public enum PlayerState {
        IDLE, BUFFERING, READY, ENDED, PAUSED, PLAYING, UNKNOWN
    }
}
