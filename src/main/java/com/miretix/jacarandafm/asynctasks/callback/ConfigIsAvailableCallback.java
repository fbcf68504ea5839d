/*
 * Single no-argument callback that signals configuration has become available for use.
 */
package com.miretix.jacarandafm.asynctasks.callback;

public interface ConfigIsAvailableCallback {
    void onAvailable();
}
