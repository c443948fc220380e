/*
 * Plain holder for one drawer row: title, subtitle and the drawable resource id of its icon.
 */
package com.bramero.olivacardusers.model;

/**
 * One row of MainActivity's drawer.
 */
public class NavItem {

	public String mTitle;
	public String mSubtitle;
	public int mIcon;

	public NavItem(String title, String subtitle, int icon) {
		mTitle = title;
		mSubtitle = subtitle;
		mIcon = icon;
	}
}
