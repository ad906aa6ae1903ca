/*
 * Mutable outcome of an SDK operation: a success flag, an error message and code, and a string
 * result. A fresh instance reports success with empty strings and error code 1. copyFrom and the
 * copy constructor overwrite all four fields from another instance.
 */
package com.akamai.android.sdk;

public class VocServiceResult {
	
	private boolean success = true;
	private String errorMessage = "";
	/**
	 * Stays 1 under the two-argument constructor, because only the three-argument one sets it.
	 */
	private int errorCode = 1;
	private String result = "";
	
	public VocServiceResult(){

	}
	public VocServiceResult(VocServiceResult b)
	{
		this.copyFrom(b);
	}
	/**
	 * Copies field by field, so both objects end up holding the same String references; a null b
	 * throws NullPointerException.
	 */
	public void copyFrom(VocServiceResult b){
		this.success = b.success;
		this.errorMessage = b.errorMessage;
		this.errorCode = b.errorCode;
		this.result = b.result;
	}
	
	public VocServiceResult(boolean success, String errorMessage){
		super();
		this.success = success;
		this.errorMessage = errorMessage;
	}
	public VocServiceResult(boolean success, String errorMessage,int errorCode){
		super();
		this.success = success;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}
	
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}
	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}
	
	@Override
	public String toString(){
		StringBuilder valueBuilder = new StringBuilder();
		valueBuilder.append("isSuccess: ");
		valueBuilder.append(this.isSuccess());
		valueBuilder.append(", result: ");
		valueBuilder.append(this.getResult());
		valueBuilder.append(", errorCode: ");
		valueBuilder.append(this.getErrorCode());
		valueBuilder.append(", errorMsg: ");
		valueBuilder.append(this.getErrorMessage());
		return valueBuilder.toString();
	}
	
}
