// Stand-in for Google Play Services GooglePlayServicesUtil: always reports the services available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is nothing to repair, so no error dialog is offered.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE";
    }

    /**
     * Always false here; the library answers true for codes a user can fix.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
