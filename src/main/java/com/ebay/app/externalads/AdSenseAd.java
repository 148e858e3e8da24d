/*
 * Turns the error code of a failed ad load into the name of its AdRequest constant.
 */
package com.ebay.app.externalads;

import com.google.android.gms.ads.AdRequest;

/**
 * The AdSense search ad shown at the top of search results.
 */
public class AdSenseAd {

    /**
     * Maps the AdRequest error constants to their names; any other value gives "Unknown error".
     */
    public static String getErrorString(int error) {
        // Only the four AdRequest codes are named. For example ERROR_CODE_NO_FILL gives
        // "ERROR_CODE_NO_FILL", while any other number, negative ones included, falls to the
        // default branch.
        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL";
            default:
                return "Unknown error";
        }
    }
}
