package com.miretix.jacarandafm.config.callback;

import com.miretix.jacarandafm.config.model.Config;

/**
 * Outcome of a config retrieval; onAborted means no request was made because there is no connection.
 */
public interface ConfigRetrievedCallback {
    /**
     * The config is never null here and is already marked as retrieved.
     */
    void onCompleted(Config config);

    void onFailed();

    void onAborted();
}
