/*
 * Declares the client-side ad loader. Zone-based parameters can be requested with either a
 * single-ad or a multi-ad handler, while a DFP tag URL takes only a multi-ad handler. setProxy
 * takes a proxy host and port.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;

/**
 * Requests client-side ads; the handler hears the result on the main thread.
 */
public interface AdsLoader {
    void requestAd(AdRequestParameters parameters, AdMultiRequestHandlerInterface handler) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException;

    void requestAd(AdRequestParameters parameters, AdRequestHandlerInterface handler) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException;

    void requestAd(DFPAdRequestParameters parameters, AdMultiRequestHandlerInterface handler) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException;

    void setProxy(String host, int port);
}
