/*
 * Runs a DFP ad request for a loader whose requestUrl has already been set from the DFP
 * parameters. doInBackground fetches that URL as a client-side request with the parameters'
 * timeout and stores the responses or an error. onPostExecute passes the result to the multi-ad
 * handler, if there is one, and logs it with DfpErrorParams or DfpSuccessParams. It relies on the
 * fields doInBackground set, so it must run afterwards.
 */
package com.obleno.sdk.csapi.request;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.DFPAdRequestParameters;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;

final class DfpRequestTask implements RequestTask {

    final PodcastVastLoader loader;
    final DFPAdRequestParameters parameters;
    final AdMultiRequestHandlerInterface multiHandler;
    ArrayList<AdResponse> responses;
    private OblenoSDKError error;

    DfpRequestTask(PodcastVastLoader loader, DFPAdRequestParameters params, AdMultiRequestHandlerInterface multiHandler) {
        this.loader = loader;
        parameters = params;
        this.multiHandler = multiHandler;
        error = null;
    }

    @Override
    public void doInBackground() {
        try {
            // The URL is read from the loader rather than from the parameters, so requestAd must
            // assign loader.requestUrl before this task starts.
            responses = loader.requestAdFromUrl(loader.requestUrl, AdData.RequestType.CLIENT_SIDE, parameters.timeout);
        }
        catch (Throwable e) {
            Logger.log(LoggingBehavior.ERRORS, PodcastVastLoader.LOG_TAG,"Exception type: "+e.getClass().getSimpleName()+" with message: "+e.getMessage());
            error = new OblenoSDKError(e.getClass().getSimpleName() + " e=" + e.toString());
        }
    }

    @Override
    public void onPostExecute() {
        // A null list with no exception means the load failed or parsed no ads; that case gets the
        // generic message.
        if (error != null || responses == null) {
            if (error == null) {
                error = new OblenoSDKError("no response from the ad request: the request timed out or host unreachable, etc");
            }
            if (multiHandler != null) {
                multiHandler.onResponseError(error);
            }
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, PodcastVastLoader.LOG_TAG, "finished-ad-req-error", Logger.Category.FETCHING_ADS, "Finished ad request: no ad could be selected", new DfpErrorParams(this));
        } else {
            if (multiHandler != null) {
                multiHandler.onMultiResponseReady(responses);
            }
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, PodcastVastLoader.LOG_TAG, "finished-ad-req", Logger.Category.FETCHING_ADS, "Finished ad request", new DfpSuccessParams(this));
        }
    }
}
