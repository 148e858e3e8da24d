/*
 * Holds compile-time constants: a release-build flag read through isReleaseBuild, and version
 * strings, of which only CodeVersion is public.
 */
package com.ebay.android.frlib;

/**
 * A location for configuration-time parameters
 */
public class Configuration {
    private static final boolean isReleaseBuild = true;
    private static final String ReleaseVersion = "2.0.1";
    
    public static final String CodeVersion = "2.0.1.1";

    public static boolean isReleaseBuild() {
        return isReleaseBuild;
    }
}
