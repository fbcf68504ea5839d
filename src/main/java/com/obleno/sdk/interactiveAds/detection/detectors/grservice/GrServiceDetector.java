/*
 * start asks the service named in the settings to run. Only if the service is found does it
 * register a receiver for the settings' detected action; release undoes both steps. The registered
 * flag ties the two together, so a detector whose start failed releases nothing.
 */
package com.obleno.sdk.interactiveAds.detection.detectors.grservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.interactiveAds.detection.base.InteractiveAdEvent;
import com.obleno.sdk.interactiveAds.detection.settings.grservice.GrServiceSettings;

/**
 * Lets the external gesture recognition service detect the gesture: starts it and waits for its
 * "detected" broadcast; reports an error when the service is not installed.
 */
public final class GrServiceDetector extends InteractiveAdEvent {
    private final GrServiceSettings settings;
    /**
     * Each matching broadcast reports a detection, so several broadcasts give several detections
     * until the detector is stopped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onDetected(GrServiceDetector.this, "detected");
            }
        }
    };
    private boolean registered;

    GrServiceDetector(Context context, InteractiveEvent event, GrServiceSettings settings) {
        super(context, event);
        this.settings = settings;
    }

    @Override
    public void start() {
        ComponentName service = null;
        try {
            // startService returns null when no such service exists, and a RuntimeException from
            // it, such as a SecurityException, is treated the same way.
            service = context.startService(new Intent(settings.startAction).setPackage(settings.servicePackage));
        } catch (RuntimeException e) {
            service = null;
        }
        if (service == null) {
            if (listener != null) {
                listener.onDetectorError(this, new Error("Gesture recognition service " + settings.servicePackage + " is not available"));
            }
            return;
        }
        context.registerReceiver(receiver, new IntentFilter(settings.detectedAction));
        registered = true;
    }

    @Override
    protected void release() {
        // This guards unregisterReceiver, which throws for a receiver that is not registered, and
        // it makes a second release do nothing.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
            context.stopService(new Intent(settings.startAction).setPackage(settings.servicePackage));
        }
    }
}
