package com.akamai.android.sdk;

/**
 * Registration information passed to the register operation.
 * Either a user ID and password or a license key is set; region and segments
 * can be set in addition.
 *
 */
public class VocRegistrationInfo {

	/**
	 * A user ID with password and a license key are alternatives; each constructor fills only one
	 * of them, leaving the others null.
	 */
	private String userId;
	private String password;
	private String licenseKey;
	private String region;
	private String[] segments;
	/**
	 * No constructor sets this; only the setter does.
	 */
	private String sdkUserId;
	
	/**
	 * Registration info object for Username and PIN based authentication.
	 * 
	 * @param userId
	 * @param password
	 */
	public VocRegistrationInfo(String userId, String password){
		this.userId = userId;
		this.password= password;
	}
	
	/**
	 * Registration info object for License Key based authentication 
	 * 
	 * @param licenseKey
	 */
	public VocRegistrationInfo(String licenseKey){
		// Segments stay null with this constructor; use the two-argument form or setSegments to
		// add them.
		this.licenseKey = licenseKey;
	}

    /**
     * Registration info object for License Key based authentication with segment specified
     * @param licenseKey
     * @param segments
     */
    public VocRegistrationInfo(String licenseKey, String[] segments){
        this.licenseKey = licenseKey;
        // The array is stored by reference, so later changes by the caller show through here.
        this.segments = segments;
    }

	/**
	 * 
	 * @return  
	 *            Gets the user ID from the registration information.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 
	 * @param userId
	 *            Sets the user ID in the registration information.
	 * 
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 
	 * @return  
	 *            Gets the password from the registration information.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 
	 * @param password
	 * 	  		  Sets the password in the registration information.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 
	 * @return  
	 *            Gets the licence key setup in the registration information.
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * 
	 * @param licenseKey
	 * 		      Sets the license key in the registration information.
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * 
	 * @return  
	 *            Gets the name of the region registered.
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * 
	 * @param region
	 * 		      Sets the name of the region registered.
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * 
	 * @return  
	 *            Gets the names of the list segment registered.
	 */
	public String[] getSegments() {
		// Returns the stored array itself, not a copy, and may be null.
		return segments;
	}

	/**
	 * 
	 * @param segments
	 * 		     Sets the names of the list of segments registered.
	 */
	public void setSegments(String[] segments) {
		this.segments = segments;
	}
	
	/**
	 * 
	 * @return  
	 *            Gets the sdk user ID from the registration information.
	 */
	public String getSdkUserId() {
		return sdkUserId;
	}

	/**
	 * 
	 * @param sdkUserId
	 * 		  Sdk user ID of the registration information.
	 */
	public void setSdkUserId(String sdkUserId) {
		this.sdkUserId = sdkUserId;
	}
	
}
