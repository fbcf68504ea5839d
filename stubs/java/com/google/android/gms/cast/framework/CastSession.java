// Stand-in for play-services-cast-framework's CastSession: the session with the device chosen from the media-route
// button.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class CastSession extends Session {

    private final CastDevice castDevice;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }
}
