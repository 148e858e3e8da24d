// Stand-in for the Crittercism agent's configuration (see Crittercism.java).
package com.crittercism.app;

public class CrittercismConfig {

    private String customVersionName;

    public final String getCustomVersionName() {
        return customVersionName;
    }

    public final void setCustomVersionName(String name) {
        customVersionName = name;
    }
}
