/*
 * Three outcomes: success, failure with status and body, or bare failure.
 */
package com.miretix.jacarandafm.http;

public interface AsyncRequestCompletedCallback {
    void onSuccessful(int code, String response);
    void onFailed(int code, String message);
    void onFailed();
}
