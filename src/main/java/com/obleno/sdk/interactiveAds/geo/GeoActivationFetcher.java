/*
 * Fetches an interactive ad description over HTTP when an interactive ad reports activity,
 * throttled by the configured cooldown. onCreativeUri and onQueryAction call startFetch, and the
 * other listener methods do nothing. startFetch drops triggers inside the cooldown window. When no
 * worker is active, it starts a thread that requests the URL, takes the first non-empty
 * AdParameters text from the XML reply, URL-decodes it into an InteractiveInfo for the callback
 * and then sends each Impression URL. The running flag is shared between the triggering thread and
 * the worker so that only one request is in flight.
 */
package com.obleno.sdk.interactiveAds.geo;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.SdkSettings;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdTarget;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.XmlUtils;
import com.obleno.sdk.interactiveAds.engine.ad.InteractiveAd;
import com.obleno.sdk.interactiveAds.engine.ad.InteractiveAdListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

public final class GeoActivationFetcher implements InteractiveAdListener {
    
    /**
     * True while a worker thread is in flight. It is set under the lock in startFetch and cleared
     * by the worker when it finishes.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    
    /**
     * Starts at zero, so on the first trigger diff is the full current epoch time and the check
     * normally passes.
     */
    private long lastRunMillis;
    private long cooldownMillis;
    GeoActivationCallback listener;
    URL url;
    Thread worker;
    
    public GeoActivationFetcher(GeoActivationCallback listener, URL url) {
        // The cooldown is copied once here, so later changes to the SDK configuration do not
        // affect this instance.
        cooldownMillis = SdkSettings.getInstance().getGeoActivationConfig().cooldown;
        this.listener = listener;
        this.url = url;
    }
    
    private void startFetch() {
        // ignore repeated triggers within the cooldown period
        long now = System.currentTimeMillis();
        long diff = now - lastRunMillis;
        // Example with a 2000 ms cooldown: a trigger 1500 ms after the last accepted one gives
        // diff 1500 and is dropped, while one at 2500 ms proceeds.
        if(diff < cooldownMillis) {
            return;
        }
        // The timestamp is updated before running is checked. A trigger that finds a worker still
        // active is skipped, yet it still restarts the cooldown window.
        lastRunMillis = now;
        
        // Checking and setting the flag under one lock keeps two concurrent triggers from both
        // starting a worker.
        synchronized (running) {
            if (!running.get()) {
                running.set(true);
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection conn = null;
                        try {
                            
                            conn = (HttpURLConnection) url.openConnection();
                            // Connecting and reading each wait up to 30 seconds before throwing,
                            // and the catch below logs the exception.
                            conn.setReadTimeout(30 * 1000);
                            conn.setConnectTimeout(30 * 1000);
                            conn.setInstanceFollowRedirects(true);
                            
                            int responseCode = conn.getResponseCode();
    
                            if(responseCode == HttpURLConnection.HTTP_OK) {
                                // Only an HTTP 200 reply is parsed, and any other code is logged
                                // with nothing delivered.
                                Element vastChild = XmlUtils.parseXml(conn.getInputStream());
                                List<String> adParamsList = XmlUtils.getNonEmptyTexts(vastChild, "AdParameters");
                                List<String> urlList = XmlUtils.getNonEmptyTexts(vastChild, "Impression");
                                // Only the first non-empty AdParameters text is used, and when
                                // there is none, neither the callback nor the impressions fire.
                                if(adParamsList != null && adParamsList.size() > 0 ) {
                                    String adParams = adParamsList.get(0);
                                    String decodedParams = URLDecoder.decode(adParams, "UTF-8");
                                    InteractiveInfo adInfo = new InteractiveInfo(decodedParams);
                                    // The callback runs on this worker thread, not on the thread
                                    // that triggered the fetch.
                                    listener.onAdInfoLoaded(adInfo);
    
                                    if(urlList != null && urlList.size() > 0) {
                                        for(String url:urlList) {
                                            // Impressions are sent only after the callback returns
                                            // normally. An exception thrown from the callback
                                            // skips them and is logged.
                                            com.obleno.sdk.csapi.tracking.TrackingSender.send(url);
                                        }
                                    }
                                }
                            } else {
                                Logger.log(LoggingBehavior.ERRORS,"InteractiveAds","dynamicGeoActivation Exception: responseCode "+responseCode);
                            }
                        } catch (Exception e) {
                            Logger.log(LoggingBehavior.ERRORS,"InteractiveAds","dynamicGeoActivation Exception:"+e.getClass().getSimpleName() + " with message:"+e.getMessage());
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        
                        // Cleared after the connection is closed, which lets the next trigger past
                        // the cooldown start a new worker. Exceptions are caught above, so this
                        // line is also reached on those failure paths.
                        running.set(false);
                    }
                });
                worker.start();
            }
        }
    }
    
    @Override
    public void onAdUpdated(InteractiveAd ad) { }
    
    @Override
    public void onAdEvent(InteractiveAd ad, OblenoAdEvent.AdEventType adEventType) { }
    
    
    @Override
    public void onCreativeUri(InteractiveAd ad, String uriCreative) {
        // A creative URI report triggers a fetch, subject to the cooldown and the running flag.
        startFetch();
    }
    
    @Override
    public void onAdError(InteractiveAd ad, Error error) { }
    
    @Override
    public void onTargetAction(InteractiveAd ad, String uriCreative, InteractiveAdTarget adTarget) { }
    
    @Override
    public void onQueryAction(InteractiveAd ad, String uriCreative, Map<String,String> queryMap) {
        // A query action triggers a fetch under the same limits.
        startFetch();
    }
}
