// Stand-in for Google Play Services GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
