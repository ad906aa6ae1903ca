/*
 * Stand-in for androidx.work's ExistingWorkPolicy (WorkManager is served only as an AAR): what
 * enqueueUniqueWork does while unfinished work of the same name exists. KEEP drops the new
 * request; APPEND_OR_REPLACE runs it after that work.
 */
package androidx.work;

/**
 * Real enum also has REPLACE and APPEND.
 */
public enum ExistingWorkPolicy {
    KEEP,
    APPEND_OR_REPLACE
}
