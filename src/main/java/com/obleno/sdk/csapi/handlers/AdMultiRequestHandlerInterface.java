/*
 * Callback for a multi-ad request: it receives either the list of ad responses or an SDK error.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

import java.util.ArrayList;

public interface AdMultiRequestHandlerInterface {
    void onMultiResponseReady(ArrayList<AdResponse> adResponses);

    void onResponseError(OblenoSDKError error);
}
