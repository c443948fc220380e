/*
 * Holds shared values used across the app: build type names, dialog type keys, merchant modes and
 * categories, fragment tags, icon style codes, the QR file location and the merchant action codes.
 */
package com.bramero.olivacardusers.utils;

public class Constants {

	public static final String BUILD_TYPE_DEBUG = "debug";
	public static final String BUILD_TYPE_RELEASE = "release";
	/**
	 * Dialogs.showPersoDialog compares its type argument with these two keys using equals to pick
	 * the title and body text. Any other value leaves the text the layout already holds.
	 */
	public static final String DIALOG_SESSION_END = "DIALOG_SESSION_END";
	public static final String DIALOG_INCORRECT_EMAIL = "DIALOG_INCORRECT_EMAIL";
	public static final String PREF_LAST_BOTHER = "lastuserbothering";
	public static final String EMPTY_STRING = "";

	public static final String MERCHANT_NORMAL = "normal";
	public static final String MERCHANT_COMMUNITY = "credeem";

	// merchant categories
	public static final String CAT_EAT = "eatery";
	public static final String CAT_GROCERY = "grocery";
	public static final String CAT_CLOTHING = "clothing";
	public static final String CAT_SPORT = "sport";
	public static final String CAT_HOME = "home_appliance";
	public static final String CAT_LEISURE = "leisure_culture";
	public static final String CAT_HEALTH = "beauty_health";
	public static final String CAT_OFFICE = "office_supply";
	public static final String CAT_COMMUNITY = "community";
	public static final String CAT_ANIMAL = "animal";
	public static final String CAT_OTHER = "other";
	
	public static final String FRAGMENT_MAP="map";
	public static final String FRAGMENT_LIST="list";
	public static final String FRAGMENT_QR="qr";
	
	/**
	 * Integer style codes kept apart from the merchant action codes below, so the two sets never
	 * share a meaning.
	 */
	public static final int TYPE_MARKER=1;
	public static final int TYPE_MARKER_SELECTED=2;
	public static final int TYPE_ROUND_IMAGE=0;
	public static final int TYPE_COLOR=3;
	
	public static String QR_FILEPATH="imgDir";
	public static String QR_NAME="qr.jpg";
	
	/**
	 * DataService.processMerchant starts at INSERT and switches to UPDATE or DONOTHING once it
	 * finds a cached merchant with the same merchant_id. It writes to the database unless the
	 * final code is DONOTHING.
	 */
	public static int MERCHANT_ACTION_INSERT=0;
	public static int MERCHANT_ACTION_UPDATE=1;
	public static int MERCHANT_ACTION_DONOTHING=2;
	
	//GOOGLE MAPS KEY
	public static String MAPS_API_KEY_DEBUG="YOUR_MAPS_API_KEY_DEBUG";
	public static String MAPS_API_KEY_RELEASE="YOUR_MAPS_API_KEY_RELEASE";
}
