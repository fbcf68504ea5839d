// Stand-in for play-services-cast's CastDevice: the Cast device is a device, here a display the host added.
package com.google.android.gms.cast;

public class CastDevice {

    final int displayId;
    private final String friendlyName;

    public CastDevice(int displayId, String friendlyName) {
        this.displayId = displayId;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
