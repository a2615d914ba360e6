/*
 * Holds one branch row as package-visible fields, which BranchDAO fills from cursor columns and
 * writes back through ContentValues.
 */
package com.melvozo;

public class Branch {
	int _id;
	/**
	 * BranchDAO's name list and branch list include only rows where this is 1.
	 */
	int published;
	String name;
	String address;
	String city;
	int postcode;
	String openingHours;
	String email;
	String tel;
	double latitude;
	double longitude;
	int version;
	
	public Branch(){
		
	}
	
	/**
	 * Email comes before tel here, while the table's columns put tel before email, so callers must
	 * follow this parameter order.
	 */
	public Branch(int _id, int published, String name, String address, String city, int postcode, String openingHours, String email, String tel, double latitude, double longitude, int version){
		this._id = _id;
		this.published = published;
		this.name = name;
		this.address = address;
		this.city = city;
		this.postcode = postcode;
		this.openingHours = openingHours;
		this.email  = email;
		this.tel = tel;
		this.latitude = latitude;
		this.longitude = longitude;
		this.version = version;
	}

}
