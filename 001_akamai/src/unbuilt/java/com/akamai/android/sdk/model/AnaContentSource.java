/*
 * Describes one content source: name, description, language, thumbnail file, url, subscription
 * state, a sign-in requirement kept as text, and a url-authorisation flag. It is built empty or
 * from the current row of a cursor. Description and language have no setters, so they come only
 * from the cursor.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaContentSource {
	private String id;
	private String name;
	private String description;
	private String language;
	private String thumbFile;
	private String url;
	private boolean subscriptionStatus;
	private String signInRequired;
	private boolean urlAuthRequired;

	public AnaContentSource() {

	}

	/**
	 * A null cursor leaves all strings null and both flags false. Otherwise the cursor must point
	 * at a row holding every column read below.
	 */
	public AnaContentSource(Cursor cr) {
		if (cr != null) {
			id = cr.getString(cr
					.getColumnIndex("_id"));
			name = cr
					.getString(cr
							.getColumnIndex("name"));
			description = cr
					.getString(cr
							.getColumnIndex("description"));
			language = cr
					.getString(cr
							.getColumnIndex("language"));
			thumbFile = cr
					.getString(cr
							.getColumnIndex("thumbfile"));
			url = cr.getString(cr
					.getColumnIndex("url"));
			// This is an integer column where nonzero means true; urlAuthRequired below is read
			// the same way.
			subscriptionStatus = (cr
					.getInt(cr
							.getColumnIndex("subscribed"))) != 0;
			// Kept as the raw string, unlike the two integer flags.
			signInRequired = cr
					.getString(cr
							.getColumnIndex("signinrequired"));
			urlAuthRequired = (cr
					.getInt(cr
							.getColumnIndex("urlAuthRequired"))) != 0;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbFile() {
		return thumbFile;
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(boolean subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public String getSignInRequired() {
		return signInRequired;
	}

	public void setSignInRequired(String signInRequired) {
		this.signInRequired = signInRequired;
	}

	public boolean isUrlAuthRequired() {
		return urlAuthRequired;
	}

	public void setUrlAuthRequired(boolean urlAuthRequired) {
		this.urlAuthRequired = urlAuthRequired;
	}

	public String getDescription() {
		return description;
	}

	public String getLanguage() {
		return language;
	}

}
