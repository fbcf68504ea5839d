// Stand-in for play-services-cast-framework's CastButtonFactory: the Cast device is a device, here a display the
// host added. Tapping the media-route item lists the displays other than the device's own (none: nothing to
// choose) and choosing one starts a Cast session with it; tapped during a session, it offers to stop casting.
package com.google.android.gms.cast.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId);
        }
        // A click listener opens plain dialogs here, where the framework attaches a media-route
        // action provider with its own chooser.
        item.setOnMenuItemClickListener(clicked -> {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (sessionManager.getCurrentCastSession() != null) {
                new AlertDialog.Builder(context)
                        .setTitle(sessionManager.getCurrentCastSession().getCastDevice().getFriendlyName())
                        .setPositiveButton("Stop casting", (dialog, which) -> sessionManager.endCurrentSession(true))
                        .show();
                return true;
            }
            List<CastDevice> devices = new ArrayList<>();
            for (Display display : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
                if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    devices.add(new CastDevice(display.getDisplayId(), display.getName()));
                }
            }
            String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = devices.get(i).getFriendlyName();
            }
            new AlertDialog.Builder(context)
                    .setTitle(devices.isEmpty() ? "No devices found" : "Cast to")
                    .setItems(names, (dialog, which) -> sessionManager.startSession(devices.get(which)))
                    .show();
            return true;
        });
        return item;
    }
}
