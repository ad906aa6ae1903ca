/*
 * Holds a POST body with its content type and optional encoding. HttpClient sends each header only
 * when it is non-empty and writes the body only when it is non-null.
 */
package com.akamai.android.sdk.http;

public class RequestEntity {

	private String contentType;
	private String contentEncoding;
	private byte[] body;

	public RequestEntity(String contentType) {
		this.contentType = contentType;
	}

	public void setContentEncoding(String encoding) {
		this.contentEncoding = encoding;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setRequestBody(byte[] in) {
		// Stored as given, without copying.
		this.body = in;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getBody() {
		return body;
	}
}
