// Stand-in for MoPub's ViewBinder: the ad stand-in serves no ad, so no ad view is ever bound.
package com.mopub.nativeads;

public class ViewBinder {

    public static final class Builder {

        public Builder(int layoutId) {
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
