/*
 * Gives the listener feedback from interactive ads: the default notification sound, a 300 ms
 * vibration, and a notification. The notification is built on the max-priority pool, so fetching
 * its large icon does not block the caller. Notification ids come from a static counter that
 * starts at 7300 and grows by one for each post, so new notifications do not replace earlier ones.
 * appendQueryParameter adds one ready-made parameter to a URL.
 */
package com.obleno.sdk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.InputStream;
import java.net.URL;

/**
 * The feedback an interactive ad gives the listener: a sound, a vibration, a notification.
 */
public final class SdkUtils {
    private static final String TAG = "SdkUtils";
    private static final String DEFAULT_CHANNEL = "obleno_interactive_ads";
    private static int notificationId = 7300;

    private SdkUtils() {
    }

    public static String appendQueryParameter(String url, String parameter) {
        // Uses '&' when the URL already holds a '?', else '?': a?x=1 plus y=2 gives a?x=1&y=2; the
        // parameter is not encoded.
        return url + (url.contains("?") ? "&" : "?") + parameter;
    }

    public static void playSound(Context context) {
        // getRingtone may return null, for example when no default notification sound resolves,
        // and then nothing plays.
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(300);
        }
    }

    /**
     * Posts the notification once its large icon, if it names one, has been fetched; a missing
     * small icon falls back to the app's icon, a missing channel to the SDK's own.
     */
    public static void showNotification(final Context context, final String text, final String title, final String bigIconURL,
                                        final int smallIcon, final NotificationChannel channel) {
        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(() -> {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // The builder's channel id must match the channel created just below, so a given
            // channel's own id is used.
            String channelId = channel != null ? channel.getId() : DEFAULT_CHANNEL;
            // Channels exist only from Android O on; earlier versions build the notification
            // without a channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(channel != null ? channel
                        : new NotificationChannel(DEFAULT_CHANNEL, "Interactive ads", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
            builder.setContentTitle(title).setContentText(text).setAutoCancel(true)
                    .setSmallIcon(smallIcon != -1 ? smallIcon : context.getApplicationInfo().icon);
            if (bigIconURL != null) {
                // The icon is downloaded here on the pool thread; any failure is logged and the
                // notification is posted without a large icon.
                try (InputStream in = new URL(bigIconURL).openStream()) {
                    Bitmap icon = BitmapFactory.decodeStream(in);
                    if (icon != null) {
                        builder.setLargeIcon(icon);
                    }
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Notification icon not loaded: " + e.getMessage());
                }
            }
            manager.notify(notificationId++, builder.build());
        });
    }
}
