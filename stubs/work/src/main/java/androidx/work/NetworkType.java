/*
 * Stand-in for androidx.work's NetworkType (WorkManager is served only as an AAR).
 */
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
