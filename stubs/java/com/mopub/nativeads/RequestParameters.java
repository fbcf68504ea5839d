// Stand-in for MoPub's native ad request parameters: the ad stand-in serves no ad whatever is asked for.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, CALL_TO_ACTION_TEXT
    }

    public static final class Builder {

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
