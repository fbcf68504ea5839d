// Stand-in for MoPub's native ad positioning: the ad stand-in serves no ad, so there are no ad positions to fetch.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }

    public static class MoPubServerPositioning {
    }
}
