/*
 * Maps a user profile row with the card id, access token, contact data and point balances.
 * card_id_android and password have no column, so they exist only in memory. Server profile data
 * is applied through parseUserInfoJson, which fills an existing object and so keeps its id and
 * token.
 */
package com.bramero.olivacardusers.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "userinfo")
public class UserInfo {
	


	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	public String card_id;
	
	@DatabaseField
	public String access_token;
	
	public String card_id_android;

	public String password;
	
	@DatabaseField
	public String email;
	
	@DatabaseField
	public String client_id;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public String surname;
	
	@DatabaseField
	public String gender;
	
	@DatabaseField
	public String birthdate;
	
	@DatabaseField
	public int merchantPoints;
	
	@DatabaseField
	public double communityPoints;
	
	@DatabaseField
	public String postalcode;

	
	/**
	 * Sets neither access_token, password nor client_id. It leaves id at 0, so ORMLite generates
	 * the id on insert.
	 */
	public UserInfo(String cardId, String cardId_android, String email, String name, String surname, String gender, String birthdate, int merchantpoints, double communitypoints, String postalcode){
		this.card_id = cardId;
		this.email = email;
		this.name = name;
		this.surname = surname;
		this.gender = gender;
		this.birthdate = birthdate;
		this.merchantPoints = merchantpoints;
		this.communityPoints = communitypoints;
		this.postalcode = postalcode;
		this.card_id_android = cardId_android;
		
	}
	
	public UserInfo(){
		
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Overwrites the given object's fields and returns the same object. Name, surname, email,
	 * birthdate, gender and postcode (stored in postalcode) are required and throw JSONException
	 * if missing. communityPoints keeps its old value when its key is absent, and merchantPoints
	 * is never touched.
	 */
	static public UserInfo parseUserInfoJson(UserInfo user, JSONObject userinfojson) throws JSONException{
			user.name = userinfojson.getString("name");
			user.surname = userinfojson.getString("surname");
			user.email = userinfojson.getString("email");
			user.postalcode = userinfojson.getString("postcode");
			user.birthdate = userinfojson.getString("birthdate");
			user.gender = userinfojson.getString("gender");
			if(userinfojson.has("communitypoints")){
				user.communityPoints = userinfojson.getDouble("communitypoints");
			}
			
			return user;
	}
	
}
