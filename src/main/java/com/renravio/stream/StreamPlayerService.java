package com.renravio.stream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;
import com.renravio.stream.player.spoledge.aacdecoder.IcyUrlStreamHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A multimedia interface service that can start and stop playing a stream. Communication with the service should be
 * performed over sending intents to the service.
 * <p/>
 * This service manages the player instance, listeners and notifications.
 */
public class StreamPlayerService extends Service implements StreamPlayerListener {

    static final String TAG = "StreamPlayerService";
    /**
     * Notification actions, initiateShutDown and the CLOSE intent all build their intents from
     * this class, so a subclass registered through setCustomStreamPlayerServiceClass receives
     * those commands instead. The field is static, so the last value set applies to every instance
     * in the process.
     */
    protected static Class streamPlayerServiceClass = StreamPlayerService.class;
    public static final int NOTIFICATION_ID = 100;
    public static final String STREAM_CHANNEL_ID = "miretix_stream";
    /**
     * The stream player service binder that will be passed on to all consumers/service listeners when binding.
     */
    private final IBinder binder = new StreamPlayerServiceBinder();
    //Private fields below
    //Stream file source
    private String streamUrlHigh;
    private String streamUrlLow;
    //Listeners & reference to this context
    List<StreamPlayerServiceListener> listeners = new ArrayList<StreamPlayerServiceListener>();
    private Context currentContext;
    //Current song
    private Song currentSong;
    //State
    private StreamState playerState = StreamState.Paused;
    private boolean updateLockScreen = true;
    //Media Components
    public boolean muted;
    boolean handlingNetWorkChangedEvent = false;
    private Timer streamUnloader;
    boolean unloaderRun;
    private StreamPlayer streamPlayer;
    private AudioManager audioManager;
    private MediaSessionCompat sessionCompat;
    //Connectivity
    private boolean wifiOnly;
    private boolean handlingNetworkChanges;
    private NetworkInfo.State lastNetworkState;
    private MediaButtonReceiver mediaButtonBroadcastReceiver;
    private boolean audioFocusRegistered;
    private boolean changeStreamSourceAndPlay = false;
    private Intent changeStreamSourceAndPlayIntent = null;
    private NetworkChangedEventQueue networkChangedEventQueue;
    /**
     * The queue hands over one event at a time. The event stays pending until
     * networkChangedEventQueue.handled() is called, either by handleNetworkStateChanged for
     * ignored states and for events the player does not react to, or by onStreamStarted or
     * onStreamStopped once the player reacts. If any path that sets handlingNetWorkChangedEvent
     * never reaches handled(), later events may never be delivered.
     */
    private NetworkChangedEventReadyCallback networkChangedEventReadyCallback = event -> {
        if (!event.isHandled()) {
            handlingNetWorkChangedEvent = true;
            // The queue calls back on its own thread; the player is driven on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> handleNetworkStateChanged(event.getNetworkState()));
        } else {
            Log.d(TAG, String.format(Locale.ENGLISH, "Network state change has already been handled. state=[%s]", event.getNetworkState()));
        }
    };
    /**
     * Responsible for reacting to audio focus changes
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        private static final int STATE_NONE = -1;
        private static final int PRE_ATTENTUANTION_VOLUME_NONE = -1;

        private int previousFocusState = STATE_NONE;
        private int volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;

        public void onAudioFocusChange(int focusChange) {
            //Lets log the state transitions, for posterities sake
            Log.i(TAG, (previousFocusState != STATE_NONE ? String.format("AudioFocusChangedState - AudioFocusState: [%s] PreviousFocusState: [%s]", focusChange, previousFocusState) : String.format("AudioFocusChangedState - AudioFocusState: [%s]", focusChange)));
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    if (isMuted()) {
                        unmute();
                    }
                    if (volumePreAttenuation != PRE_ATTENTUANTION_VOLUME_NONE) {
                        setVolume(volumePreAttenuation);
                        volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i(TAG, "Beginning shut down process - releasing player resources...");
                    // On a permanent loss the stream is stopped before focus is abandoned.
                    // unregisterAudioFocus is also called from onStreamStopped, so by this point
                    // it may only log that focus is not registered.
                    streamStop();
                    //guaranteed that we're no longer playing, so the audio focus can be released
                    Log.i(TAG, "Abandon audio focus");
                    unregisterAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss mutes the stream without scheduling the 10 second unloader,
                    // so the stream stays loaded and unmute resumes it at once.
                    mute(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //duck volume
                    if (getVolume() > 3) {
                        volumePreAttenuation = getVolume();
                        setVolume(3);
                    }
                    break;
            }

            // Only GAIN and CAN_DUCK leave the saved volume untouched. GAIN consumes it itself,
            // and a repeated duck keeps the first saved level. Any other focus change drops it, so
            // a later GAIN after a full or transient loss does not restore the old volume.
            if (!(focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;
            }
        }
    };
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        private static final String TAG = "MediaSessionCallback";

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.w(TAG, String.format("onCommand - command: [%s] extras: [%s], receiver: [%s]", command, extras, cb));
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.w(TAG, String.format("onMediaButtonEvent - mediaButtonEvent: [%s]", mediaButtonEvent));
            // Returning false leaves media button events to the default MediaSessionCompat
            // handling, which turns them into the onPlay, onPause and onStop calls below.
            return false;
        }

        @Override
        public void onPlay() {
            Log.w(TAG, "onPlay");
            streamPlay();
        }

        @Override
        public void onPause() {
            Log.w(TAG, "onPause");
            streamStop();
        }

        @Override
        public void onStop() {
            Log.w(TAG, "onStop");
            streamStop();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.w(TAG, String.format("onCustomAction - action: [%s] extras: [%s]", action, extras));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service starting up");

        networkChangedEventQueue = new NetworkChangedEventQueue(networkChangedEventReadyCallback);
        registerIcyStreamHandler();

        // This seeds the state that handleNetworkStateChanged compares against, so an early
        // CONNECTED broadcast that matches the current state is ignored.
        lastNetworkState = Utils.isConnectedToNetwork(getApplicationContext()) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        Context context = getApplicationContext();

        String url;
        // The stream chosen last time takes priority over the built-in high quality URL. Both the
        // high and low URLs are set to the same value here, and streamPlay repeats this lookup.
        if (Utils.getLastPlayed(getApplicationContext())!= null) {
            url = Utils.getUri(Utils.getLastPlayed(getApplicationContext()), getApplicationContext());
        } else {
            url = context.getString(R.string.stream_url_high);
        }
        streamUrlLow = streamUrlHigh = url;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ComponentName sessionReceiverName = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

        // The media button receiver component is passed so that the session can route hardware
        // media buttons to it.
        sessionCompat = new MediaSessionCompat(getApplicationContext(), "StreamPlayerService", sessionReceiverName, null);
        sessionCompat.setCallback(sessionCallback);

        streamPlayer = new StreamPlayer(getApplicationContext());
        defaultLockScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(STREAM_CHANNEL_ID, getString(R.string.notificationAppName), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

    }

    private void registerIcyStreamHandler() {
        try {

            Log.d(TAG, "Setting the ICY stream handler.");

            // URL.setURLStreamHandlerFactory may be called only once per JVM, and a second call
            // throws an Error. Because onCreate runs again each time the service is recreated, the
            // Throwable is caught and ignored. Returning null for other schemes leaves http and
            // https on their default handlers.
            URL.setURLStreamHandlerFactory(scheme -> {

                if ("icy".equals(scheme)) {

                    return new IcyUrlStreamHandler();

                } else {

                    return null;
                }
            });

        } catch (Throwable ex) {
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Beginning destruction of service...");
        if (sessionCompat != null) {
            Log.d(TAG, "Releasing the MediaSession");
            sessionCompat.release();
        }

        if (networkChangedEventQueue != null) {
            Log.d(TAG, "Shutting down the network changed event queue");
            networkChangedEventQueue.shutDown();
        }

        Log.v(TAG, "releasing player resources");
        if (streamPlayer != null) {
            streamStop();
            streamPlayer.release();
            streamPlayer = null;
            Log.v(TAG, "Player resources have been released");
        } else {
            Log.w(TAG, "no player resources to release!");
        }
    }

    /**
     * Start the player service
     *
     * @param intent  the command intent
     * @param flags   service flags
     * @param startId start id
     * @return the resultant flags
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Responsible for responding to intent commands

        try {
            Log.i(TAG, String.format("onStartCommand received. intent=[%s]", intent));

            // A null intent is what the system passes on a sticky restart. Without an action or a
            // player there is nothing to do, so the service asks not to be restarted.
            if (intent == null || intent.getAction() == null || streamPlayer == null) {

                Log.w(TAG, String.format("Intent has no action and will be ignored - streamPlayer: [%s] intent: [%s]", streamPlayer, intent));

                return START_NOT_STICKY;
            }

            switch (intent.getAction()) {

                case Utils.ACTION_PLAYPAUSE:

                    if (isPlaying()) {
                        streamStop();
                    } else {
                        streamPlay();
                    }

                    break;

                case Utils.ACTION_PLAY:
                    configureFromIntent(intent);
                    streamPlay();
                    break;

                case Utils.ACTION_PAUSE:
                    streamStop();
                    break;
                case Utils.ACTION_MUTE:
                    mute();
                    break;
                case Utils.ACTION_ATTENUATE:
                    // Attenuation sets an absolute level of a quarter of the maximum, using
                    // integer division. For example, a maximum of 15 gives level 3. It does not
                    // scale the current volume.
                    int step = getMaxVolume() / 4;
                    setVolume(step);
                    break;
                case Utils.ACTION_CHANGE_VOLUME:
                    // -1 is the marker for a missing extra, so a caller cannot use it to ask for a
                    // volume of -1.
                    int volume = intent.getIntExtra(Utils.EXTRA_VOLUME, -1);

                    if (volume != -1) {
                        setVolume(volume);
                    } else {
                        Log.w(TAG, "Failed to extrapolate volume level from CHANGE_VOLUME action, command ignored");
                    }
                    break;
                case Utils.ACTION_VOLUME_HARDWARE:
                    notifyVolumeChanged();
                    break;
                case Utils.ACTION_WIFI_ONLY:
                    setWifiOnlyMode(true);
                    break;
                case Utils.ACTION_CONFIGURE:
                    configureFromIntent(intent);
                    break;

                // The new source is applied only after the player has stopped. onStreamStopped
                // reads the saved intent, reconfigures from it and plays again. If the player is
                // already paused, streamStop does not call onStreamStopped, so the restart waits
                // for the next stop.
                case Utils.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY:
                    Log.i(TAG, "Intent received to change stream source. Stopping player.");
                    changeStreamSourceAndPlay = true;
                    changeStreamSourceAndPlayIntent = intent;
                    streamStop();
                    break;
                case Utils.ACTION_ANOMOLY:
                    Bundle extras = intent.getExtras();
                    String information = extras != null && extras.containsKey(Utils.EXTRA_INFORMATION) ? extras.getString(Utils.EXTRA_INFORMATION) : Utils.bundleInfoToString(extras);
                    notifyListenersOfAnomaly(new AnomalyException(information));
                    break;
                case Utils.ACTION_CHANGE_STREAM:
                    String state = intent.getStringExtra(Utils.EXTRA_STATE);
                    // valueOf throws for a missing or unknown EXTRA_STATE. The outer catch logs
                    // this, and the event is never queued.
                    networkChangedEventQueue.add(new NetworkChangedEvent(NetworkInfo.State.valueOf(state)));
                    break;
                case Utils.ACTION_CLOSE:
                    Log.i(TAG, "Beginning shut down process - releasing player resources...");
                    // The queue is shut down first so that no network event can restart playback
                    // while the service is being torn down.
                    if (networkChangedEventQueue != null) {
                        networkChangedEventQueue.shutDown();
                    }
                    streamStop();
                    // The player listener is removed before the state is forced to Paused, so late
                    // player callbacks cannot move the state back to playing during shutdown.
                    streamPlayer.unregisterStreamPlayerListener();
                    playerState = StreamState.Paused;
                    //guaranteed that we're no longer playing, so the audio focus can be released
                    Log.i(TAG, "Abandon audio focus");
                    handlingNetworkChanges = false;
                    unregisterAudioFocus();
                    Log.i(TAG, "Beginning shut down process - notifying any listeners of termination process");
                    // The listeners are walked backwards so that a listener which removes itself
                    // in onServiceTermination does not shift the entries still to be visited.
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        StreamPlayerServiceListener listener = listeners.get(i);
                        Log.v(TAG, String.format("Notifying listener of service termination: %s", listener));
                        listener.onServiceTermination();
                    }
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                    Log.i(TAG, "Shutting down StreamPlayerService");
                    // Passing true removes the foreground notification together with foreground
                    // status. The explicit cancel above also clears it when the service was not in
                    // the foreground.
                    stopForeground(true);
                    stopSelf();
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("Stream player service command: [%s]", intent), e);
        }

        return START_NOT_STICKY;
    }

    private void configureFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Only the presence of the key matters. Its value is ignored, and wifi-only mode
            // cannot be turned off this way.
            if (extras.containsKey(Utils.EXTRA_WIFI_ONLY)) {
                setWifiOnlyMode(true);
            }
            // These URLs are overwritten on the next streamPlay, which sets both of them again
            // from the last played stream or the default. So they only last until that call.
            if (extras.containsKey(Utils.EXTRA_WIFI_STREAM_HIGH)) {

                setStreamUrlHigh(extras.getString(Utils.EXTRA_WIFI_STREAM_HIGH));
            }
            if (extras.containsKey(Utils.EXTRA_WIFI_STREAM_LOW)) {
                setStreamUrlLow(extras.getString(Utils.EXTRA_WIFI_STREAM_LOW));
            }
            if (extras.containsKey(Utils.EXTRA_SET_LOCK_SCREEN)) {
                this.updateLockScreen = extras.getBoolean(Utils.EXTRA_SET_LOCK_SCREEN, true);
            }
            if (extras.containsKey(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE)) {
                setCustomStreamPlayerServiceClass(extras.getString(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE));
            }
        }
    }

    public void handleNetworkStateChanged(NetworkInfo.State state) {

        // Avoid weird connected, connected events - only respond if connection state changed
        if (state.compareTo(lastNetworkState) == 0) {
            Log.d(TAG, "Network state has not changed. Ignoring the network changed event and setting it to handled.");
            networkChangedEventQueue.handled();
            return;
        }

        // The state is recorded before the transitional states are filtered out, so a CONNECTING
        // event followed by CONNECTED is still seen as a change.
        lastNetworkState = state;

        Log.v(TAG, String.format("handleNetworkStateChanged - networkState: [%s] handlingNetworkChanges: [%s]", state, handlingNetworkChanges));

        if (state.compareTo(NetworkInfo.State.CONNECTING) == 0 || state.compareTo(NetworkInfo.State.DISCONNECTING) == 0) {
            Log.w(TAG, String.format("handleNetworkStateChanged - state change ignored. Can't perform command while in state: %s. Setting event to handled.", state));

            //Transitional states are ignored
            networkChangedEventQueue.handled();
            return;
        }

        // Playback resumes on reconnect only when this service stopped it because of a network
        // loss. streamPlay clears handlingNetworkChanges again on success.
        if (NetworkInfo.State.CONNECTED == state) {
            if (handlingNetworkChanges) {
                Log.v(TAG, "handleNetworkStateChanged - resuming playback...");
                streamPlay();
            }
        } else if (NetworkInfo.State.DISCONNECTED == state && isPlaying()) {
            Log.v(TAG, "handleNetworkStateChanged - Stopping playback, NOTE: due to loss of network");
            handlingNetworkChanges = true;
            streamStop();
        } else {
            Log.v(TAG, "handleNetworkStateChanged - Ensuring that there is no playback");
            streamStop();
        }

        // Nothing to resume, already paused or a failed play: neither onStreamStarted nor
        // onStreamStopped released the event, so it is released here.
        if (handlingNetWorkChangedEvent) {
            handlingNetWorkChangedEvent = false;
            networkChangedEventQueue.handled();
        }
    }

    /**
     * Resolve the stream url & start the player
     */
    public synchronized CommandResult streamPlay() {

        // The player can be null after onDestroy, or after a failure when it was created. The
        // player is rebuilt on demand.
        if (streamPlayer == null) {
            Log.e(TAG, "streamPlayer is null, Instantiating...");
            streamPlayer = new StreamPlayer(getApplicationContext());
        }

        // The service registers itself again on every play because CLOSE unregisters it.
        streamPlayer.registerStreamPlayerListener(StreamPlayerService.this);
        sessionCompat.setActive(true);

        CommandResult result;

        //Ensure that we're in the right mode

        if (isWifiOnlyModeEnabled() && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {
            result = CommandResult.WifiOnly;
        } else {
            String url;
            Context context = getApplicationContext();
            if (Utils.getLastPlayed(getApplicationContext()) != null) {
                url = Utils.getUri(Utils.getLastPlayed(getApplicationContext()), getApplicationContext());
            } else {
               url = context.getString(R.string.stream_url_high);

            }

            streamUrlLow = streamUrlHigh = url;

            // Wifi selects the high URL and other connections the low one. Both hold the same
            // value because of the line above, so the choice has no effect at present.
            String mediaFile = Utils.isConnectedToWifi(getApplicationContext()) ? streamUrlHigh : streamUrlLow;
            Log.e("*****Stream Found*****",String.valueOf(streamUrlHigh));
            if (streamPlayer.streamPlay(mediaFile)) {

                registerAudioFocusIfNecessary();

                result = CommandResult.Success;

                // We need to guard against the case that we are waiting for play command but invoked internally from stop
                if (playerState != StreamState.Playing) {
                    onStreamStarted();
                }

                // Any successful play, user-started or automatic, stops a later CONNECTED event
                // from auto-resuming.
                handlingNetworkChanges = false;

                //Ensure that we are no longer in mute mode
                if (isMuted()) {
                    unmute();
                }
            } else {
                result = CommandResult.Failure;
            }
        }

        return result;
    }

    /**
     * Stop the existing player
     */
    public synchronized CommandResult streamStop() {

        CommandResult result = CommandResult.Success;

        if (streamPlayer != null) {

            boolean operationSucceeded = streamPlayer.streamStop();

            // We need to guard against the case that we are waiting for stop command but invoked internally from stop
            if (playerState != StreamState.Paused) {
                onStreamStopped();
            }

            if (!operationSucceeded) {
                result = CommandResult.Failure;
            }

        } else {
            Log.w(TAG, "Stop command ignored because stream player is null!");
        }

        sessionCompat.setActive(false);

        return result;
    }

    public StreamState getState() {
        return playerState;
    }

    /*
     * Check if the player is playing now
     */
    public boolean isPlaying() {
        return playerState == StreamState.Buffering || playerState == StreamState.Playing;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Mute the stream and indicate that the stream should unload after a 10 second time out
     */
    public void mute() {
        mute(true);
    }

    /**
     * Mute the stream and potentially unload the stream
     *
     * @param shouldUnload true if the stream should be unloaded else false
     */
    public void mute(boolean shouldUnload) {
        Log.v(TAG, "StreamAction: MUTE");

        try {
            if (!muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                muted = true;
                if (shouldUnload) {
                    initializeUnloader();
                }

                for (StreamPlayerServiceListener listener : listeners) {
                    listener.onMute();
                }
            } else {
                Log.w(TAG, String.format("streamMute command ignored. muted: [%s]", muted));
            }
        } catch (Exception e) {
            Log.e(TAG, "There was a problem while muting the stream", e);
        }
    }

    /**
     * Unmute a stream. Initiates preparing the stream if it's required.
     */
    public void unmute() {
        Log.v(TAG, "StreamAction: UNMUTE");

        try {
            if (muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                muted = false;

                // If the unloader is still pending, cancelling it is enough because the stream is
                // still loaded. If it has already stopped the stream, or no unloader exists, the
                // player is reloaded and restarted. This also happens after a transient-loss mute.
                if (streamUnloader != null && !unloaderRun) {
                    cancelUnloader();
                } else {
                    reloadPlayer();
                }
            } else {
                Log.w(TAG, String.format("streamUnmute command ignored. muted: [%s]", muted));
            }
        } catch (Exception e) {
            Log.e(TAG, "There was a problem while muting the stream", e);
        }

        // Listeners are notified even when the stream was not muted and the call was ignored.
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onUnMute();
        }
    }

    /**
     * This method will schedule a stream to unload after 10 seconds. No Timeout occurs if it is cancelled prior to the timeout period. This should be used when streams are to be muted because there is no immediate need to have the stream ready for playing.
     */
    private void initializeUnloader() {
        // If the unloader is null, we can set it off. Otherwise we will leave it going.
        if (streamUnloader == null) {
            // Timer callbacks run on the timer's own thread. streamStop is synchronized, but
            // unloaderRun and streamUnloader are read and written without a lock.
            streamUnloader = new Timer();
            unloaderRun = false;
            Log.v(TAG, String.format("Stream muted, initializing stream unloader to occur in %s seconds", 10));
            streamUnloader.schedule(new TimerTask() {
                @Override
                public void run() {
                    streamStop();
                    unloaderRun = true;
                    Log.i(TAG, "Stream unloader run has executed & the stream has been paused");
                }
            }, 10000);
        }
    }

    /**
     * Cancel the stream unloader.
     */
    private void cancelUnloader() {
        Log.v(TAG, "StreamAction: Cancel unloader");
        if (streamUnloader != null) {
            streamUnloader.cancel();
            streamUnloader.purge();
            streamUnloader = null;
            unloaderRun = false;
            Log.i(TAG, "Unloader Cancelled");
        } else {
            Log.w(TAG, "Unloader is null, perhaps this is being called unintentionally?");
        }
    }

    /**
     * Reload the player
     */
    private void reloadPlayer() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        unloaderRun = false;
        // The timer reference is dropped without a cancel. This is safe only after the task has
        // run or when no timer exists.
        streamUnloader = null;
        streamPlay();
    }

    public int getVolume() {
        // Muting is done through setStreamMute, so the system volume still holds the old level.
        // Reporting 0 keeps listeners consistent with what is heard.
        return muted ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // The volume is an absolute system index between 0 and getMaxVolume. Flags of 0 mean no
        // system UI or sound is shown for the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void setStreamUrlHigh(String streamUrlHigh) {
        this.streamUrlHigh = streamUrlHigh;
    }

    public void setStreamUrlLow(String streamUrlLow) {
        this.streamUrlLow = streamUrlLow;
    }

    protected static void setCustomStreamPlayerServiceClass(String customStreamPlayerServiceClassName) {
        try {
            streamPlayerServiceClass = Class.forName(customStreamPlayerServiceClassName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found", e);
        }
    }

    protected static void setCustomStreamPlayerServiceClass(Class customStreamPlayerServiceClass) {
        streamPlayerServiceClass = customStreamPlayerServiceClass;
    }

    protected static Class getStreamPlayerServiceClass() {
        return streamPlayerServiceClass;
    }

    public void setWifiOnlyMode(boolean wifiOnly) {
        Log.i(TAG, String.format("WifiOnlyMode is now %s", (wifiOnly ? "enabled" : "disabled")));
        this.wifiOnly = wifiOnly;

        if (isPlaying() && wifiOnly && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {

            Log.i(TAG, "Stopping playback due to wifi only mode being enabled");
            streamStop();
        }
    }

    public boolean isWifiOnlyModeEnabled() {
        return wifiOnly;
    }

    /**
     * Notify the listeners that the volume has changed
     */
    private void notifyVolumeChanged() {
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onVolumeChanged(getVolume());
        }
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Notify all listeners that the stream player state has changed
     *
     * @param state the {@code StreamState}
     */
    private void notifyListenersOfPlayerStateChange(StreamState state) {
        Log.v(TAG, String.format("Statechange: %s", state));
        // Only update the state and notify listeners if it has changed

        if (this.playerState != state) {
            this.playerState = state;

            // Notify all listeners
            for (StreamPlayerServiceListener listener : listeners) {
                listener.onStreamPlayerStateChanged(this.playerState);
            }
        } else {
            Log.v(TAG, "State update notification not sent cause state hasn't changed");
        }
    }

    private void notifyListenersOfAnomaly(Throwable throwable) {
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onStreamPlayerServiceAnomaly(throwable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        //register to the player notifications
        streamPlayer.registerStreamPlayerListener(this);
        return binder;
    }

    private void setSessionCompatState(int state) {
        PlaybackStateCompat.Builder compat = new PlaybackStateCompat.Builder();
        // A position of -1 marks the playback position as unknown, which suits a live stream. The
        // speed is 1.
        compat.setState(state, -1, 1);
        compat.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP);
        sessionCompat.setPlaybackState(compat.build());
    }

    @Override
    public void onStreamStarted() {
        notifyListenersOfPlayerStateChange(StreamState.Playing);
        updateSongAndNotifyListeners(currentSong);
        setSessionCompatState(PlaybackStateCompat.STATE_PLAYING);

        // A play started for a network event releases the queue for the next event only once the
        // stream actually starts.
        if (this.handlingNetWorkChangedEvent) {
            handlingNetWorkChangedEvent = false;
            networkChangedEventQueue.handled();
        }
    }

    @Override
    public void onStreamStopped() {

        notifyListenersOfPlayerStateChange(StreamState.Paused);
        setSessionCompatState(PlaybackStateCompat.STATE_STOPPED);

        //guaranteed that we're no longer playing, so the audio focus can be released
        unregisterAudioFocus();
        Context context = getApplicationContext();
        String text = context.getString(R.string.paused);
        updateNotification(context, text, false);
        // Passing false leaves the paused notification visible while the service drops foreground
        // status.
        stopForeground(false);

        //this should call release where necissary
        streamPlayer.release();

        if (changeStreamSourceAndPlay) {
            Log.i(TAG, String.format("Stream source urls must change and player must restart. Intent=[%s]", changeStreamSourceAndPlayIntent));
            configureFromIntent(changeStreamSourceAndPlayIntent);
            changeStreamSourceAndPlay = false;
            changeStreamSourceAndPlayIntent = null;
            streamPlay();
        }

        if (this.handlingNetWorkChangedEvent) {
            this.handlingNetWorkChangedEvent = false;
            networkChangedEventQueue.handled();
        }
    }

    @Override
    public void onBuffering() {
        notifyListenersOfPlayerStateChange(StreamState.Buffering);
        setSessionCompatState(PlaybackStateCompat.STATE_BUFFERING);
    }

    @Override
    public void onPlayerException(Throwable ex) {
        notifyListenersOfPlayerStateChange(StreamState.Paused);
        setSessionCompatState(PlaybackStateCompat.STATE_ERROR);
        for (StreamPlayerServiceListener l : listeners) {
            l.onPlayerException(ex);
        }
    }

    private String buildNotificationText() {
        String text = "";

        if (currentSong != null) {
            if (!TextUtils.isEmpty(currentSong.track)) {
                text = !TextUtils.isEmpty(currentSong.artist) ? currentSong.track + " - " + currentSong.artist : currentSong.track;
            } else if (!TextUtils.isEmpty(currentSong.artist)) {
                text = currentSong.artist;
            }
        }

        return text;
    }

    /**
     * Update the song, notification, and notify listeners
     *
     * @param song the song info object
     */
    @Override
    public void onSongChanged(Song song) {
        changeSongMeta(song, updateLockScreen);
    }

    /**
     * Update the song and notification and notify listeners
     *
     * @param song    The {@code Song} instance
     */
    private void updateSongAndNotifyListeners(Song song) {
        this.currentSong = song;

        boolean successForegroundStart = false;

        // Show notification
        if (song != null) {

            String text = buildNotificationText();
            Notification notification = updateAndReturnNotification(getApplicationContext(), text, isPlaying());

            if (notification != null) {

                // On Q and later, a separate media-playback foreground notification with id 2 and
                // its own channel is posted. The detailed notification built above is not shown as
                // the foreground one on these versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startMyOwnForeground();
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                successForegroundStart = true;

            } else {
                successForegroundStart = false;
            }
        }

        for (StreamPlayerServiceListener listener : listeners) {
            listener.onSongChanged(song, successForegroundStart);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.miretix.jacarandafm";
        String channelName = "Foreground Service";
        // IMPORTANCE_NONE keeps this channel's notification silent and hidden. Creating the
        // channel again with the same id has no effect after the first time.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Radio Playing in background")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        int notification_id = 2;
        startForeground(notification_id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /**
     * Change the song meta information and notify listeners
     *
     * @param song the {@code Song} instance
     */
    public void changeSongMeta(Song song) {
        changeSongMeta(song, false);
    }

    /**
     * Change the song meta information and album art for the UI and lock screen
     *
     * @param currentSong      The {@code Song}
     * @param updateLockScreen When true, updates the album art & song meta info for the lock screen as well
     */
    public void changeSongMeta(final Song currentSong, final boolean updateLockScreen) {
        // Album art is downloaded over the network, so the work runs off the main thread. All
        // errors are swallowed and logged, and updateSongAndNotifyListeners, with its
        // startForeground call, runs on this background thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    updateSongAndNotifyListeners(currentSong);

                    if (updateLockScreen) {

                        if (currentSong != null) {
                            updateLockScreenAlbumArt(currentSong);
                        } else {
                            defaultLockScreen();
                        }
                    }
                } catch (Throwable t) {
                    Log.i(TAG, "There was a problem updating the current song info");
                }
                return null;
            }
        }.execute();
    }

    /**
     * Change the song metadata and album art for the lock screen
     *
     * @param song          The {@code Song}
     * @param albumArtUrl The absolute path to an album art file or Url
     */
    public void changeSongMeta(final Song song, final String albumArtUrl) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    updateSongAndNotifyListeners(song);
                    // A null song throws here, and the catch only logs it.
                    updateLockScreenAlbumArt(song.artist, song.track, albumArtUrl);
                } catch (Throwable t) {
                    Log.e(TAG, "There was a problem updating the current song info", t);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Close the notification and shutdown the service
     */
    public void initiateShutDown() {
        //This will cause the service itself to go down
        Intent serviceIntent = new Intent(this, getStreamPlayerServiceClass());
        serviceIntent.setAction(Utils.ACTION_CLOSE);
        this.startService(serviceIntent);
    }

    /**
     * Download, update the lock screen album art and song metadata with a downloaded album art file
     *
     * @param song The {@code Song} to source the album art for
     */
    public void updateLockScreenAlbumArt(Song song) {
        String albumArtUrl = null;
        try {
            Log.i(TAG, "Sourcing album art for lock screen...");

            albumArtUrl = AlbumArtUtil.getAlbumArt(song);

            if (!TextUtils.isEmpty(albumArtUrl)) {

                updateLockScreenAlbumArt(song.artist, song.track, albumArtUrl);

            } else {
                Log.v(TAG, "No album art found...");
                defaultLockScreen();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("There was a problem downloading album art - albumArtUrlString: [%s]", albumArtUrl), e);
            defaultLockScreen();
        }
    }

    /**
     * Download the album art from the given url and update the lock screen with it.
     *
     * @param artist        The song's artist
     * @param track         The song
     * @param albumArtUrl The absolute albumArtUrl to the album art file or Url
     */
    public void updateLockScreenAlbumArt(String artist, String track, String albumArtUrl) {

        try {
            Log.i(TAG, String.format("Updating the lock screen with album art: %s", albumArtUrl));

            InputStream stream = null;
            URL url = new URL(albumArtUrl);
            URLConnection connection = url.openConnection();
            stream = connection.getInputStream();

            Bitmap albumImage = BitmapFactory.decodeStream(stream);
            stream.close();

            if (albumImage != null) {

                updateLockScreenAlbumArt(artist, track, albumImage);
            } else {
                Log.e(TAG, "Invalid image, reverting to default lock screen image...");
                defaultLockScreen();
            }

        } catch (Exception e) {

            Log.e(TAG, String.format("There was a problem updating lock screen imagery, reverting to default lockscreen image - albumArtUrlString: [%s]", albumArtUrl), e);
            defaultLockScreen();
        }
    }

    /**
     * Update the lock screen album art & song info
     *
     * @param artist     The song's artist
     * @param track      The song's track name
     * @param albumImage The album art bmp image
     */
    public void updateLockScreenAlbumArt(String artist, String track, Bitmap albumImage) {

        try {
            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();

            if (!TextUtils.isEmpty(artist)) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            }

            if (!TextUtils.isEmpty(track)) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track);
            }

            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumImage);
            sessionCompat.setMetadata(metadata.build());
        } catch (Exception e) {

            Log.e(TAG, String.format("There was a problem updating lock screen imagery with supplied bitmap, reverting to default lockscreen image - albumImage: [%s]", albumImage), e);
            defaultLockScreen();
        }
    }


    /**
     * Set the default lock screen image and song info
     */
    public void defaultLockScreen() {
        Log.i(TAG, "defaulting lock screen");
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(this.getResources(), R.drawable.lockscreen));
        sessionCompat.setMetadata(metadata.build());
    }


    /**
     * Register required receivers in order to handle most stream functions
     */
    private void registerAudioFocusIfNecessary() {

        if (!audioFocusRegistered) {
            Log.v(TAG, "Requesting audio focus & registering receivers");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

            // bluetooth
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            //Handling volume updates from the hardware itself
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

            //Register the media button receiver
            mediaButtonBroadcastReceiver = new MediaButtonReceiver();
            // Network, Bluetooth and volume broadcasts are registered together with focus. All of
            // them are dropped in unregisterAudioFocus, so they are only active while the stream
            // plays or waits for the network to return.
            registerReceiver(mediaButtonBroadcastReceiver, intentFilter);

            Log.v(TAG, "Registering event receiver & remote control client, & requesting audio focus");

            int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "Audio request granted!");
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.w(TAG, "Failed to get audio focus");
            } else {
                Log.i(TAG, "Audio focus granted, but delayed...");
            }

            // The flag is set whatever focus result was returned, so a failed request is not
            // retried until focus is unregistered.
            audioFocusRegistered = true;
        }
    }

    /**
     * When we no longer need to use the audio focus, we should abandon it & release the receivers.
     */
    void unregisterAudioFocus() {
        Log.v(TAG, "Abandoning audio focus & releasing receivers");

        // A stop on network loss keeps focus and the receivers, whose connectivity broadcast
        // resumes playback when the network returns.
        if (audioFocusRegistered && !handlingNetworkChanges) {
            try {
                // If the receiver is already unregistered, the IllegalArgumentException is caught
                // so that focus is still abandoned.
                unregisterReceiver(mediaButtonBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Media button broadcast receiver was not registered. Cannot unregister", e);
            }

            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioFocusRegistered = false;
        } else {
            Log.w(TAG, "Audio focus not registered!");
        }
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    /**
     * Building the notification. This is a multi step process
     *
     * @param context   The {@code Context}
     * @param text      The notification text
     * @param isPlaying State of the player. true=playing, false=pause
     */
    private void updateNotification(Context context, String text, boolean isPlaying) {

        Notification notification = updateAndReturnNotification(context, text, isPlaying);

        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @TargetApi(11)
    private Notification updateAndReturnNotification(Context context, String text, boolean isPlaying) {

        PendingIntent openAppPendingIntent;

        // currentContext is never assigned in this class, so the launch intent branch is the one
        // used. A package with no launcher activity gets no notification, and foreground start is
        // reported as failed.
        if (currentContext == null) {

            // No bound application to access, so the package's launch intent is used.
            Intent openAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Ensure there is an intent available
            if (openAppIntent == null) {

                return null;
            }

            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is 0 with FLAG_UPDATE_CURRENT, so each new notification replaces
            // the extras of the earlier pending intent.
            openAppPendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{openAppIntent}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            Intent bIntent = new Intent(currentContext, currentContext.getClass());
            bIntent.setAction(Intent.ACTION_MAIN);
            bIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            bIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openAppPendingIntent = PendingIntent.getActivity(this, 0, bIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Create actions that will be available from the notification panel
        NotificationCompat.Action actionPause = isPlaying ? generateAction(context, R.drawable.ic_pause_white_24dp, context.getString(R.string.notification_command_pause), Utils.ACTION_PAUSE) : generateAction(context, R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.notification_command_play), Utils.ACTION_PLAY);

        // The notification is posted to STREAM_CHANNEL_ID. On O and later, that channel has to
        // exist for the notification to be shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STREAM_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large);
        builder.setLargeIcon(icon);

        if (supportsCompatMediaStyle()) {
            builder.setStyle(new  androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(sessionCompat.getSessionToken()));
        }

        builder.setContentTitle(context.getString(R.string.notificationAppName));
        builder.setContentText(text);
        builder.setOngoing(true);
        builder.addAction(actionPause);
        builder.addAction(generateAction(context, R.drawable.ic_clear_white_24dp, context.getString(R.string.notification_command_close), Utils.ACTION_CLOSE));
        builder.setContentIntent(openAppPendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        return builder.build();
    }

    /**
     * {@code MediaStyle} is not used on Huawei devices
     *
     * @return false on Huawei devices
     */
    public static boolean supportsCompatMediaStyle() {
        // toLowerCase uses the default locale, so the comparison can differ under locales with
        // special casing rules, such as Turkish.
        return !("huawei").equals(Build.MANUFACTURER.toLowerCase());
    }

    /**
     * Generate an action for the notification area
     *
     * @param context   The {@code Context}
     * @param icon      The drawable icon res
     * @param title     The title
     * @param intentAction The stream player service action
     */
    private static NotificationCompat.Action generateAction(Context context, int icon, String title, String intentAction) {
        Intent intent = new Intent(context, getStreamPlayerServiceClass());
        intent.setAction(intentAction);
        // Every action shares request code 1, and the intents differ only by action. PendingIntent
        // matching includes the action, so PLAY, PAUSE and CLOSE each stay distinct.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    public class StreamPlayerServiceBinder extends Binder implements StreamPlayerServiceMonitor {

        @Override
        public StreamPlayerService getService(Context context) {
            return StreamPlayerService.this;
        }

        @Override
        public void registerListener(StreamPlayerServiceListener listener) {
            // The list is a plain ArrayList that is iterated from background tasks and timer
            // threads. Adding or removing a listener while a notify loop runs can throw
            // ConcurrentModificationException.
            listeners.add(listener);
        }

        @Override
        public void removeListener(StreamPlayerServiceListener listener) {
            listeners.remove(listener);
        }
    }
}
