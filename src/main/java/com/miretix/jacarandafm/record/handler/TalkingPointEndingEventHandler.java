package com.miretix.jacarandafm.record.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.record.event.TalkingPointEndingEvent;
import com.miretix.jacarandafm.util.LogUtil;

public class TalkingPointEndingEventHandler {

    private static final String TAG = "TalkingPointEventHandler";

    public static final String UPDATE_TALKING_POINT_INTENT_KEY_ID = "com.renravio.stream.ui.UPDATE_TALKING_POINT_INTENT_KEY_ID";
    public static final String UPDATE_TALKING_POINT_INTENT_KEY_TOPIC = "com.renravio.stream.ui.UPDATE_TALKING_POINT_INTENT_KEY_TOPIC";
    public static final String UPDATE_TALKING_POINT_INTENT_KEY_TOPIC_EXPIRED = "com.renravio.stream.ui.UPDATE_TALKING_POINT_INTENT_KEY_TOPIC_EXPIRED";
    public static final String ACTION_TALKING_POINT_ENDING = "com.renravio.stream.ui.ACTION_TALKING_POINT_ENDING";

    /**
     * We hold on to the createdAt time of the last processed event. This allows us to discard
     * an old event if we receive it later than a newer event.
     **/
    private long lastCreatedAtTime;

    /**
     * Cancels every notification the app has posted, then broadcasts the ending event locally. A
     * null event is ignored.
     */
    public void process(TalkingPointEndingEvent talkingPointEndingEvent) {
        if (talkingPointEndingEvent == null) {
            LogUtil.w(TAG, "Null talkingPointEvent received. Unable to process.");
            return;
        }

        LogUtil.d(TAG, "About to process event. %s", talkingPointEndingEvent);

        // The timestamp is taken on arrival, not from the event, so ordering depends only on the
        // device clock; the check below only trips if that clock moved backwards.
        long newCreatedAtTime = System.currentTimeMillis();
        if (lastCreatedAtTime > newCreatedAtTime) {
            // The last event we processed has a createdAt time later than the event we are trying to process.
            // Therefore, we should discard this event.
            LogUtil.w(TAG, "Already processed a talkingPointEndingEvent that had a later start time. This event will be ignored. lastCreatedAtTime=[%d] newCreatedAtTime=[%d]", lastCreatedAtTime, newCreatedAtTime);
            return;
        }

        //cancel the talking point notification
        NotificationManager mNotificationManager =
                (NotificationManager) StreamApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification from this app, not only talking point ones.
        mNotificationManager.cancelAll();

        // Update lastCreatedAt to the new createdAt time that we processed
        lastCreatedAtTime = newCreatedAtTime;

        // broadcast this locally to all the fragments
        sendTalkingPointEndingBroadcast(talkingPointEndingEvent);

    }

    /**
     * Extras use the UPDATE_* keys that the TalkingPointEndingEvent(Intent) constructor reads
     * back.
     */
    private void sendTalkingPointEndingBroadcast(TalkingPointEndingEvent talkingPointEvent) {
        Intent intent = new Intent(ACTION_TALKING_POINT_ENDING);
        intent.putExtra(UPDATE_TALKING_POINT_INTENT_KEY_ID, talkingPointEvent.id);
        intent.putExtra(UPDATE_TALKING_POINT_INTENT_KEY_TOPIC, talkingPointEvent.topic);
        intent.putExtra(UPDATE_TALKING_POINT_INTENT_KEY_TOPIC_EXPIRED, talkingPointEvent.topicExpired);

        LogUtil.d(TAG, "Sending broadcast to notify of talking point ending=[%s] topic_expired=[%s]", ACTION_TALKING_POINT_ENDING, talkingPointEvent.topic, talkingPointEvent.topicExpired);

        LocalBroadcastManager.getInstance(StreamApplication.getApplication()).sendBroadcast(intent);
    }
}
