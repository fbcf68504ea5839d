// Stand-in for MoPub's static native ad renderer: the ad stand-in serves no ad, so nothing is ever rendered.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
