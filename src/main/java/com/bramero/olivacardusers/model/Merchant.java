/*
 * Maps a merchant row with its server id, points, mode, contact data and subscription flag. Its
 * addresses are not a column: ORMLite fills the foreign collection from the rows in the addresses
 * table whose merchant_id column holds this merchant's generated id.
 */
package com.bramero.olivacardusers.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "merchants")
public class Merchant {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	public String points;
	@DatabaseField
	public String mode;
	@DatabaseField
	public Date lastUpdateTimestamp;
	@DatabaseField
	public String merchant_id;
	@DatabaseField
	public boolean subscribed;
	@DatabaseField
	public String name;
	@DatabaseField
	public String description;
	@DatabaseField
	public String category;
	@DatabaseField
	public String email;
	@DatabaseField
	public String phone;
	@DatabaseField
	public String position;
	@DatabaseField
	public String communityId;
	
	
	// ----------------------
	// dependencies entries
	// ----------------------
	@ForeignCollectionField
	private ForeignCollection<Address> addresses;

	// ----------------------
	// Getter and setters
	// ----------------------
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns a new list on every call, so callers can change it without touching the database
	 * collection. The list is empty when the collection is null, as for a merchant not read
	 * through a DAO, or when it has no rows.
	 */
	public List<Address> getAddresses() {
		if (addresses == null || addresses.isEmpty()) {
			return new ArrayList<Address>();
		} else {
			return new ArrayList<Address>(addresses);
		}
	}


}
