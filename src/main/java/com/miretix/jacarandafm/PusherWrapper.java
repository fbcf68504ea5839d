/*
 * Keeps the app connected to a Pusher channel, decodes the four audio-stream events received on it
 * and passes each decoded event to the matching handler held by StreamApplication. Either
 * connectAsync or the delayed reconnect runnable calls connect. connect starts the Pusher
 * connection, on a new thread or inline, and when Google Play Services are present it also
 * registers for native push and the "TalkingPoints" interest. The inner PusherConnectionListener
 * subscribes this object to the channel on CONNECTED. It schedules a retry on the Handler after a
 * disconnect that was not requested, or after an error code from 4100 to 4299. The flags
 * isConnecting, isSubscribing, isInRetryConnectionState and wasManualDisconnect are shared by
 * these paths to hold back duplicate connects, subscribes and retries, and disconnect sets the
 * manual flag so pending retries stand down.
 */
package com.miretix.jacarandafm;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.adapters.MetaDataDateTypeAdapter;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.record.event.TalkingPointEndingEvent;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.pusher.android.PusherAndroid;
import com.pusher.android.notifications.PushNotificationRegistration;
import com.pusher.android.notifications.interests.InterestSubscriptionChangeListener;
import com.pusher.android.notifications.tokens.PushNotificationRegistrationListener;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.Connection;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.Date;

/**
 * Acts as the ChannelEventListener given to pusher.subscribe, so onSubscriptionSucceeded and
 * onEvent are called back for the subscribed channel.
 */
public class PusherWrapper implements ChannelEventListener
{
    private static final String TAG = "PusherWrapper";

    /**
     * The first three retries go out 5 seconds after a failure; once reconnectAttempts reaches 3,
     * each retry waits 30 seconds.
     */
    private static final int RECONNECT_RETRY_SHORT_INTERVAL_SECONDS = 5;
    private static final int MAX_SHORT_RECONNECT_ATTEMPTS = 3;
    private static final int RECONNECT_RETRY_LONG_INTERVAL_SECONDS = 30;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * These names must match the ones passed to pusher.subscribe, the unbind calls in disconnect
     * and the switch cases in onEvent. An event missing from the subscribe call never reaches
     * onEvent.
     */
    private static final String EVENT_META_DATA_UPDATE = "io.miretix.audiostream.metadataupdate";
    private static final String EVENT_SHOW_UPDATE = "io.miretix.audiostream.showupdate";
    private static final String EVENT_TALKING_POINT_STARTING = "io.miretix.audiostream.recordenable";
    private static final String EVENT_TALKING_POINT_ENDING = "io.miretix.audiostream.recorddisable";

    /*
     * *************************************************************************************************
     * MEMBERS
     * *************************************************************************************************
     */
    private PusherAndroid pusher;
    /**
     * Null until subscribe first returns a channel. Holding a channel does not mean it is
     * subscribed, so isPusherSubscribed checks both.
     */
    private Channel pusherChannel;
    private int reconnectAttempts;
    /**
     * Set when a reconnect is scheduled. Cleared on CONNECTED, on a manual disconnect or when an
     * offline check finds no network. While it is true, connectAsync returns at once and leaves
     * the work to the scheduled runnable.
     */
    private boolean isInRetryConnectionState;
    /**
     * Set by disconnect and cleared at the start of every connect. Read by the reconnect runnable
     * and by the DISCONNECTED handling so a requested disconnect is not undone by a retry.
     */
    private boolean wasManualDisconnect;
    /**
     * Set just before pusher.connect and cleared by the listener on any state other than
     * CONNECTING, which keeps connect calls from overlapping.
     */
    private boolean isConnecting;
    /**
     * True from the start of subscribe until onSubscriptionSucceeded, or until subscribe throws
     * IllegalArgumentException.
     */
    private boolean isSubscribing;

    private Handler handler;
    private PusherConnectionListener pusherConnectionListener;
    /**
     * Posted by scheduleReconnect and removed by disconnect. It calls connect(false), so the
     * library connect runs on the Handler's thread rather than on a new one.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run()
        {
            LogUtil.d(TAG, "Reconnect interval has elapsed. About to try connect.");

            // Checked when the runnable fires, not when it was posted, so a disconnect after
            // posting still cancels the retry.
            if (!wasManualDisconnect)
            {
                connect(false);
            }
            else
            {
                LogUtil.d(TAG, "Will not attempt a reconnect as the manual disconnect has occurred.");
            }
        }
    };

    /*
     * *************************************************************************************************
     * CONSTRUCTORS
     * *************************************************************************************************
     */
    public PusherWrapper()
    {
        LogUtil.d(TAG, "Constructing new Pusher instance.");
        pusher = new PusherAndroid(getApiKey());
        reconnectAttempts = 0;
        // A Handler built without a Looper binds to the constructing thread's Looper. That thread
        // must therefore have one, and the reconnect runnable runs on it.
        handler = new Handler();
        // One listener instance is reused for every connect call, so the state it tracks spans
        // connections.
        pusherConnectionListener = new PusherConnectionListener();
    }

    /*
     * *************************************************************************************************
     * METHODS
     * *************************************************************************************************
     */
    private boolean playServicesAvailable()
    {
        try
        {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(StreamApplication.getApplication());
            if(result != ConnectionResult.SUCCESS)
            {
                Activity parentActivity = StreamApplication.getApplication().getCurrentActivity();
                if (googleAPI.isUserResolvableError(result) && parentActivity != null)
                {
                    googleAPI.getErrorDialog(parentActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                else
                {
                    LogUtil.i(TAG, "This device does not support push notifications");
                }
                return false;
            }
            return true;
        } catch (Exception ex)
        {
            LogUtil.i(TAG, "This device does not support push notifications");
            return false;
        }
    }

    private boolean isPusherSubscribed()
    {
        // False before the first subscribe, and also while the channel object exists but Pusher
        // has not confirmed the subscription.
        return pusherChannel != null && pusherChannel.isSubscribed();
    }

    private void subscribe()
    {
        // Both checks stop a second pusher.subscribe while one is pending or already done. onError
        // treats an "Existing subscription" message as a warning only.
        if (!isPusherSubscribed() && !isSubscribing)
        {
            isSubscribing = true;

            LogUtil.d(TAG, "Subscribing to the Pusher channel. channelName=[%s]", getSubscriptionChannel());
            try
            {
                pusherChannel = pusher.subscribe(getSubscriptionChannel(), this,
                        EVENT_META_DATA_UPDATE, EVENT_TALKING_POINT_STARTING, EVENT_TALKING_POINT_ENDING, EVENT_SHOW_UPDATE);
            } catch (IllegalArgumentException ex)
            {
                // Reset so a later CONNECTED can try again; pusherChannel keeps whatever it held
                // before.
                isSubscribing = false;
                LogUtil.e(TAG, "Error when trying to subscribe to the pusher channel.");
            }
        }
    }

    @Override
    public void onSubscriptionSucceeded(String s)
    {
        LogUtil.d(TAG, "Channel subscription succeeded. channelName=[%s]", s);
        // Clearing the guard here allows a fresh subscribe after a later reconnect, once
        // isPusherSubscribed is false again.
        isSubscribing = false;
    }

    @Override
    public void onEvent(String channelName, String eventName, String data)
    {
        // The whole raw payload is written to the debug log.
        LogUtil.d(TAG, "Pusher Channel event received. channelName=[%s] eventName=[%s] data=[%s]", channelName, eventName, data);

        Gson gson;
        TalkingPointEvent talkingPointEvent = null;
        TalkingPointEndingEvent talkingPointEndingEvent = null;
        CurrentPLayingSongInfo currentPLayingSongInfo = null;
        ShowEventContainer showEventContainer = null;

        // Each case builds its own Gson with the Date adapter that fits that event's date format.
        // If decoding throws, the exception is logged, the object stays null and the event is
        // dropped.
        switch (eventName)
        {
            // Show updates use SHOW_TIME_FORMAT, both talking-point events use
            // TALKING_POINT_DATE_FORMAT and metadata uses MetaDataDateTypeAdapter.
            case EVENT_SHOW_UPDATE:
                try
                {
                    gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.SHOW_TIME_FORMAT)).create();
                    showEventContainer = gson.fromJson(data, ShowEventContainer.class);
                } catch (Exception ex)
                {
                    LogUtil.e(TAG, "Invalid json. Could not construct the NowPlayingEvent object from the json. data=[%s]", ex, data);
                }

                // handleShowEvent also clears the stored current song before the show is
                // processed.
                if (showEventContainer != null) handleShowEvent(showEventContainer);
                break;
            case EVENT_META_DATA_UPDATE:

                try
                {
                    gson = new GsonBuilder().registerTypeAdapter(Date.class, new MetaDataDateTypeAdapter()).create();
                    currentPLayingSongInfo = gson.fromJson(data, CurrentPLayingSongInfo.class);
                } catch (Exception ex)
                {
                    LogUtil.e(TAG, "Invalid json. Could not construct the NowPlayingEvent object from the json. data=[%s]", ex, data);
                }

                if (currentPLayingSongInfo != null) handleNowPlayingEvent(currentPLayingSongInfo);
                break;
            case EVENT_TALKING_POINT_ENDING:
                try
                {
                    gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.TALKING_POINT_DATE_FORMAT)).create();
                    talkingPointEndingEvent = gson.fromJson(data, TalkingPointEndingEvent.class);
                } catch (Exception ex)
                {
                    LogUtil.e(TAG, "Invalid json. Could not construct the TalkingPointEndingEvent object from the json. data=[%s]", ex, data);
                }

                if (talkingPointEndingEvent != null) handleTalkingPointEndingEvent(talkingPointEndingEvent);
                break;

            case EVENT_TALKING_POINT_STARTING:
                try
                {
                    gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.TALKING_POINT_DATE_FORMAT)).create();
                    talkingPointEvent = gson.fromJson(data, TalkingPointEvent.class);
                } catch (Exception ex)
                {
                    LogUtil.e(TAG, "Invalid json. Could not construct the TalkingPointEvent object from the json. data=[%s]", ex, data);
                }

                if (talkingPointEvent != null) handleTalkingPointEvent(talkingPointEvent);
                break;
            // Event names outside the four constants are only logged.
            default:
                LogUtil.d(TAG, "Unhandled event received from Pusher. eventName=[%s]", eventName);
                break;
        }
    }

    public void connectAsync()
    {
        // Skips the call while a retry is scheduled, so the scheduled connect is not duplicated by
        // this one.
        if (isInRetryConnectionState)
        {
            LogUtil.d(TAG, "Already in retry connection state, will not attempt another connect.");
            return;
        }

        connect(true);
    }

    private void connect(boolean connectAsync) throws IllegalStateException
    {
        // Cleared even when the call is then ignored, so any connect attempt turns automatic
        // retries back on.
        wasManualDisconnect = false;

        if (isConnecting)
        {
            LogUtil.d(TAG, "Client is already connecting. Ignore this connect call.");
            return;
        }
        // When offline, nothing is scheduled and the push registration below is skipped as well.
        if (!StreamApplication.isConnectedToInternet())
        {
            LogUtil.d(TAG, "App is not connected to the internet. Ignoring the call to try and connect to pusher.");
            // no retry is queued, so a later connectAsync may connect again
            isInRetryConnectionState = false;
            return;
        }

        Connection connection = pusher.getConnection();
        // A connection is only started from DISCONNECTED or when there is no connection object.
        // CONNECTING, CONNECTED and other states go to the log branch, but the push registration
        // below still runs.
        if (connection == null || connection.getState() == ConnectionState.DISCONNECTED)
        {
            isConnecting = true;
            // The async path runs the blocking library connect on a new thread so the caller is
            // not held up; the retry path calls it inline on the Handler's thread.
            if (connectAsync)
            {
                Thread connectionThread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        pusher.connect(pusherConnectionListener, ConnectionState.ALL);
                    }
                });

                connectionThread.start();
            }
            else
            {
                pusher.connect(pusherConnectionListener, ConnectionState.ALL);
            }
        }
        else
        {
            LogUtil.d(TAG, "Cannot connect to pusher. ConnectionState=[%s]", connection.getState().toString());
        }

        // Runs on every connect call that gets past the isConnecting and offline checks, whatever
        // the connection state, so registerGCM can run more than once.
        if (CommonUtils.isGmsAvailable(StreamApplication.getApplication().getCurrentActivity()))
        {
            // Google Play Services are available
            final PushNotificationRegistration nativePusher = pusher.nativePusher();

            // The sender id comes from the app's string resources.
            String senderId = StreamApplication.getApplication().getResources().getString(R.string.gcm_defaultSenderId);

            try
            {
                PushNotificationRegistrationListener registrationListener = new PushNotificationRegistrationListener() {
                    @Override
                    public void onSuccessfulRegistration()
                    {
                        LogUtil.i(TAG, "Registration to GCM successful");

                        // The interest subscription is only made from inside the success callback,
                        // after device registration is done.
                        nativePusher.subscribe("TalkingPoints", new InterestSubscriptionChangeListener() {
                            @Override
                            public void onSubscriptionChangeSucceeded()
                            {
                                LogUtil.i(TAG, "Subscription to \"TalkingPoints\" succeeded");
                            }

                            @Override
                            public void onSubscriptionChangeFailed(int statusCode, String response)
                            {
                                LogUtil.i(TAG, "Subscription to \"TalkingPoints\" failed. Status code " + statusCode + " with response: " + response);
                            }
                        });
                    }

                    @Override
                    public void onFailedRegistration(int statusCode , String response)
                    {
                        LogUtil.i(TAG, "GCM Registration failed with code " + statusCode + " " + response);
                        // Registration failures are also recorded in Crashlytics as non-fatal
                        // exceptions carrying the status code and response.
                        FirebaseCrashlytics.getInstance().recordException(new UnsupportedOperationException("GCM Registration failed with code " + statusCode + " " + response));
                    }
                };

                nativePusher.registerGCM(StreamApplication.getApplication().getApplicationContext(), senderId, registrationListener);
            }
            catch (Exception ex)
            {
                // Catches exceptions thrown at once by registerGCM; failures reported later arrive
                // through onFailedRegistration instead.
                LogUtil.e(TAG, "GCM registration failed", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    public void disconnect()
    {
        // Set first so the DISCONNECTED callback caused by pusher.disconnect does not schedule a
        // reconnect, and any reconnect runnable that fires later does nothing.
        wasManualDisconnect = true;
        if (pusher != null)
        {
            LogUtil.d(TAG, "Un-subscribing from pusher channel [%s]", getSubscriptionChannel());

            if (pusherChannel != null)
            {
                // Only this listener's bindings are removed. pusherChannel keeps its reference.
                pusherChannel.unbind(EVENT_META_DATA_UPDATE, this);
                pusherChannel.unbind(EVENT_TALKING_POINT_STARTING, this);
                pusherChannel.unbind(EVENT_TALKING_POINT_ENDING, this);
                pusherChannel.unbind(EVENT_SHOW_UPDATE, this);
            }

            LogUtil.d(TAG, "Disconnecting from pusher");
            pusher.disconnect();
        }

        if (handler != null)
        {
            // Drops any pending reconnect runnable; together with the manual flag this stops
            // retries.
            handler.removeCallbacks(reconnectRunnable);
        }
        isInRetryConnectionState = false;
    }

    private void handleNowPlayingEvent(CurrentPLayingSongInfo currentPLayingSongInfo)
    {
        // Each handler is fetched from the StreamApplication singleton on every call, so the
        // application must already be created.
        StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(currentPLayingSongInfo);
    }

    private void handleShowEvent(ShowEventContainer showEventContainer)
    {
        LogUtil.d(TAG, "Show update pusher event received. This means there is no song currently playing. Clearing current song info.");
        // A show update means no song is playing, so the shared song info is set to null before
        // the show handler runs.
        StreamApplication.setCurrentSongInfo(null);
        StreamApplication.getApplication().getShowEventHandler().process(showEventContainer);
    }


    private void handleTalkingPointEvent(TalkingPointEvent talkingPointEvent)
    {
        StreamApplication.getApplication().getTalkingPointEventHandler().process(talkingPointEvent);
    }

    private void handleTalkingPointEndingEvent(TalkingPointEndingEvent talkingPointEndingEvent)
    {
        StreamApplication.getApplication().getTalkingPointEndingEventHandler().process(talkingPointEndingEvent);
    }

    /*
     * *************************************************************************************************
     * HELPERS
     * *************************************************************************************************
     */
    private static String getApiKey()
    {
        return "YOUR_PUSHER_APP_KEY";
    }

    private static String getSubscriptionChannel()
    {
        // This name is used for subscribe, for logging and in the text that onError compares
        // against.
        return "JACARANDAFM";
    }

    /*
     * *************************************************************************************************
     * INNER CLASSES
     * *************************************************************************************************
     */
    private class PusherConnectionListener implements ConnectionEventListener
    {
        @Override
        public void onConnectionStateChange(ConnectionStateChange change)
        {
            LogUtil.d(TAG, "Pusher connection state changed. previousConnectionState=[%s] currentConnectionState=[%s]",
                    change.getPreviousState().toString(), change.getCurrentState().toString());

            // Any state other than CONNECTING ends the connecting phase, including DISCONNECTED
            // after a failed attempt, so the next connect may proceed.
            if (change.getCurrentState() != ConnectionState.CONNECTING)
            {
                isConnecting = false;
            }

            switch (change.getCurrentState())
            {
                case CONNECTED:
                    // A successful connection leaves the retry state. The channel subscription is
                    // requested here so it happens only once connected.
                    isInRetryConnectionState = false;
                    if (!isSubscribing && !isPusherSubscribed())
                    {
                        subscribe();
                    }
                    else
                    {
                        LogUtil.d(TAG, "Busy subscribing or already subscribed to pusher channel. Not going to subscribe again. channel=[%s]", getSubscriptionChannel());
                    }
                    break;
                case DISCONNECTED:
                    // A disconnect that was not requested goes through the retry schedule; a
                    // manual one only clears the retry state.
                    if (!wasManualDisconnect)
                    {
                        reconnect();
                    }
                    else
                    {
                        //leave the retry connection state.
                        isInRetryConnectionState = false;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(String message, String code, Exception e)
        {
            // An error whose message is exactly "Existing subscription to channel JACARANDAFM" is
            // logged as a warning; every other message is logged as an error.
            if(message.equals(String.format("Existing subscription to channel %s", getSubscriptionChannel())))
            {
                LogUtil.w(TAG, "Error on pusher connection. message=[%s]", e, message);
            }
            else
            {
                LogUtil.e(TAG, "Error on pusher connection. message=[%s] code=[%s]", e, message, code);
            }

            // With a null or empty code no reconnect is scheduled.
            if (TextUtils.isEmpty(code))
            {
                return;
            }

            try
            {
                int errorCode = Integer.parseInt(code);
                // The range is inclusive. For example, "4201" parses to 4201 and schedules a
                // retry, "4001" is ignored, and "abc" throws during parsing and is only logged.
                if (errorCode >= 4100 && errorCode <= 4299)
                {
                    reconnect();
                }
            }
            catch (Exception ex)
            {
                LogUtil.e(TAG, "Error occurred when trying to convert error code to an int. code=[%s]", ex, code);
            }
        }

        /**
         * Does nothing while offline but leave the retry state; no retry is queued, so a later
         * explicit connect is needed.
         * Each call queues another delayed runnable, and the error path and the DISCONNECTED path
         * can each add one.
         */
        private void reconnect()
        {
            if (!StreamApplication.isConnectedToInternet())
            {
                LogUtil.d(TAG, "App is not connected to the internet. Ignoring the call to try and reconnect to pusher.");
                isInRetryConnectionState = false;
                return;
            }

            // Set before scheduling so connectAsync stands aside while the delay runs.
            if (!isInRetryConnectionState)
            {
                LogUtil.d(TAG, "PusherWrapper is now in the retry connection state.");
                isInRetryConnectionState = true;
            }

            // Worked case: the first three calls raise reconnectAttempts from 0 to 3 and each
            // schedules 5 × 1000 = 5000 ms; from then on each call schedules 30 × 1000 = 30000 ms.
            if (reconnectAttempts < MAX_SHORT_RECONNECT_ATTEMPTS)
            {
                reconnectAttempts++;
                LogUtil.d(TAG, "Attempting reconnect. Scheduling next reconnect attempt in %d seconds. attemptNumber=[%d]",
                        RECONNECT_RETRY_SHORT_INTERVAL_SECONDS, reconnectAttempts);
                scheduleReconnect(RECONNECT_RETRY_SHORT_INTERVAL_SECONDS * 1000);
            }
            else
            {
                LogUtil.d(TAG, "Reconnect attempts exceeds %d times. Scheduling next reconnect attempt in %d seconds.",
                        MAX_SHORT_RECONNECT_ATTEMPTS, RECONNECT_RETRY_LONG_INTERVAL_SECONDS);
                scheduleReconnect(RECONNECT_RETRY_LONG_INTERVAL_SECONDS * 1000);
            }
        }

        private void scheduleReconnect(int intervalMillis)
        {
            // The delay is in milliseconds, and the runnable runs on the Handler's Looper thread.
            handler.postDelayed(reconnectRunnable, intervalMillis);
        }
    }
}
