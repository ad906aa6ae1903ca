/*
 * Stand-in for Google Play services' InstanceID (GCM, served only as an AAR). No push service is
 * reachable here, so getToken fails as it does when the service is not available.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {
    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
