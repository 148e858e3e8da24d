// Stand-in for Google Play Services ads PublisherAdRequest (ads not served): called members only.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class PublisherAdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        /**
         * The id is dropped here; the real builder keeps test devices for the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
