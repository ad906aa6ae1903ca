package com.akamai.android.sdk;

/**
 * Registration ID together with a flag telling whether the registration is active.
 * @see VocRegistrationInfo
 *
 */
public class VocRegistrationStatus {

	/**
	 * Both fields are fixed at construction; no setters exist.
	 */
	private String registrationId;	
	private boolean active;

	
	/**
	 * 
	 * @param registrationId	
     *            Id used for registration
	 * 
	 * @param active
	 *            Flag indicating if the registration was successful
	 */
	public VocRegistrationStatus(String registrationId, boolean active){
		this.registrationId = registrationId;
		this.active = active;
	}
/**
 * 
 * @return registration id used for registration
 */
	public String getRegistrationId() {
		return registrationId;
		}
	
      /**
      * 
	  * @return <code>true</code> if the user is active else <code>false</code>
	  */
	public boolean isActive() {
		return active;
	}

	
}
