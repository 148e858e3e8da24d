// Stand-in for Google Play Services ads SearchAdRequest (ads not served): called members only.
package com.google.android.gms.ads.search;

public class SearchAdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setBackgroundColor(int color) {
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            return this;
        }

        public Builder setDescriptionTextColor(int color) {
            return this;
        }

        public Builder setCustomChannels(String channels) {
            return this;
        }

        /**
         * The query is dropped here; the real builder carries it into the built request.
         */
        public Builder setQuery(String query) {
            return this;
        }

        public SearchAdRequest build() {
            return new SearchAdRequest();
        }
    }
}
