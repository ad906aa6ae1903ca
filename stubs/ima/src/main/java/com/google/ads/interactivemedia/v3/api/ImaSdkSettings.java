/*
 * Stand-in for the IMA ads SDK's settings (the SDK is served only as an AAR).
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    boolean debugMode;
    String language = "en";

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
