/*
 * Holds one reward a user can redeem, with its merchant and community point costs kept as strings
 * and an optional expiration. Lists come either as a demo set of four merchant rewards or as a
 * single placeholder whose description is the NO_REWARDS marker.
 */
package com.bramero.olivacardusers.model;

import java.util.ArrayList;
import java.util.List;

public class Reward {
	
	public static String NO_REWARDS = "NO_REWARDS";
	
	public String id;
	public String description;
	public String merchantPoints;
	public String communityPoints;
	public String category;
	
	public Boolean selectable; //if the user can select this reward
	
	public String merchantId;
	public String merchantName;
	
	public RewardExpiration expiration;
	
	public Reward(String id, String merchantPoints, String communityPoints, String description, RewardExpiration expiration, Boolean selectable, String merchantId, String merchantName){
		this.id = id;
		this.merchantPoints = merchantPoints;
		this.communityPoints = communityPoints;
		this.description = description;
		this.expiration = expiration;
		this.selectable = selectable;
		this.merchantId = merchantId;
		this.merchantName = merchantName;
		
	}
	
	public Reward(){}
	
	/**
	 * Ignores the receiver. The placeholder has no id, zero costs and is not selectable, so a
	 * screen can recognise it because its description equals NO_REWARDS.
	 */
	public List<Reward> getEmptyList(){
		List<Reward> list = new ArrayList<Reward>();
		list.add(new Reward(null, "0", "0", NO_REWARDS, null, false, null, ""));
		return list;
		
	}
	public static List<Reward> getDemoRewardsList(){
		List<Reward> list = new ArrayList<Reward>();
		list.add(new Reward("1", "10", null, "5% de descompte en la propera compra", null, true, null, ""));
		list.add(new Reward("2", "20", null, "5€ de descompte en la propera compra", null, true, null, ""));
		list.add(new Reward("3", "40", null, "Un postre gratuït", null, true, null, ""));
		list.add(new Reward("4", "100", null, "Un menú complet gratuït", null, true, null, ""));
		return list;
	}
	
	
	

}
