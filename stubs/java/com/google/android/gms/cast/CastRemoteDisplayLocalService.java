// Stand-in for play-services-cast's CastRemoteDisplayLocalService. The Cast device is a device: here it is a
// display the host adds (DisplayManager). startService starts the service with the device's display, where it
// shows its presentation; stopService stops it, and the presentation is dismissed when it is destroyed.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;

import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {

    private static final String EXTRA_DISPLAY_ID = "castDisplayId";

    private static CastRemoteDisplayLocalService instance;

    /** The running service, or null when none runs. */
    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass, String applicationId,
                                    CastDevice device, NotificationSettings notificationSettings, Callbacks callbacks) {
        // The application id, notification settings and callbacks are never used, unlike Play
        // services, which reports the service and session to the callbacks.
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_DISPLAY_ID, device.displayId));
    }

    public static void stopService() {
        if (instance != null) {
            instance.stopService(new Intent(instance, instance.getClass()));
        }
    }

    public abstract void onCreatePresentation(android.view.Display display);

    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onCreatePresentation(((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(intent.getIntExtra(EXTRA_DISPLAY_ID, -1)));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        onDismissPresentation();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface Callbacks {

        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status status);

        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);
    }

    /** The service's notification: the host shows none for it. */
    public static final class NotificationSettings {

        public static final class Builder {

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }
}
