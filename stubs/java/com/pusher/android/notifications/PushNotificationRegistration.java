// Stand-in for pusher-websocket-android's push-notification registration (not served; the push service, GCM,
// is not here). Registering always succeeds and subscriptions to interests are kept; each listener is called
// on the main thread.
package com.pusher.android.notifications;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pusher.android.notifications.interests.InterestSubscriptionChangeListener;
import com.pusher.android.notifications.tokens.PushNotificationRegistrationListener;

import java.util.HashSet;
import java.util.Set;

public class PushNotificationRegistration {

    private static final String TAG = "PusherPush";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> interests = new HashSet<>();

    public void registerGCM(Context context, String senderId, PushNotificationRegistrationListener listener) {
        Log.i(TAG, "registered " + context.getPackageName() + " with sender " + senderId);
        mainHandler.post(listener::onSuccessfulRegistration);
    }

    public void subscribe(String interest, InterestSubscriptionChangeListener listener) {
        interests.add(interest);
        Log.i(TAG, "subscribed to " + interests);
        mainHandler.post(listener::onSubscriptionChangeSucceeded);
    }
}
