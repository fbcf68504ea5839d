// Stand-in for play-services-cast-framework's Session: a session with a Cast device, named by its id.
package com.google.android.gms.cast.framework;

import java.util.UUID;

public abstract class Session {

    private final String sessionId = UUID.randomUUID().toString();

    public final String getSessionId() {
        return sessionId;
    }
}
