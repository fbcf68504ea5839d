// Stand-in for play-services-cast-framework's SessionManager: the Cast session that the media-route button's
// device choice starts, told to the listeners when it starts and ends.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    /**
     * Unlike the library, the session class is ignored, so every listener gets CastSession events.
     */
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
        listeners.remove(listener);
    }

    /**
     * stopCasting is ignored here, while the library uses it to decide whether the receiver app
     * stops.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session != null) {
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                listener.onSessionEnding(session);
            }
            currentSession = null;
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                listener.onSessionEnded(session, 0);
            }
        }
    }

    CastSession getCurrentCastSession() {
        return currentSession;
    }

    void startSession(CastDevice device) {
        CastSession session = new CastSession(device);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }
}
