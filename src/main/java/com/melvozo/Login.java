/*
 * An Android screen that collects a user's contact details, prefills them from the default
 * SharedPreferences, checks them, and saves them back there. onCreate wires the navigation
 * buttons, styles and translates the form, fills the country spinner and then calls
 * setActualValues, which looks up the saved country among the spinner items. The Register button
 * runs requiredInfo, which marks each failing field's label in red, and on success calls
 * saveUserInfo and opens MainActivity or ConfirmBooking depending on an intent extra. The static
 * person fields are shared by every instance and are overwritten by registered, requiredInfo and
 * saveUserInfo, so they hold whatever the last of these read.
 */
package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends Activity {
	
	//Shared Preferences
	static final String MASTER_ID = "masterId";
	/**
	 * Keys into the default SharedPreferences. MASTER_ID, declared just above, is stored as a
	 * long, PROSPECT_ID as an int, and the rest as strings.
	 */
	static final String PROSPECT_ID = "prospectId";
	static final String NAME = "name";
	static final String ADDRESS = "address";
	static final String POSTCODE = "postcode";
	static final String CITY = "city";
	static final String COUNTRY = "country";
	static final String TEL = "tel";
	static final String EMAIL = "email";
	
	//Personal info
	public static String name;
	/**
	 * Static, so one copy is shared across instances and with callers of registered(); each method
	 * that reads the form or the preferences overwrites these values.
	 */
	public static String address;
	public static String postcode;
	public static String city;
	public static String country;
	public static String tel;
	public static String email;
	private EditText name_input, address_input, city_input, postcode_input, tel_input, email_input;
	private TextView name_label, address_label, country_label, tel_label, email_label, required_info = null;
	private Spinner country_input;
	
	private Button register, clear;
	
	//Minimum navigation buttons
	public Button home = null, myinfo = null, promotions = null;
	
	// new Intent from HOME
	private boolean fromHome = false;
	
	
    /**
     * The adapter must be set on the country spinner before setActualValues runs, because that
     * method selects the saved country by scanning the spinner's items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        
        ///// Navigation buttons /////
        home = (Button) findViewById(R.id.home);
    	myinfo = (Button) findViewById(R.id.myinfo);
    	promotions = (Button) findViewById(R.id.promotions);
    	
    	// - - - HOME - - -
    	home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goToHome = new Intent(v.getContext(), MainActivity.class);
				startActivity(goToHome);				
			}
		});
    	
    	// - - - MY INFO - - -
    	myinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This starts a new Login without the MYINFO extra, so fromHome is false in it,
				// and a successful save there leads to ConfirmBooking.
				Intent goToMyInfo = new Intent(v.getContext(), Login.class);
				startActivity(goToMyInfo);				
			}
		});
    	
    	// - - - PROMOTIONS - - -
    	promotions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active, so the null test
				// comes first; Promotions opens only when the network is both available and
				// connected, otherwise a translated toast is shown.
				if ((networkInfo != null) && (networkInfo.isAvailable()) && (networkInfo.isConnected())) {
					// We have connection!
					Intent goToPromotions = new Intent(v.getContext(), Promotions.class);
					startActivity(goToPromotions);
		        } else {
		            Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
		        }				
			}
		});
    	
    	//Buttons
    	register = (Button) findViewById(R.id.register);
    	clear = (Button) findViewById(R.id.clear);
    	
    	// Personal info
    	name_input = (EditText) findViewById(R.id.name);
    	name_label = (TextView) findViewById(R.id.name_label);
		address_input = (EditText) findViewById(R.id.address);
		address_label = (TextView) findViewById(R.id.address_label);
		postcode_input = (EditText) findViewById(R.id.postcode);
		city_input = (EditText) findViewById(R.id.city);
		country_input = (Spinner) findViewById(R.id.country);
		country_label = (TextView) findViewById(R.id.country_label);
		tel_input = (EditText) findViewById(R.id.tel);
		tel_label = (TextView) findViewById(R.id.tel_label);
		email_input = (EditText) findViewById(R.id.email);
		email_label = (TextView) findViewById(R.id.email_label);
		required_info = (TextView) findViewById(R.id.required_info);
		name_input.requestFocus();
		
		// Typefaces come from one AppResources instance: thin for navigation, medium for the two
		// action buttons, regular for form fields and labels, italic for the required-info note.
		AppResources typefaces = new AppResources(this);
		home.setTypeface(typefaces.thin);
		myinfo.setTypeface(typefaces.thin);
		promotions.setTypeface(typefaces.thin);
		register.setTypeface(typefaces.medium);
		clear.setTypeface(typefaces.medium);
		name_input.setTypeface(typefaces.regular);
		name_label.setTypeface(typefaces.regular);
		address_input.setTypeface(typefaces.regular);
		address_label.setTypeface(typefaces.regular);
		postcode_input.setTypeface(typefaces.regular);
		city_input.setTypeface(typefaces.regular);
		country_label.setTypeface(typefaces.regular);
		tel_input.setTypeface(typefaces.regular);
		tel_label.setTypeface(typefaces.regular);
		email_input.setTypeface(typefaces.regular);
		email_label.setTypeface(typefaces.regular);
		required_info.setTypeface(typefaces.italic);
		
		///// Translations /////
		name_label.setText(AppResources.find("name", this));
		address_label.setText(AppResources.find("address", this));
		country_label.setText(AppResources.find("country", this));
		tel_label.setText(AppResources.find("tel", this));
		email_label.setText(AppResources.find("email_login", this));
		register.setText(AppResources.find("save", this));
		clear.setText(AppResources.find("clear", this));
		required_info.setText(AppResources.find("compulsory_info", this));
		home.setText(AppResources.find("home", this));
		myinfo.setText(AppResources.find("my_info", this));
		promotions.setText(AppResources.find("promotions", this));
		
		//Coming from MainActivity?
		Intent i = getIntent();
		// This is true only when the caller put this extra as true; it decides where Register
		// navigates after saving.
		fromHome = i.getBooleanExtra("com.melvozo.Login.MYINFO", false);
		
		// Create a spinner with all countries
		Locale[] locales = Locale.getAvailableLocales();
		// "Thailand" is added first so it is always present. Then each non-blank display country
		// not already listed is added, which drops the duplicates that arise because many locales
		// share one country.
		ArrayList<String> countries = new ArrayList<String>();
		countries.add(0,"Thailand");
	    for (Locale locale : locales) {
	        String country = locale.getDisplayCountry();
	        if (country.trim().length()>0 && !countries.contains(country)) {
	        	countries.add(country);	        		            
	        }
	    }
	    // Sorting moves "Thailand" out of index 0, so the default is applied by name in
	    // setActualValues, not by position.
	    Collections.sort(countries);
	    for (String country : countries){
	    	System.out.println(country);
	    }
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,countries);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    country_input.setAdapter(adapter);	
		
	    //Set actual value
	    setActualValues();
	    
	    //Register button
    	register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation runs first and updates the labels either way; data is stored only
				// when every check passes.
				if (requiredInfo()) {
					//All info correct! Store into local device
					saveUserInfo();
					if (fromHome) {
						Intent goToHome = new Intent(Login.this, MainActivity.class);
						startActivity(goToHome);
					}
					else { // next task is to confirm booking
						Intent goToConfirmBooking = new Intent(Login.this, ConfirmBooking.class);
					    startActivity(goToConfirmBooking);
					}
				}
				else {
					Toast.makeText(v.getContext(), AppResources.find("login_error", v.getContext()), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
    	
    	// Clear button
    	clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Removes the name, phone, address, postcode, city and email entries but keeps the
				// country and both IDs, so after the refill below the spinner still shows the
				// saved country. commit writes synchronously before the form is reloaded.
				SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				Editor editor = userInfo.edit();
				if (userInfo.getString(NAME, "") != "") editor.remove(NAME);
				if (userInfo.getString(TEL, "") != "") editor.remove(TEL);
				if (userInfo.getString(ADDRESS, "") != "") editor.remove(ADDRESS);
				if (userInfo.getString(POSTCODE, "") != "") editor.remove(POSTCODE);
				if (userInfo.getString(CITY, "") != "") editor.remove(CITY);
				if (userInfo.getString(EMAIL, "") != "") editor.remove(EMAIL);
				editor.commit();
				
				//Set actual value
			    setActualValues();
			}
		});
    	    	    	
    }
    
    /**
     * Copies stored values into the fields; keys that are missing come back as "" and blank the
     * field. "n.a." is the placeholder saveUserInfo writes for an empty address or postcode, so it
     * is not shown; in that case the field keeps the text it already has.
     */
    private void setActualValues() {
    	SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(this);
    	name_input.setText(userInfo.getString(NAME, ""));
		tel_input.setText(userInfo.getString(TEL, ""));
		if (!userInfo.getString(ADDRESS, "").equalsIgnoreCase("n.a."))
			address_input.setText(userInfo.getString(ADDRESS, ""));
		if (!userInfo.getString(POSTCODE, "").equalsIgnoreCase("n.a.")) 
			postcode_input.setText(userInfo.getString(POSTCODE, ""));
		city_input.setText(userInfo.getString(CITY, ""));
		email_input.setText(userInfo.getString(EMAIL, ""));
		
		//Country
		String actual_country = userInfo.getString(COUNTRY, "");
		// With no stored country the spinner is set to "Thailand".
		if (actual_country == "") actual_country = "Thailand"; // Default value
		
    	// Case-insensitive linear scan; if no item matches, position 0 stays selected, which is
    	// the first country in sorted order.
    	int spinner_position = 0;
    	for (int i = 0; i < country_input.getCount(); i++) {
    	    String itemAtPosition = (String)country_input.getItemAtPosition(i);
    	    if (itemAtPosition.equalsIgnoreCase(actual_country)) {
    	       spinner_position = i;
    	    }
    	}
    	country_input.setSelection(spinner_position);
    }
    
    public void saveUserInfo() {
		// The country comes from the spinner's current selection, not from a text field, so it
		// always holds one of the listed names.
		country = (String) country_input.getItemAtPosition(country_input.getSelectedItemPosition());
		SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = userInfo.edit();
		
		//Set prospectID if doesn't exist
		int prospect_id = userInfo.getInt(PROSPECT_ID, 0); //Means there's no prospect ID in local device
		if (prospect_id == 0) { 
			prospect_id = 1;
			editor.putInt(PROSPECT_ID, prospect_id);
		}
		
		//Set fields
		name = name_input.getText().toString();
		address = address_input.getText().toString();
		postcode = postcode_input.getText().toString();
		city = city_input.getText().toString();
		tel = tel_input.getText().toString();
		email = email_input.getText().toString();
		// An empty optional postcode or address is stored as "n.a." so the entry is never empty;
		// setActualValues hides this value on reload.
		if (postcode.length() == 0) postcode = "n.a.";
		if (address.length() == 0) address = "n.a.";		
		// The master ID is set once, to the current time in milliseconds, on the first save; later
		// saves leave it unchanged.
		if (userInfo.getLong(MASTER_ID, 0) == 0) editor.putLong(MASTER_ID,System.currentTimeMillis());
		editor.putString(NAME, name); 
		editor.putString(ADDRESS, address);
		editor.putString(POSTCODE, postcode);
		editor.putString(CITY, city);
		editor.putString(COUNTRY, country);
		editor.putString(TEL, tel);
		editor.putString(EMAIL, email);		
		editor.commit();		
    }    
    
    /**
     * Reads with "0" as the default, so a missing key yields length 1 and fails the >1 test. All
     * five of name, city, country, tel and email must be at least two characters long; address and
     * postcode are not checked. As a side effect, the static fields are overwritten.
     */
    public static boolean registered (SharedPreferences prefs) {
		// To check if the user has already introduced their personal information
		name = prefs.getString(NAME, "0");
		city = prefs.getString(CITY, "0");
		country = prefs.getString(COUNTRY, "0");
		tel = prefs.getString(TEL, "0");
		email = prefs.getString(EMAIL, "0");
		if (name.length()>1
				&& city.length()>1
				&& country.length()>1
				&& tel.length()>1
				&& email.length()>1 ) return true;
		else return false;
	}
    
    /**
     * Returns true only if every check passes. Each failing check turns its label red with an
     * error text and requests focus, so focus ends on the last failing field in the order name,
     * city/postcode/address, phone, email.
     */
    public boolean requiredInfo () {
    	boolean correctAll = true;
    	// Check that all required fields are filled in
    	name_label = (TextView) findViewById(R.id.name_label);
		address_label = (TextView) findViewById(R.id.address_label);
		country_label = (TextView) findViewById(R.id.country_label);
		tel_label = (TextView) findViewById(R.id.tel_label);
		email_label = (TextView) findViewById(R.id.email_label);
    	name = name_input.getText().toString();
    	address = address_input.getText().toString();
		postcode = postcode_input.getText().toString();
		city = city_input.getText().toString();
		tel = tel_input.getText().toString();
		email = email_input.getText().toString();
		
		//Patterns
		String emailStringPattern = "^[a-zA-Z_0-9-.]*@(\\w+\\.)+(\\w+)$";
		String addressStringPattern = "^[a-zA-Z_0-9-., /]*$";
		String letterStringPattern = "^[a-zA-Z ]*$";
		String numberStringPattern = "^[0-9]*$";
		String telStringPattern = "^[0-9+().]*$";
		Pattern emailPattern = Pattern.compile(emailStringPattern);
		Pattern letterPattern = Pattern.compile(letterStringPattern);
		Pattern numberPattern = Pattern.compile(numberStringPattern);
		Pattern telPattern = Pattern.compile(telStringPattern);
		Pattern addressPattern = Pattern.compile(addressStringPattern);
		
		Matcher emailMatcher = emailPattern.matcher(email);
		Matcher nameMatcher = letterPattern.matcher(name);
		Matcher cityMatcher = letterPattern.matcher(city);
		Matcher postcodeMatcher = numberPattern.matcher(postcode);
		Matcher telMatcher = telPattern.matcher(tel);
		Matcher addressMatcher = addressPattern.matcher(address);
				
		// The name needs at least two characters, all ASCII letters or spaces, so accented letters
		// fail the check.
		if (name.length()<2 || !nameMatcher.find()) {
			correctAll = false;
			name_label.setText(AppResources.find("error_name", this));
			name_label.setTextColor(Color.RED);
			name_input.requestFocus();
		}
		else {
			name_label.setText(AppResources.find("name", this));
			name_label.setTextColor(Color.BLACK);
		}
		
		// The city is required: at least four ASCII letters or spaces. Postcode and address may be
		// empty, but when given the postcode needs at least 5 digits and the address at least 10
		// allowed characters. Both report on address_label, and the postcode is checked first.
		// Example: city "Bangkok" with postcode "1050" (4 digits) shows error_postcode.
		if (city.length()>=4 && cityMatcher.find()) {
			if (postcode.length() != 0 &&(postcode.length() < 5 || !postcodeMatcher.find())) { //postcode not required
				correctAll = false;
				address_label.setText(AppResources.find("error_postcode", this));
				address_label.setTextColor(Color.RED);
				postcode_input.requestFocus();
			}	
			else if (address.length() != 0 &&(address.length()<10 || !addressMatcher.find())) { //address not required
				correctAll = false;
				address_label.setText(AppResources.find("error_address", this));
				address_label.setTextColor(Color.RED);
				address_input.requestFocus();
			}
			else {
				address_label.setText(AppResources.find("address", this));
				address_label.setTextColor(Color.BLACK);
			}
		}
		else {
			correctAll = false;
			address_label.setText(AppResources.find("error_city", this));
			address_label.setTextColor(Color.RED);
			city_input.requestFocus();
		}
		
		// The phone needs at least 8 characters from digits, +, parentheses and dots. Example:
		// "+66812345678" passes, while "081 234 5678" fails because of the spaces.
		if (tel.length()<8 || !telMatcher.find()) {
			correctAll = false;
			tel_label.setText(AppResources.find("error_tel", this));
			tel_label.setTextColor(Color.RED);
			tel_input.requestFocus();
		}
		else {
			tel_label.setText(AppResources.find("tel", this));
			tel_label.setTextColor(Color.BLACK);
		}
		
		//Simple email check
		if (email.length() < 10 || !emailMatcher.find()) {
			correctAll = false;
			email_label.setText(AppResources.find("error_email", this));
			email_label.setTextColor(Color.RED);
			email_input.requestFocus();
		}
		else {
			email_label.setText(AppResources.find("email_login", this));
			email_label.setTextColor(Color.BLACK);
		}
		
		return correctAll;
    }

}
