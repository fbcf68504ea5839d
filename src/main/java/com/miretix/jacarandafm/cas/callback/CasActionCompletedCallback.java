/*
 * Callback that reports the end of a CAS action, with a success flag.
 */
package com.miretix.jacarandafm.cas.callback;

public interface CasActionCompletedCallback {
    void onCompleted(boolean wasSuccessful);
}
