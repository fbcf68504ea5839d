/*
 * Callback that hears whether an ad answer parsed, or failed with a message.
 */
package com.obleno.sdk.csapi.adinfo;

public interface AdInfoListener {
    void onAdsParsed();

    void onError(String errorMessage);
}
