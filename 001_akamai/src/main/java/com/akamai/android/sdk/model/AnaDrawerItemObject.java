/*
 * Holds the text, icon name, id, count and an int type for one drawer entry. The count always
 * starts at 0, and the id has no setter, so it is fixed at construction.
 */
package com.akamai.android.sdk.model;

public class AnaDrawerItemObject {

	private String text;
	private String icon;
	private int count;
	private String id;
	private int type;


	/**
	 * The three-argument form sets the type to 1.
	 */
	public AnaDrawerItemObject(String text, String id, String icon){
		this.text = text;
		this.id = id;
		this.icon = icon;
		this.count = 0;
		this.type = 1;
	}
	public AnaDrawerItemObject(String text, String id, String icon,int type){
		this.text = text;
		this.id = id;
		this.icon = icon;
		this.count = 0;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String resourceName) {
		this.icon = resourceName;
	}
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	public String getId(){
		return this.id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

}
