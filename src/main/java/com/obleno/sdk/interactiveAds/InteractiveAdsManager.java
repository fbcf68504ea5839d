/*
 * Host-facing settings for interactive-ad notifications: how they alert the user (none, sound,
 * vibration or both) and which notification channel and small icon they use.
 */
package com.obleno.sdk.interactiveAds;

import android.app.NotificationChannel;

/**
 * How the host shapes the feedback of interactive ads.
 */
public interface InteractiveAdsManager {
    enum NotificationType {
        NONE, SOUND, VIBRATE, SOUND_AND_VIBRATE
    }

    NotificationType getNotificationType();

    void setNotificationType(NotificationType notificationType);

    void setNotificationChannel(NotificationChannel notificationChannel);

    void setNotificationSmallIcon(int notificationSmallIcon);
}
