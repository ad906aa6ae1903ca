/*
 * Stand-in for the amplite library's JNI wrapper around its native Verimatrix client (not in the
 * repo and not served). No native library can load here: setup always fails, so Verimatrix is never
 * initialized.
 */
package com.akamai.android.amplite.media;

public class AnaMediaJniWrapper {
    private static final AnaMediaJniWrapper INSTANCE = new AnaMediaJniWrapper();
    private volatile boolean vmxInitialized;

    public static AnaMediaJniWrapper getInstance() {
        return INSTANCE;
    }

    /** Returns 0 on success; here always -1, the native Verimatrix client being absent. */
    public int setupVmx(String token, String server, String dir) {
        return -1;
    }

    public void setVmxInitialized(int setupResult) {
        vmxInitialized = setupResult == 0;
    }

    public boolean isVmxInitialized() {
        return vmxInitialized;
    }
}
