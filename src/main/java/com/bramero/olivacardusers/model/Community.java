/*
 * Maps a community row with its id string, name, points, and a centre point with a radius. The
 * description has no column, so it lives only in memory and is null after a load from the
 * database. Objects are built from JSON, as a demo list, or as an all-empty placeholder.
 */
package com.bramero.olivacardusers.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "communities")
public class Community {
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	public String community_id;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public double points;

	public String description;
	
	@DatabaseField
	public double latitude;
	@DatabaseField
	public double longitude;
	@DatabaseField
	public double radius;
	
	public Community(){
		
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	static public List<Community> getDemoCommunities(){
		List<Community> list = new ArrayList<Community>();
		
		Community com1 = new Community();
		com1.name = "Sant Cugat Associació";
		com1.community_id = "a";
		com1.points = 1.45;
		com1.latitude = 1.2;
		com1.longitude = 1.2;
		com1.radius = 10000;
		com1.description = "Hola";
		
		list.add(com1);
		
		return list;
	}
	
	/**
	 * Fills a new object rather than the receiver, so it can be called on any instance. The name,
	 * id and points keys are required and throw JSONException when absent. Latitude, longitude and
	 * radius stay 0.
	 */
	public Community parseCommunity(JSONObject communityjson) throws JSONException{
		Community comm = new Community();
		comm.name = communityjson.getString("name");
		comm.community_id = communityjson.getString("id");
		comm.points = communityjson.getDouble("points");
		if(communityjson.has("description")){comm.description = communityjson.getString("description");}
		return comm;
	}
	
	static public Community getEmptyCommunity(){
		
		Community com1 = new Community();
		com1.name = "";
		com1.community_id = "";
		com1.points = 0;
		com1.latitude = 0;
		com1.longitude = 0;
		com1.radius = 0;
		com1.description = "";
		
		
		return com1;
	}
}
