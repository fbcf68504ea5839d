/*
 * Turns an ad answer into a VastDocument and reports the outcome to the listener, which must be
 * set before load. load(url) fetches over HTTP, and load(stream) parses what the caller read. Both
 * go through parse, which keeps inline Ad elements. For a wrapper, parse fetches its ad tag URI
 * and adds the wrapper's tracking to each ad found there, recursing through fetch and parse. The
 * static redirectCount and timeout are shared by every instance.
 */
package com.obleno.sdk.csapi.adinfo.manager;

import com.obleno.sdk.AdData;
import com.obleno.sdk.SdkSettings;
import com.obleno.sdk.csapi.adinfo.AdInfo;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.VastDocument;
import com.obleno.sdk.csapi.adinfo.vast.inline.WrapperAd;
import com.obleno.sdk.csapi.adinfo.vast.inline.Vast2InlineAd;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches and reads a VAST (or DAAST) answer into a VastDocument, following wrapper ads to the
 * documents they point at, at most the settings' number of redirects per load. The listener is
 * called before load returns.
 */
public class AdInfoManager {
    private static final String TAG = "AdInfoManager";
    /**
     * Shared by every instance and raised once per followed wrapper; parse compares it with
     * SdkSettings' maxWrapperRedirects.
     */
    public static int redirectCount;
    /**
     * Connect and read timeout of every fetch, in milliseconds; 0 waits without limit.
     */
    public static int timeout;

    public AdInfoListener listener;
    public VastDocument vastDocument;
    /**
     * Bytes read and milliseconds taken by the last load.
     */
    public int dataLength;
    public long duration;

    public void load(String url, AdData.RequestType type) {
        long start = System.currentTimeMillis();
        // Reset here because fetch adds each body's size, so the total covers the wrapper answer
        // and every document it leads to.
        dataLength = 0;
        try {
            vastDocument = new VastDocument(fetch(url));
            duration = System.currentTimeMillis() - start;
            // Called inside the try, so an exception thrown by onAdsParsed is caught and also
            // reported through onError.
            listener.onAdsParsed();
        } catch (Exception e) {
            duration = System.currentTimeMillis() - start;
            Logger.log(LoggingBehavior.ERRORS, TAG, type + " ad request to " + url + " failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            listener.onError(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public void load(InputStream stream, AdData.RequestType type) {
        long start = System.currentTimeMillis();
        try {
            vastDocument = new VastDocument(parse(XmlUtils.parseXml(stream)));
            duration = System.currentTimeMillis() - start;
            listener.onAdsParsed();
        } catch (Exception e) {
            duration = System.currentTimeMillis() - start;
            Logger.log(LoggingBehavior.ERRORS, TAG, type + " ads could not be read: " + e.getMessage());
            listener.onError(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private ArrayList<AdInfo> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Sends the request; any status but 200, such as 204, fails the load with the message
            // "HTTP 204".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Sums across nested fetches: a 3000-byte wrapper answer and a 5000-byte inline answer
            // give 8000.
            dataLength += body.size();
            return parse(XmlUtils.parseXml(new ByteArrayInputStream(body.toByteArray())));
        } finally {
            connection.disconnect();
        }
    }

    private ArrayList<AdInfo> parse(Element root) throws Exception {
        ArrayList<AdInfo> ads = new ArrayList<>();
        NodeList adElements = XmlUtils.findElementsByTag(root, "Ad", false);
        for (int i = 0; i < adElements.getLength(); i++) {
            Element adElement = (Element) adElements.item(i);
            // An Ad with no Wrapper element is read as an inline ad.
            if (XmlUtils.getFirstElementByTag(adElement, "Wrapper", false) == null) {
                ads.add(new AdInfo(new Vast2InlineAd(adElement)));
                continue;
            }
            WrapperAd wrapper = new WrapperAd(adElement);
            String uri = wrapper.getVastAdTagUri();
            // With maxWrapperRedirects 3 and three wrappers already followed, a fourth wrapper is
            // logged and dropped, contributing no ads.
            if (uri == null || redirectCount >= SdkSettings.getInstance().maxWrapperRedirects) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "Wrapper ad not followed: " + (uri == null ? "no ad tag URI" : "too many redirects"));
                continue;
            }
            // Raised before the nested fetch, so wrappers inside the fetched document see the new
            // count.
            redirectCount++;
            // An exception from the nested fetch leaves parse, so load reports an error and keeps
            // none of the ads. Ads reached through nested wrappers get the inner wrapper's URLs
            // first, then this wrapper's.
            for (AdInfo ad : fetch(uri)) {
                ad.addWrapper(wrapper);
                ads.add(ad);
            }
        }
        return ads;
    }
}
