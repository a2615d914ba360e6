/*
 * Holds the client's profile. init loads it from the default SharedPreferences, and
 * toNameValuePair turns it into Apache HTTP name/value pairs. setId writes the id to both the
 * field and the preferences, so a later init reads it back.
 */
package com.melvozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Client {
	int id;
	long masterId;
	String name;
	String address;
	String city;
	String postcode;
	String country;
	String tel;
	String email;
	
	public void init(Context c){
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		 // Missing keys fall back to -1 for the id, 0 for masterId and "n.a." for each text field;
		 // -1 marks a client that has no id yet.
		 this.id = sharedPrefs.getInt("clientId", -1);
		 this.masterId = sharedPrefs.getLong("masterId", 0L);
		 this.name = sharedPrefs.getString("name", "n.a.");
		 this.address = sharedPrefs.getString("address", "n.a.");
		 this.city =  sharedPrefs.getString("city", "n.a.");
		 this.postcode =  sharedPrefs.getString("postcode", "n.a.");
		 this.country =  sharedPrefs.getString("country", "n.a.");
		 this.tel =  sharedPrefs.getString("tel", "n.a.");
		 this.email =  sharedPrefs.getString("email", "n.a.");
	}
	
	public List<NameValuePair> toNameValuePair() {
		List<NameValuePair> client = new ArrayList<NameValuePair>();
		// The id pair is left out while the id is still -1, so a client without one is sent with
		// masterId and the profile fields only.
		if (this.id != -1) {client.add(new BasicNameValuePair("id", String.valueOf(this.id)));}
		client.add(new BasicNameValuePair("masterId", String.valueOf(this.masterId)));
		client.add(new BasicNameValuePair("name", this.name));
		client.add(new BasicNameValuePair("address", this.address));
		client.add(new BasicNameValuePair("city", this.city));
		client.add(new BasicNameValuePair("postcode", String.valueOf(this.postcode)));
		client.add(new BasicNameValuePair("country", this.country));
		client.add(new BasicNameValuePair("tel", this.tel));
		client.add(new BasicNameValuePair("email", this.email));
		return client;
	}
	public void setId(int id, Context context) {
		this.id = id;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putInt("clientId",id);
		// commit writes synchronously and returns whether it succeeded; that result is not checked
		// here.
		e.commit();
		
	}
	
}
