/*
 * Describes one feed category with an id, display name, icon and subscription flag. It is built
 * either empty or from the current row of a cursor that has the columns "_id", "displayname",
 * "icon" and "subscribed".
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaFeedCategory {

	// variables
	private String id;
	private String displayName;
	private String icon;
	private boolean subscriptionStatus;

	public AnaFeedCategory() {

	}

	/**
	 * A null cursor leaves the strings null and the flag false. Otherwise the cursor must already
	 * point at a row.
	 */
	public AnaFeedCategory(Cursor cr) {
		if (cr != null) {
			id = cr.getString(cr
					.getColumnIndex("_id"));
			displayName = cr
					.getString(cr
							.getColumnIndex("displayname"));
			icon = cr.getString(cr
					.getColumnIndex("icon"));
			int iStatus = cr.getInt(cr
					.getColumnIndex("subscribed"));

			// Any nonzero stored value means subscribed.
			if (iStatus == 0) {
				this.subscriptionStatus = false;
			} else {
				this.subscriptionStatus = true;
			}
		}

	}

	// getter/setters
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(boolean subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}
}
