/*
 * Holds a reward's expiry, either as a unit count, kept as current and original strings, or as a
 * date limit.
 */
package com.bramero.olivacardusers.model;

import java.sql.Timestamp;

public class RewardExpiration {
	
	public String kind;
	public String originalUnitsLimit;
	public String currentUnitsLimit;
	public Timestamp dateLimit;
	
	public RewardExpiration(String kind, String currentUnitsLimit, String originalUnitsLimit, Timestamp dateLimit) {
		this.kind = kind;
		this.currentUnitsLimit = currentUnitsLimit;
		this.originalUnitsLimit = originalUnitsLimit;
		this.dateLimit = dateLimit;
	}

	/**
	 * Returns -1 for null or empty input, the same marker that convertToString turns back into
	 * null. Non-numeric text makes parseInt throw NumberFormatException.
	 */
	public int convertToNumber(String data){
		if (data != null && !data.isEmpty()) {
			return Integer.parseInt(data);
		}
		return -1;
	}
	
	public String convertToString(int data){
		if(data == -1){
			return null;
		}else{
			return String.valueOf(data);
		}
	}
}
