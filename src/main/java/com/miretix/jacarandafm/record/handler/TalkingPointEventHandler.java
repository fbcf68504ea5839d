/*
 * Handles incoming talking points by caching each new one in preferences, broadcasting it locally
 * to in-app receivers, and posting a system notification when the app is in the background and
 * notifications are not muted. process is the entry point; it drops null events and events already
 * cached, and uses lastCreatedAtTime, kept per handler instance, to skip an event stamped earlier
 * than the last accepted one. processNoTalkingPointOnApi is the reverse path: it clears the cache
 * and broadcasts a removal. TalkingPointEvent reads and writes the same intent extras through
 * these key constants.
 */
package com.miretix.jacarandafm.record.handler;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miretix.jacarandafm.MainActivity;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

public class TalkingPointEventHandler {

    /**
     * Also used as the notification tag, so changing it changes which notifications later notify
     * calls replace.
     */
    private static final String TAG = "TalkingPointEventHandler";

    public static final String TALKING_POINT_INTENT_KEY_ID = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_ID";
    public static final String TALKING_POINT_INTENT_KEY_TOPIC = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_TOPIC";
    public static final String TALKING_POINT_INTENT_KEY_BUTTON_TEXT = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_BUTTON_TEXT";
    public static final String TALKING_POINT_INTENT_KEY_START_TIME = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_START_TIME";
    public static final String TALKING_POINT_INTENT_KEY_END_TIME = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_END_TIME";
    public static final String TALKING_POINT_INTENT_KEY_HAS_RESPONDED = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_HAS_RESPONDED";
    public static final String TALKING_POINT_INTENT_KEY_HAS_DISMISSED = "com.renravio.stream.ui.TALKING_POINT_INTENT_KEY_HAS_DISMISSED";
    /**
     * Sent with the talking point extras when a new talking point is accepted.
     */
    public static final String ACTION_UPDATE_TALKING_POINT = "com.renravio.stream.ui.ACTION_UPDATE_TALKING_POINT";
    /**
     * Sent with no extras when a cached talking point is removed.
     */
    public static final String ACTION_REMOVE_TALKING_POINT = "com.renravio.stream.ui.ACTION_REMOVE_TALKING_POINT";

    /**
     * We hold on to the createdAt time of the last processed event. This allows us to discard
     * an old event if we receive it later than a newer event.
     **/
    private long lastCreatedAtTime;

    public void process(TalkingPointEvent talkingPointEvent) {
        if (talkingPointEvent == null) {
            LogUtil.w(TAG, "Null talkingPointEvent received. Unable to process.");
            return;
        }

        LogUtil.d(TAG, "About to process TalkingPointEvent [%s]", talkingPointEvent);

        // Do not process the talking point if it is already cached.
        if (PreferenceUtils.talkingPointExists(StreamApplication.getApplication().getApplicationContext(), talkingPointEvent)) {
            LogUtil.w(TAG, "Talking point with an id of %d already exists and is cached. Discarding this event.", talkingPointEvent.id);
            return;
        }

        // The event is cached before the time check below, so an event that check discards is
        // still stored and can count as already cached on later calls.
        PreferenceUtils.setTalkingPointEvent(StreamApplication.getApplication().getApplicationContext(), talkingPointEvent);

        // The stamp is the wall-clock time at processing, not a time carried by the event.
        // lastCreatedAtTime starts at 0, so the first call always passes. After that, the check
        // trips only if the device clock has moved backwards since the last accepted event; for
        // example, last=1000 and now=900 discards the event.
        long newCreatedAtTime = System.currentTimeMillis();
        if (lastCreatedAtTime > newCreatedAtTime) {
            // The last event we processed has a createdAt time later than the event we are trying to process.
            // Therefore, we should discard this event.
            LogUtil.w(TAG, "Already processed a talkingPointEvents that had a later start time. This event will be ignored. lastCreatedAtTime=[%d] newCreatedAtTime=[%d]", lastCreatedAtTime, newCreatedAtTime);
            return;
        }

        // Updated only for accepted events, so a discarded event leaves the previous stamp in
        // place.
        lastCreatedAtTime = newCreatedAtTime;

        // Receivers in the app are told first; the notification step then decides on its own
        // whether to show anything.
        sendTalkingPointPlayingBroadcast(talkingPointEvent);
        handleTalkingPointNotification(talkingPointEvent);
    }

    /**
     * Only five extras are set. hasResponded and hasDismissed are left out, so receivers
     * rebuilding a TalkingPointEvent from this intent see false for both. startTime and endTime
     * must be non-null here.
     */
    private void sendTalkingPointPlayingBroadcast(TalkingPointEvent talkingPointEvent) {
        Intent intent = new Intent(ACTION_UPDATE_TALKING_POINT);
        intent.putExtra(TALKING_POINT_INTENT_KEY_ID, talkingPointEvent.id);
        intent.putExtra(TALKING_POINT_INTENT_KEY_TOPIC, talkingPointEvent.topic);
        intent.putExtra(TALKING_POINT_INTENT_KEY_BUTTON_TEXT, talkingPointEvent.buttonText);
        intent.putExtra(TALKING_POINT_INTENT_KEY_START_TIME, talkingPointEvent.startTime.getTime());
        intent.putExtra(TALKING_POINT_INTENT_KEY_END_TIME, talkingPointEvent.endTime.getTime());

        LogUtil.d(TAG, "Sending broadcast to notify of talking point: [%s]", talkingPointEvent.toString());

        LocalBroadcastManager.getInstance(StreamApplication.getApplication()).sendBroadcast(intent);
    }

    /**
     * Can be called directly, but it does none of the null, cache or ordering checks that process
     * does, so talkingPointEvent must be non-null.
     */
    public void handleTalkingPointNotification(TalkingPointEvent talkingPointEvent) {

        boolean isAppInForeground = StreamApplication.getApplication().isAppInForeground();
        boolean areNotificationsMuted = PreferenceUtils.isMuteNotifications(StreamApplication.getApplication());

        // If the user has muted in-app notifications or has the app in the foreground, then we do nothing.
        if (isAppInForeground || areNotificationsMuted) {
            LogUtil.w(TAG, String.format("Ignoring Talking Point - isAppInForeground:[%s] areNotificationsMuted:[%s]", isAppInForeground, areNotificationsMuted));
        }
        else {
            LogUtil.v(TAG, String.format("Building notification for talking point: %s", talkingPointEvent));
            Intent mainActivityIntent = new Intent(StreamApplication.getApplication(), MainActivity.class);
            mainActivityIntent.setAction(MainActivity.ACTION_TALKING_POINT);
            mainActivityIntent.putExtra(MainActivity.KEY_TALKING_POINT_ID, talkingPointEvent.id);
            // Uses the fixed request code 678 with FLAG_UPDATE_CURRENT, so every talking point
            // shares one PendingIntent whose extras are overwritten by the newest event. Tapping
            // an older notification therefore opens MainActivity with the latest id.
            PendingIntent pendingIntent = PendingIntent.getActivities(StreamApplication.getApplication(),
                    678,
                    new Intent[]{mainActivityIntent},
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String channelId;
            // Notification channels exist from Android O on; below that the builder's channel id
            // is not used, so an empty string is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel("jac_talking_points", "JAC Talking Points");
            }
            else {
                channelId = "";
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(StreamApplication.getApplication(), channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(StreamApplication.getApplication().getResources(), R.drawable.ic_notification_large));
            notificationBuilder.setContentTitle(StreamApplication.getApplication().getString(R.string.app_name));
            notificationBuilder.setContentText(talkingPointEvent.topic);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) StreamApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag plus the talking point id identifies the notification, so an event with the
            // same id replaces its notification while different ids show side by side.
            notificationManager.notify(TAG, talkingPointEvent.id, notificationBuilder.build());
        }
    }

    /**
     * Creates the notification channel on the device.
     *
     * @param channelId   The ID of the channel. Must be unique per package. The value may be truncated if
     *                    it is too long.
     * @param channelName The user visible name of the channel. You can rename this channel when
     *                    the system locale changes by listening for the {@link Intent#ACTION_LOCALE_CHANGED}
     *                    broadcast.
     * @return The id of the channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.BLUE);
        // Private visibility shows the notification on a secure lock screen with its contents
        // hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) StreamApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Called when the API reports no talking point. If one is cached, it clears the cache and
     * broadcasts ACTION_REMOVE_TALKING_POINT; otherwise it does nothing. Any exception is caught
     * and logged, so this method never throws.
     */
    public void processNoTalkingPointOnApi() {
        try {
            Context context = StreamApplication.getApplication().getApplicationContext();
            TalkingPointEvent existingTalkingPoint = PreferenceUtils.getTalkingPointEvent(StreamApplication.getApplication().getApplicationContext());
            if (existingTalkingPoint == null) {
                LogUtil.d(TAG, "Talking point api returned no talking point and no talking point was found cached.");
                return;
            } else {
                LogUtil.d(TAG, "Talking point api returned no talking point, but talking point found in cache. Removing talking point from cache. %s", existingTalkingPoint);
            }

            // Clearing happens before the broadcast, so the cache is already empty when the
            // removal is sent.
            PreferenceUtils.clearTalkingPointEvent(context);

            Intent intent = new Intent(ACTION_REMOVE_TALKING_POINT);

            LogUtil.d(TAG, "Sending broadcast to remove the talking point: [%s]", existingTalkingPoint);
            LocalBroadcastManager.getInstance(StreamApplication.getApplication()).sendBroadcast(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error when processing no talking point from api.");
        }

    }
}
