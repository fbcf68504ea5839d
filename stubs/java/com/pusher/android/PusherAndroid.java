// Stand-in for pusher-websocket-android's PusherAndroid (not served): the served pusher-java-client's Pusher,
// with the push-notification registration stand-in as its native pusher.
package com.pusher.android;

import com.pusher.android.notifications.PushNotificationRegistration;
import com.pusher.client.Pusher;

public class PusherAndroid extends Pusher {

    private final PushNotificationRegistration nativePusher = new PushNotificationRegistration();

    public PusherAndroid(String apiKey) {
        super(apiKey);
    }

    public PushNotificationRegistration nativePusher() {
        return nativePusher;
    }
}
