/*
 * Callback with a single no-argument method that signals configuration retrieval has completed.
 */
package com.miretix.jacarandafm.asynctasks.callback;

public interface ConfigHasBeenRetrievedCallback {
    void onCompleted();
}
