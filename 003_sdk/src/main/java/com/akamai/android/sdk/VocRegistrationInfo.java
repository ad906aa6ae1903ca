package com.akamai.android.sdk;

import android.content.Context;

import androidx.annotation.Keep;

import com.akamai.android.annotations.PublicApi;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.net.VocAccelerator;

/**
 * Encapsulates a registration details entity .
 * @deprecated Use <tt>AkaSessionHandler.setLicense</tt> and <tt>AkaSessionHandler.setUserSegments</tt> instead.
 *
 */
@Deprecated
@PublicApi
@Keep
public class VocRegistrationInfo {
	
	/**
	 * @deprecated No action performed.
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocRegistrationInfo(String user, String pwd) {
	}

	/**
	 * @deprecated Use <tt>AkaSessionHandler.setLicense</tt> instead.
	 * Registers the Akamai license key when the app context is available.
	 *
	 * @param pubKey	the Akamai license key
	 */
	@Deprecated
	@PublicApi
	@Keep
	public VocRegistrationInfo(String pubKey) {
		// With no stored app context the key is dropped and nothing is registered.
		Context ctx = VocAccelerator.getInstance().getAppContext();
		if (ctx != null)
			AkaSessionHandler.setLicense(ctx, pubKey);
	}

	/**
     * @deprecated Use <tt>AkaSessionHandler.setLicense</tt>
     *  and <tt>AkaSessionHandler.setUserSegments</tt> instead.
     * Registers Akamai license key and segment identifiers with MAP SDK.
     * 
     * @param pubKey	the Akamai license key
     * @param segids	an array of segment identifiers
     */
	@Deprecated
	@PublicApi
	@Keep
	public VocRegistrationInfo(String pubKey, String[] segids) {
		// The license and segments are registered together, and only when an app context is
		// available.
		Context ctx = VocAccelerator.getInstance().getAppContext();
		if (ctx != null) {
			AkaSessionHandler.setLicense(ctx, pubKey);
			AkaSessionHandler.setUserSegments(ctx, segids);
		}
	}
	
	/**
	 * @deprecated No action performed.
	 * Returns variable
	 * @return user variable
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getUserId() { return ""; }
	
	/**
	 * @deprecated No action performed.
	 * Sets the user variable
	 * @param userId	a variable to set
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setUserId(String userId) { }
	
	/**
	 * @deprecated No action performed.
	 * Returns the unused password.
	 * @return password field.
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getPassword() { return ""; }
	
	/**
	 * @deprecated No action performed.
	 * Sets unused password.
	 * @param password		value to set
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setPassword(String password) { }
	
	/**
	 * @deprecated use <tt>AkaSessionHandler.setLicense</tt> instead.
	 * Gets the stored Akamai license key.
	 * @return String license key
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getLicenseKey() { return this.mLicenseKey; }
	
	/**
	 * @deprecated use <tt>AkaSessionHandler.setLicense</tt> instead.
	 * Stores the Akamai license key.
	 * @param licenseKey	the value to set
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setLicenseKey(String licenseKey) {
		// This only keeps the key on this object; it does not register it with the session
		// handler.
		this.mLicenseKey = licenseKey;
	}
	
	/**
	 * @deprecated No action performed.
	 * Returns unused field.
	 * @return region string
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getRegion() { return ""; }
	
	/**
	 * @deprecated No action performed.
	 * Sets unused field.
	 * @param region	the value to set
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setRegion(String region) { }
	
	/**
	 * @deprecated No longer used.
	 * Gets stored segments
	 * @return array of String segments, empty if none were set
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String[] getSegments() {
		// A null segment array comes back as an empty array, but a set array is returned as the
		// same instance rather than a copy.
		if(this.mSegments == null)
			return new String[0];
		else
			return this.mSegments;
	}
	
	/**
	 * @deprecated use <tt>AkaSessionHandler.setUserSegments</tt> instead.
	 * Stores the segments.
	 * @param segments	an array of segment names.
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setSegments(String[] segments) {
		this.mSegments = segments;
	}
	
	/**
	 * @deprecated No action performed. Returns unused field
	 * @return an empty string
	 */
	@Deprecated
	@PublicApi
	@Keep
	public String getSdkUserId() { return ""; }
	
	/**
	 * @deprecated No action performed. 
	 * @param uid	the can be set to any value.
	 */
	@Deprecated
	@PublicApi
	@Keep
	public void setSdkUserId(String uid) { }
	
	/**
	 * These fields are filled only by the setters; the constructors never store the key or the
	 * segments here.
	 */
	private String mLicenseKey;
	private String[] mSegments;
}
