// Stand-in for play-services-cast-framework's CastOptions: the receiver application the app casts to.
package com.google.android.gms.cast.framework;

/**
 * This stub has no getReceiverApplicationId getter, which the real class provides.
 */
public class CastOptions {

    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public static final class Builder {

        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
