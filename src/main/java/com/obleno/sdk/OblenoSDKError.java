/*
 * Wraps an error message; toString puts the class name in front of it, as in "OblenoSDKError:
 * timeout".
 */
package com.obleno.sdk;

public class OblenoSDKError {
    private final String message;

    public OblenoSDKError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OblenoSDKError: " + message;
    }
}
