/*
 * Resolves one GUID per process by trying, in order, the value stored in preferences, the Play
 * Services advertising ID and a random UUID, and stores a newly made value. getDeviceGuid returns
 * null until initDeviceId has run, while getDeviceId calls initDeviceId itself and returns the
 * GUID as UTF-8 bytes.
 */
package com.ebay.android.frlib.deviceid;

import android.content.Context;
import android.util.Log;

import com.ebay.android.frlib.impl.PrefUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device ID sent to third parties: the Play Services advertising ID when the user allows ad
 * tracking, otherwise a random GUID. It is made once and kept in the library's preferences, so
 * later runs send the same value.
 */
public class DeviceId3PP {
    private static final String TAG = DeviceId3PP.class.getSimpleName();
    private static final String PREF_KEY = "DeviceId3PP";

    /**
     * Null until initDeviceId has run.
     */
    private static String sGuid = null;

    /**
     * Returns at once when sGuid is set, so preferences and Play Services are consulted at most
     * once per process; synchronized so two first callers cannot each make and store a different
     * GUID.
     */
    public static synchronized void initDeviceId(Context context) {
        if (sGuid != null) {
            return;
        }

        sGuid = PrefUtils.getStringPreference(context, PREF_KEY, null);
        if (sGuid == null) {
            sGuid = getAdvertisingId(context);
            if (sGuid == null) {
                sGuid = UUID.randomUUID().toString();
            }
            // Written only when the value was newly made; a stored GUID is never replaced, even if
            // an advertising ID becomes available later or the user changes the ad-tracking
            // setting.
            PrefUtils.setPreference(context, PREF_KEY, sGuid);
        }
    }

    public static byte[] getDeviceId(Context context) {
        initDeviceId(context);
        return sGuid.getBytes(Charset.forName("UTF-8"));
    }

    public static synchronized String getDeviceGuid() {
        return sGuid;
    }

    /**
     * Null when Play Services gives no ID (not available, called on the main thread) or the user
     * limits ad tracking.
     */
    private static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && !info.isLimitAdTrackingEnabled()) {
                return info.getId();
            }
        } catch (Exception e) {
            // Every exception ends here and the method returns null, which sends initDeviceId on
            // to the random UUID.
            Log.w(TAG, "No advertising ID available: " + e.getMessage());
        }
        return null;
    }
}
