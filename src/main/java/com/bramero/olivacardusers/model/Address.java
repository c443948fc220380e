/*
 * Maps a stored location row holding longitude, latitude and a text description. A foreign-key
 * column links it to the merchant that owns it, and ORMLite reads the annotations to build the
 * addresses table.
 */
package com.bramero.olivacardusers.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "addresses")
public class Address {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	 public double lng;
	@DatabaseField
	 public double lat;

	@DatabaseField
	 public String description;
	
	/**
	 * Stored as the merchant's generated id in the merchant_id column. With foreignAutoCreate,
	 * ORMLite inserts the merchant first if it has no id yet, and foreignAutoRefresh loads the
	 * merchant's fields whenever an address is read.
	 */
	@DatabaseField(columnName = FIELD_NAME_MERCHANT, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Merchant merchant;

	// Attribute names
	public static final String FIELD_NAME_MERCHANT = "merchant_id";
	public static final String FIELD_NAME_LNG = "lng";
	public static final String FIELD_NAME_LAT = "lat";
	public static final String FIELD_NAME_DESCRIPTION = "description";

	// ----------------------
	// Constructors methods
	// ----------------------
	public Address() {
	}

	public Address(Merchant merchant, String description, double lng, double lat) {
		this.merchant = merchant;
		this.description = description;
		this.lng = lng;
		this.lat = lat;
	}

	// ----------------------
	// Getter and setters
	// ----------------------
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

}
