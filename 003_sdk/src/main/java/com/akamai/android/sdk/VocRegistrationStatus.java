package com.akamai.android.sdk;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;

/**
 * Encapsulates registration status entity.
 * @deprecated Unused
 */
@Deprecated
@PublicApi
@Keep
public class VocRegistrationStatus {
	/**
	 * Creates a registration status.
	 */
	@PublicApi
	@Keep
	public VocRegistrationStatus(String regId, boolean active) {
		// The values are stored exactly as given; a null id is kept as null.
		this.registrationId = regId;
		this.active = active;
	}
	
	/**
	 * @deprecated Unused
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getRegistrationId() { return this.registrationId; }
	
	/**
	 * @deprecated Unused
	 */
	@Deprecated
	@PublicApi
	@Keep
	public boolean isActive() { return this.active; }
	private String registrationId;
	private boolean active;
}
