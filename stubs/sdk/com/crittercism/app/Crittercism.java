// Stand-in for the Crittercism crash-reporting agent: its served library reports to its own service
// hosts, which this machine must not reach; this one logs what it is given.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    private static final String TAG = "Crittercism";

    /**
     * Only logs here; the real agent starts reporting crashes.
     */
    public static void initialize(Context context, String id, CrittercismConfig config) {
        Log.i(TAG, "initialized for " + id + ", version " + config.getCustomVersionName());
    }

    public static void logHandledException(Throwable t) {
        Log.w(TAG, "handled exception", t);
    }
}
