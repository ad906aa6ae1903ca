/*
 * Contract for registering, unregistering and checking registration, with results reported as
 * VocServiceResult.
 */
package com.akamai.android.sdk;

import android.content.Context;

interface VocRegistrar {
	
	public VocServiceResult register(Context ctx);

	public VocServiceResult unregister(Context ctx);

	public boolean isRegistered();
	
}
