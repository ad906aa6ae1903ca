/*
 * Stand-in for the Cast framework's CastSession (served only as an AAR): a session with a device
 * and its media client.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient mClient = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() {
        return mClient;
    }
}
