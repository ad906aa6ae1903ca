/*
 * Holds a component's library name and version. toString adds a leading space, giving " core,
 * version 1.0", which ComponentRuntime appends directly after "Initialized".
 */
package com.akamai.android.components;

import android.support.annotation.NonNull;

public class ComponentInfo {

    private String libraryName;
    private String version;

    public ComponentInfo(String aLibraryName, String aVersion) {
        this.libraryName = aLibraryName;
        this.version = aVersion;
    }

    @NonNull
    public String getLibraryName() {
        return libraryName;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return " " + libraryName + ", version " + version;
    }
}
