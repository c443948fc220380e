/*
 * Holds one offer shown for a merchant: who offers it, how many points it gives, a description and
 * whether it is promoted. Instances come from three sources: a server JSON object, a fixed demo
 * pair, or a placeholder built from string resources for when there are no offers. The class
 * carries no ORMLite annotations, so offers are never stored in the database.
 */
package com.bramero.olivacardusers.model;

import android.app.Activity;

import com.bramero.olivacardusers.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BestOffer{
	
	public String merchantId;
	public String merchantName;
	public String merchantCategory;
	public int points;
	public String description;
	public boolean promoted;
	
	public BestOffer(){
		
	}
	
	/**
	 * Each key is read only if present, so a missing key leaves its string null and promoted
	 * false. The points value is never read from JSON and stays 0. A promoted value that cannot be
	 * read as a boolean makes getBoolean throw JSONException.
	 */
	static public BestOffer parseBestOffer(JSONObject jsonObject) throws JSONException {
		BestOffer boff = new BestOffer();
		if(jsonObject.has("merchantName")){ boff.merchantName = jsonObject.getString("merchantName");}
		if(jsonObject.has("merchantId")){ boff.merchantId = jsonObject.getString("merchantId");}
		if(jsonObject.has("merchantCategory")){ boff.merchantCategory = jsonObject.getString("merchantCategory");}
		if(jsonObject.has("description")){ boff.description = jsonObject.getString("description");}
		if(jsonObject.has("promoted")){ boff.promoted = jsonObject.getBoolean("promoted");}
		
		return boff;
	}
	
	static public List<BestOffer> getDemoBestOffers(){
		List<BestOffer> bestOffers = new ArrayList<BestOffer>();
		
		BestOffer boff1 = new BestOffer(); boff1.merchantId="d6d06b0fc66a45858421e3f9dfc6b4eb";
		boff1.merchantCategory="other";
		boff1.merchantName = "Demo merchant";
		boff1.points = 12;
		boff1.description = "10% of gold";
		boff1.promoted = false;

		
		BestOffer boff2 = new BestOffer(); boff2.merchantId="6531f37cd05240a187b74df6d60a0f45";
		boff2.merchantCategory="grocery";
		boff2.merchantName = "Demo sport";
		boff2.points = 0;
		boff2.description = "A marathon ticket";
		boff2.promoted = true;

		
		
		bestOffers.add(boff1);
		bestOffers.add(boff2);
		
		return bestOffers;
	}
	/**
	 * Placeholder with merchantId "0", the no-offers texts from resources and promoted set to
	 * true. The activity is used only to reach its resources.
	 */
	static public BestOffer getEmptyBestOffer(Activity activity){
		BestOffer boff2 = new BestOffer(); boff2.merchantId="0";
		boff2.merchantCategory="other";
		boff2.merchantName = activity.getResources().getString(R.string.noffers_descr);
		boff2.points = 0;
		boff2.description = activity.getResources().getString(R.string.noffers);
		boff2.promoted = true;
		
		return boff2;
		
		
	}
	
}
