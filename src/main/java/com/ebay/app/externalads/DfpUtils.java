/*
 * Static helpers for ad targeting. They fold accented Latin letters to plain ASCII with a
 * character lookup table, and read the device's last known position as latitude/longitude strings.
 * The accent helpers work on one character at a time, and the string version maps each character
 * in turn. The location helper asks the system LocationManager, trying GPS before the network
 * provider.
 */
package com.ebay.app.externalads;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.ebay.app.util.AppHelper;

public class DfpUtils {

    private static final String TAG = DfpUtils.class.getSimpleName();

    /**
     * Parallel table with AsciiSymbol: the character at index i maps to the character at the same
     * index there, so both arrays must keep the same length and order (56 entries each).
     */
    private static final char AccentSymbol[] = { 'Á', 'á', 'À', 'à', 'Â', 'â', 'Ä', 'ä', 'Ã', 'ã', 'Å', 'å', 'Æ',
            'æ', 'Ç', 'ç',
            'É', 'é', 'È', 'è', 'Ê', 'ê', 'Ë', 'ë', 'ƒ', 'Ì', 'ì', 'Î', 'î', 'Ï', 'ï', 'í', 'í',
            'Ñ', 'ñ', 'Ó', 'ó', 'Ô', 'ô', 'Ö', 'ö', 'Õ', 'õ',
            'ò', 'ò', 'ß',
            'Ú', 'ú', 'Ù', 'ù', 'Û', 'û', 'Ü', 'ü',
            'Ý', 'ý'
    };
    private static final char AsciiSymbol[] = { 'A', 'a', 'A', 'a', 'A', 'a', 'A', 'a', 'A', 'a', 'A', 'a', 'E',
            'e', 'C', 'c',
            'E', 'e', 'E', 'e', 'E', 'e', 'E', 'e', 'f', 'I', 'i', 'I', 'i', 'I', 'i', 'i', 'i',
            'N', 'n', 'o', 'o', 'O', 'o', 'O', 'o', 'O', 'o', 'o', 'o', 's',
            'U', 'u', 'U', 'u', 'U', 'u', 'U', 'u',
            'Y', 'y'
    };

    public enum DfpPageTypes {
        SRP_LIST,
        ZSRP,
        GALLERY_LIST,
        WATCHLIST
    }

    /**
     * Builds the result one character at a time, so its length always equals the input's. For
     * example, "Crème Brûlée" becomes "Creme Brulee"; characters not in the table pass through
     * unchanged.
     */
    public static String replaceDfpAccentCharacters(String s) {
        StringBuilder clean = new StringBuilder(s.length());
        for(int i=0; i<s.length(); i++) {
            clean.append(replaceDfpAccentChar(s.charAt(i)));
        }
        return clean.toString();

    }

    /**
     * Linear scan of the table that stops at the first match and returns the character unchanged
     * if there is none.
     */
    public static char replaceDfpAccentChar(char c) {
		/* Replace an accented character with corresponding Ascii character */
        for(int i=0; i<AccentSymbol.length; i++)
            if(c == AccentSymbol[i]) {
                c = AsciiSymbol[i];
                break;
            }

        return c;
    }
    /**
     * @return array of strings: first string is latitude, second is longitude
     */
    public static String[] getLatLongIfAvailable() {
        String lat = null;
        String lon = null;

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        Location location = null;
        LocationManager lm = (LocationManager)AppHelper.getInstance().getSystemService(Context.LOCATION_SERVICE);
        try {
            // An exception from the provider check is swallowed and counts as the provider being
            // disabled.
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}

        // GPS is tried first. The network provider is asked only when GPS is off or has no last
        // known fix.
        if(gpsEnabled) {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if(location != null) {
            Log.d(TAG, "Obtained location from GPS provider.");
        } else if(networkEnabled) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location != null) {
                Log.d(TAG, "Obtained location from Network provider.");
            }
        }
        if(location != null) {
            // Values come from Double.toString, e.g. 45.5 and -73.6 give "45.5" and "-73.6".
            lat = Double.toString(location.getLatitude());
            lon = Double.toString(location.getLongitude());
        }

        // Always returns two elements; both are null when no provider had a last known location.
        return new String[]{lat, lon};
    }

}
