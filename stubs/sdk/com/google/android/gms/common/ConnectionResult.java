// Stand-in for Google Play Services ConnectionResult (services not served): called members only.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
