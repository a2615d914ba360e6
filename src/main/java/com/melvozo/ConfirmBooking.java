/*
 * Shows a summary of a pending car rental and lets the user confirm it. onCreate binds every view,
 * applies typefaces and localized text through AppResources, then copies the booking values from
 * the default SharedPreferences into static fields. It loads the chosen car through CarDAO, and
 * initializeViews fills the views and computes the price. That order is required: the car lookup
 * needs carId from the preferences, and initializeViews needs the car, the preferences and the
 * currency prefix. Buttons open other screens, and the promotions and send-booking buttons first
 * check for a network connection.
 */
package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;

public class ConfirmBooking extends Activity {

	/**
	 * Label views get fixed localized text and a typeface in onCreate; the value views are filled
	 * from the booking data in initializeViews.
	 */
	private TextView your_booking_title, car_info, days_title, price_title, date_label, 
			location_label, YB_pick_up_label, YB_drop_off_label, name_label, tel_label, name_view, tel_view,
			price_info_title, daily_rate_label, days_label, extra_fees_time_label, total_label, 
			model_view, type_view, engine_view, trans_view, seats_view, luggage_view, doors_view, musicsys_view,
			price1_view, price2_view, price3_view, price4_view, pick_up_date, drop_off_date, pick_up_location,
			drop_off_location, days, daily_rate, total_rate, extra_fees_time, extra_info;
	private ImageView image_view;
	/**
	 * These navigation buttons belong to this instance and are assigned in onCreate.
	 */
	public Button home =null;
	public Button myinfo =null;
	public Button promotions =null;
	private Button pickUpInfo, userInfo, sendBooking;
	/**
	 * Intent extra key, set to true when the user goes back to DateAndLocation from this screen to
	 * edit dates or locations.
	 */
	public static final String CONFIRM = "com.melvozo.DateAndLocation.CONFIRM";
	/**
	 * Created, opened and closed inside getCarInfo; nothing else uses it after the car is read.
	 */
	private CarDAO datasource;
	/**
	 * Currency prefix read from R.string.baht in onCreate. It stays null until then, and Java
	 * string concatenation with null would print "null" in front of every price.
	 */
	private String baht = null;
	
	/* Booking variables*/
	static int carId;
	static String  name, tel, address, postcode, city, country, email;
	static Car car;
	static long pickUpDate, dropOffDate;
	static String pickUpLocation, dropOffLocation;
	/**
	 * daysRental is read from preferences; rateDay and rateRental are computed in initializeViews.
	 */
	static float daysRental, rateDay, rateRental;
	/**
	 * extraFeesTime is added to the total price, while extraFeesLocation only decides whether the
	 * extra_info notice is shown.
	 */
	static int extraFeesTime, extraFeesLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		
		// The layout must be set before any findViewById call; otherwise the lookups return null
		// and the setTypeface calls below throw NullPointerException.
		setContentView(R.layout.confirm_booking);
		
		home = (Button) findViewById(R.id.home);
		myinfo = (Button)findViewById(R.id.myinfo);
		promotions=(Button)findViewById(R.id.promotions);
		
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				Intent goToHome = new Intent (v.getContext(), MainActivity.class);
				startActivity(goToHome);
				
			}
			
		});
		
		myinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent goToMyInfo = new Intent (v.getContext(), Login.class);
				startActivity(goToMyInfo);
				
			}
		});
		
		promotions.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// getActiveNetworkInfo returns null when there is no active network. Null,
				// unavailable and not connected are all treated as offline, which shows a toast
				// instead of opening Promotions.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				//if no connection, a toast is shown
				if  (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()){ // If no connection to the internet
					Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
				}
				//if a connection exists
				else {
					
					Intent goToPromotions = new Intent (v.getContext(), Promotions.class);
					startActivity(goToPromotions);
				}
				
			}
			
		});
		pickUpInfo = (Button) findViewById(R.id.date_and_location_title);
		userInfo = (Button) findViewById(R.id.modify_user_info);
		sendBooking = (Button) findViewById(R.id.confirm_booking);

		your_booking_title = (TextView) findViewById(R.id.your_booking_title);
		car_info = (TextView) findViewById(R.id.car_info);
		days_title = (TextView) findViewById(R.id.days_title);
		price_title = (TextView) findViewById(R.id.price_title);
		YB_pick_up_label = (TextView) findViewById(R.id.YB_pick_up_label);
		YB_drop_off_label = (TextView) findViewById(R.id.YB_drop_off_label);
		date_label = (TextView) findViewById(R.id.date_label);
		location_label = (TextView) findViewById(R.id.location_label);
		name_label = (TextView) findViewById(R.id.name_label);
		tel_label = (TextView) findViewById(R.id.tel_label);
		price_info_title = (TextView) findViewById(R.id.price_info_title);
		daily_rate_label = (TextView) findViewById(R.id.daily_rate_label);
		days_label = (TextView) findViewById(R.id.days_label);
		extra_fees_time_label = (TextView) findViewById(R.id.extra_fees_time_label);
		total_label = (TextView) findViewById(R.id.total_label);
		name_view = (TextView) findViewById(R.id.name);
		tel_view = (TextView) findViewById(R.id.tel);
		
		image_view = (ImageView) findViewById(R.id.image_confirm);
		model_view = (TextView) findViewById(R.id.model);
		type_view = (TextView) findViewById(R.id.type_confirm);
		engine_view = (TextView) findViewById(R.id.engine_confirm);
		trans_view = (TextView) findViewById(R.id.trans_confirm);
		seats_view = (TextView) findViewById(R.id.seats_confirm);
		luggage_view = (TextView) findViewById(R.id.luggage_confirm);
		doors_view = (TextView) findViewById(R.id.doors_confirm);
		musicsys_view = (TextView) findViewById(R.id.musicsys_confirm);
		price1_view = (TextView) findViewById(R.id.price1_confirm);
		price2_view = (TextView) findViewById(R.id.price2_confirm);
		price3_view = (TextView) findViewById(R.id.price3_confirm);
		price4_view = (TextView) findViewById(R.id.price4_confirm);
		pick_up_date = (TextView) findViewById(R.id.pickUpDate);
		drop_off_date = (TextView) findViewById(R.id.dropOffDate);
		pick_up_location = (TextView) findViewById(R.id.pickUpLocation);
		drop_off_location = (TextView) findViewById(R.id.dropOffLocation);
		daily_rate = (TextView) findViewById(R.id.dailyRate);
		days = (TextView) findViewById(R.id.days);
		total_rate = (TextView) findViewById(R.id.total);
		extra_fees_time = (TextView) findViewById(R.id.extra_fees_time);
		extra_info=(TextView) findViewById (R.id.extra_info);
		
		// Initialize class with all typefaces
		AppResources fonts = new AppResources(this);
		//Set Typefaces
		home.setTypeface(fonts.thin);
		myinfo.setTypeface(fonts.thin);
		promotions.setTypeface(fonts.thin);
		sendBooking.setTypeface(fonts.light);
		your_booking_title.setTypeface(fonts.regular);
		car_info.setTypeface(fonts.regular);
		days_title.setTypeface(fonts.regular);
		price_title.setTypeface(fonts.regular);
		YB_pick_up_label.setTypeface(fonts.italic);
		YB_drop_off_label.setTypeface(fonts.italic);
		date_label.setTypeface(fonts.italic);
		location_label.setTypeface(fonts.italic);
		name_label.setTypeface(fonts.italic);
		tel_label.setTypeface(fonts.italic);
		price_info_title.setTypeface(fonts.regular);
		daily_rate_label.setTypeface(fonts.regular);
		days_label.setTypeface(fonts.regular);
		total_label.setTypeface(fonts.regular);
		pickUpInfo.setTypeface(fonts.light);
		userInfo.setTypeface(fonts.light);
		model_view.setTypeface(fonts.light);
		type_view.setTypeface(fonts.regular);
		engine_view.setTypeface(fonts.regular);
		trans_view.setTypeface(fonts.regular);
		seats_view.setTypeface(fonts.regular);
		luggage_view.setTypeface(fonts.regular);
		doors_view.setTypeface(fonts.regular);
		musicsys_view.setTypeface(fonts.regular);
		price1_view.setTypeface(fonts.regular);
		price2_view.setTypeface(fonts.regular);
		price3_view.setTypeface(fonts.regular);
		price4_view.setTypeface(fonts.regular);
		pick_up_date.setTypeface(fonts.regular);
		drop_off_date.setTypeface(fonts.regular);
		pick_up_location.setTypeface(fonts.regular);
		drop_off_location.setTypeface(fonts.regular);
		daily_rate.setTypeface(fonts.regular);
		days.setTypeface(fonts.regular);
		total_rate.setTypeface(fonts.regular);
		extra_info.setTypeface(fonts.light);
		name_view.setTypeface(fonts.medium);
		tel_view.setTypeface(fonts.regular);
		
		// Set text from text hashmap
		
		home.setText(AppResources.find("home", this));
		myinfo.setText(AppResources.find("my_info", this));
		promotions.setText(AppResources.find("promotions", this));
		your_booking_title.setText(AppResources.find("your_booking", this));
		car_info.setText(AppResources.find("car_info_title", this));
		days_title.setText(AppResources.find("days_title", this));
		price_title.setText(AppResources.find("price_title", this));
		pickUpInfo.setText(AppResources.find("dates_and_locations_info", this));
		YB_pick_up_label.setText(AppResources.find("pick_up", this));
		YB_drop_off_label.setText(AppResources.find("drop_off", this));
		date_label.setText(AppResources.find("date_label", this));
		location_label.setText(AppResources.find("location", this));
		userInfo.setText(AppResources.find("my_contact_info_touch", this));
		name_label.setText(AppResources.find("name", this));
		tel_label.setText(AppResources.find("tel", this));
		price_info_title.setText(AppResources.find("price_info", this));
		daily_rate_label.setText(AppResources.find("daily_rate", this));
		days_label.setText(AppResources.find("days_title", this));
		total_label.setText(AppResources.find("total", this));
		sendBooking.setText(AppResources.find("confirm_booking", this));
		
		// Must run before initializeViews, which prefixes every price with this string.
		baht = getResources().getString(R.string.baht); 
		
		//get Preferences
		getPreferences();
		
		if (extraFeesLocation != 0){
			extra_info.setText(AppResources.find("extra_text", this));
			extra_info.setVisibility(View.VISIBLE);
			
		}
		
		//get car
		getCarInfo();
		
		//Initialize views with data
		try {
			// If anything inside throws ParseException, the views after that point keep their
			// layout text and no price is computed. The trace is only printed, and onCreate goes
			// on to attach the listeners below.
			initializeViews();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Set listener on car model to go back to fleet guide car info
		model_view.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(ConfirmBooking.this, FleetGuide.class);
				// Suppresses the transition animation; the other screens opened from this one do
				// the same.
				i.addFlags(Intent. FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
			
		});
		
		// Set listener on pick up date and time title to go back to DateAndLocation information
		pickUpInfo.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				
				// Goes back to DateAndLocation with the CONFIRM extra so the dates and locations
				// can be edited.
				Intent i = new Intent(ConfirmBooking.this, DateAndLocation.class); 
				i.putExtra(CONFIRM, true);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				
			}
			
		});
		
		// Set listener on user info button to go back to Login and edit informations
		userInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent (ConfirmBooking.this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				
			}
		});
		
		sendBooking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same connectivity test as the promotions button, so SendBooking is only started
				// while a network is connected.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				//if no connection, a toast is shown
				if  (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()){ // If no connection to the internet
					Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
				}
				//if a connection exists
				else {
					
					Intent i = new Intent (ConfirmBooking.this, SendBooking.class);
					i.addFlags(Intent. FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				}
				
			}
			
		});
		
	}
	
	/**
	 * Fills the value views from the static booking fields and car, then computes the price. It
	 * needs getPreferences, getCarInfo and the baht assignment to have run first; a null car would
	 * throw NullPointerException at the first car field access.
	 */
	public void initializeViews() throws ParseException{
		name_view.setText(name);
		tel_view.setText(tel);
		// FleetGuide.getImage turns the car's image value into the bitmap shown at the top.
		image_view.setImageBitmap(FleetGuide.getImage(car.image, this));
		model_view.setText(car.name);
		type_view.setText(car.type);
		engine_view.setText(car.engine);
		trans_view.setText(car.trans);
		seats_view.setText(String.valueOf(car.seats));
		luggage_view.setText(car.luggage);
		doors_view.setText(String.valueOf(car.doors));
		musicsys_view.setText(car.music);
		price1_view.setText(baht +String.valueOf(car.price1));
		price2_view.setText(baht +String.valueOf(car.price2));
		price3_view.setText(baht +String.valueOf(car.price3));
		price4_view.setText(baht +String.valueOf(car.price4));
		// Dates are long timestamps from the preferences. A missing key gives 0, which is still
		// formatted and shown.
		pick_up_date.setText(DateAndLocation.TStoDatetimeString(pickUpDate));
		drop_off_date.setText(DateAndLocation.TStoDatetimeString(dropOffDate));
		pick_up_location.setText(pickUpLocation);
		drop_off_location.setText(dropOffLocation);
		
		// Calculate rental price
		rateDay = Booking.getRate(daysRental, car); //Daily rate
		rateRental = daysRental * rateDay; //Total rate
			//Add extra fees if needed
			if (extraFeesTime!=0) { // Extra fees is selected
				// The extra-fee row and its label appear only when a time fee is set; when it is 0
				// both keep their layout visibility.
				extra_fees_time.setVisibility(View.VISIBLE);
				extra_fees_time_label.setVisibility(View.VISIBLE);
				extra_fees_time.setText(baht +String.valueOf(extraFeesTime));
				rateRental = rateRental + extraFeesTime;
				}
		
		// These values are floats, so String.valueOf prints a decimal part: 3 days shows as "3.0"
		// and a total as, for example, the prefix followed by "3500.0".
		days.setText(String.valueOf(daysRental));
		daily_rate.setText(baht +String.valueOf(rateDay));
		total_rate.setText(baht +String.valueOf(rateRental));
		

	}
	
	/**
	 * Reads all booking values from the default SharedPreferences. Missing keys fall back to 0 for
	 * numbers and to the string "0" for text, so an empty store shows "0" for the name and phone
	 * instead of failing.
	 */
	private void getPreferences(){
		SharedPreferences preferencesData = PreferenceManager.getDefaultSharedPreferences(this);
		carId = preferencesData.getInt("carid", 0);
		name = preferencesData.getString("name", "0");
		tel = preferencesData.getString("tel", "0");
		address = preferencesData.getString("address", "0");
		postcode = preferencesData.getString("postcode", "0");
		city = preferencesData.getString("city", "0");
		country = preferencesData.getString("country", "0");
		email = preferencesData.getString("email", "0");
		pickUpDate = preferencesData.getLong("pick_up_date", 0);
		pickUpLocation = preferencesData.getString("uplocation", "0");
		dropOffDate =  preferencesData.getLong("drop_off_date", 0);
		dropOffLocation = preferencesData.getString("droplocation", "0");
		daysRental =  preferencesData.getFloat("daysrental", 0);
		extraFeesTime =preferencesData.getInt("extra_fees_time", 0);
		extraFeesLocation =preferencesData.getInt("extra_fees_location", 0);
	}
	/**
	 * Opens the DAO, reads the car whose id is carId, and closes it again. If the "carid" key was
	 * never written, the lookup uses id 0.
	 */
	private void getCarInfo(){
		
		datasource = new CarDAO (this);
		datasource.open();
		car = datasource.getOneCar(carId);
		datasource.close();
	}
}
