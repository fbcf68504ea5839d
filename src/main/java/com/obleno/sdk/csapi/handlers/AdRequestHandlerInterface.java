/*
 * Callback for a single ad request: it receives either its response or an SDK error.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

public interface AdRequestHandlerInterface {
    void onResponseReady(AdResponse adResponse);

    void onResponseError(OblenoSDKError error);
}
