/*
 * Stand-in for the Cast framework's CastStateListener (served only as an AAR).
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
