// Stand-in for comScore analytics: records the calls it gets (CALLS, for tests) and sends nothing.
package com.comscore.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class comScore {

    /** Each call, oldest first: its name, then ":" and the argument if it has one. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The context is dropped here; the real SDK keeps it for measuring.
     */
    public static void setAppContext(Context context) {
        CALLS.add("setAppContext");
    }

    public static void setAppName(String appName) {
        CALLS.add("setAppName:" + appName);
    }

    public static void onEnterForeground() {
        CALLS.add("onEnterForeground");
    }

    public static void onExitForeground() {
        CALLS.add("onExitForeground");
    }
}
