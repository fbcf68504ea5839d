package com.renravio.stream;

import android.content.Context;

/**
 * What a bound client gets from the StreamPlayerService's binder.
 */
public interface StreamPlayerServiceMonitor {
    StreamPlayerService getService(Context context);

    void registerListener(StreamPlayerServiceListener listener);

    /**
     * Takes the same instance that was given to registerListener.
     */
    void removeListener(StreamPlayerServiceListener listener);
}
