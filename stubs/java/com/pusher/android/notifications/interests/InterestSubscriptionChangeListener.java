// Stand-in for pusher-websocket-android's interest subscription listener (not served).
package com.pusher.android.notifications.interests;

public interface InterestSubscriptionChangeListener {
    void onSubscriptionChangeSucceeded();

    void onSubscriptionChangeFailed(int statusCode, String response);
}
