// Stand-in for play-services-cast's CastRemoteDisplayLocalService. The Cast device is a device: here it is a
// second display the host adds (DisplayManager). When the service is created it hands the first display other
// than the device's own to onCreatePresentation, and dismisses the presentation when it is destroyed.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

public abstract class CastRemoteDisplayLocalService extends Service {

    private static CastRemoteDisplayLocalService instance;

    /** The running service, or null when none runs. */
    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        for (Display display : ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                onCreatePresentation(display);
                return;
            }
        }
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
}
