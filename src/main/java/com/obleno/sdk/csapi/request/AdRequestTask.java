/*
 * Carries one ad request from parameters to callbacks. doInBackground asks the loader to build the
 * request URL and fetch it, storing either the parsed responses or an error. onPostExecute then
 * reports that outcome to whichever of the single-ad and multi-ad handlers was given, and logs it.
 * The two methods share state only through the responses and error fields, so onPostExecute must
 * run after doInBackground has finished.
 */
package com.obleno.sdk.csapi.request;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;

final class AdRequestTask implements RequestTask {

    final PodcastVastLoader loader;
    final AdRequestParameters parameters;
    final AdRequestHandlerInterface singleHandler;
    final AdMultiRequestHandlerInterface multiHandler;
    ArrayList<AdResponse> responses;
    private OblenoSDKError error;


    AdRequestTask(PodcastVastLoader loader, AdRequestParameters parameters, AdRequestHandlerInterface singleHandler, AdMultiRequestHandlerInterface multiHandler) {
        this.loader = loader;
        this.parameters = parameters;
        this.singleHandler = singleHandler;
        this.multiHandler = multiHandler;
        error = null;
    }

    @Override
    public void doInBackground() {
        try {
            responses = loader.buildRequestUrlAndFetch(parameters);
        }
        catch (Throwable e) {
            // Catching Throwable turns any failure in URL building, loading or parsing into an
            // error for the handlers, instead of letting it escape doInBackground.
            Logger.log(LoggingBehavior.ERRORS, PodcastVastLoader.LOG_TAG,"Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
            error = new OblenoSDKError(e.getClass().getSimpleName() + " e=" + e.getMessage());
        }
    }

    @Override
    public void onPostExecute() {
        if (error != null || responses == null) {
            if (error == null) {
                error = new OblenoSDKError("no response from the ad request: the request timed out or host unreachable, etc");
            }
            if(singleHandler != null){
                singleHandler.onResponseError(error);
            }
            if(multiHandler != null){
                multiHandler.onResponseError(error);
            }
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, PodcastVastLoader.LOG_TAG, "finished-ad-req-error", Logger.Category.FETCHING_ADS, "Finished ad request: no ad could be selected", new AdRequestErrorParams(this));
            return;
        }
        // The single-ad handler receives only the first ad; the loader's callback creates a list
        // only when at least one ad was parsed, so index 0 exists.
        if(singleHandler != null){
            singleHandler.onResponseReady(responses.get(0));
        }
        if(multiHandler != null){
            multiHandler.onMultiResponseReady(responses);
        }
        Logger.log(LoggingBehavior.NETWORK_REQUESTS, PodcastVastLoader.LOG_TAG, "finished-ad-req", Logger.Category.FETCHING_ADS, "Finished ad request", new AdRequestSuccessParams(this));
    }
}
