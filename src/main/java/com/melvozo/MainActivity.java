package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Main menu of the application. When the activity starts it launches the
 * synchronization of the data with the server if a network is available,
 * and it lets the user choose the display language.
 */

public class MainActivity extends Activity implements View.OnClickListener {

	private Button rentACar = null;
	private Button fleetGuide = null;
	private Button promotions = null;
	private Button ourLocations = null;
	private Button bookings = null;
	private Button info = null;
	private Button conditions = null;
	private AppResources fonts = null;
	
	private ImageButton langEn = null;
	private ImageButton langTh = null;
	private ImageButton langFr = null;
	private ImageButton langEs = null;
	
	private SynchronizeData synchronizeTask = null;
	private TextView title = null;
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	
	private static SharedPreferences preferences;
	private static Editor editor;
	
	public static final String LANG = "lang_pref"; 
	public static final String MYINFO = "com.melvozo.Login.MYINFO"; 
	
	private RelativeLayout synchronizeBox = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Inherits the onCreate method to call the menu layout. 
	 * On the first launch the default preferences are written; the data
	 * synchronization is started when a network connection is available.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.start_page);
	
	    rentACar = (Button) findViewById(R.id.rent_a_car);
	    fleetGuide = (Button) findViewById(R.id.fleet_guide);
	    promotions = (Button) findViewById(R.id.promotions);
	    ourLocations = (Button) findViewById(R.id.our_locations);
	    bookings = (Button) findViewById(R.id.my_bookings);
	    info = (Button) findViewById(R.id.my_info_button);
	    conditions = (Button) findViewById(R.id.conditions);
	    langEn = (ImageButton) findViewById(R.id.lang_en);
	    langTh = (ImageButton) findViewById(R.id.lang_th);
	    langFr = (ImageButton) findViewById(R.id.lang_fr);
	    langEs = (ImageButton) findViewById(R.id.lang_es);
	    title = (TextView) findViewById(R.id.title);
	    
	    progressBar = (ProgressBar) findViewById(R.id.progressUpdate);
	    
	    fonts = new AppResources(MainActivity.this);
	    
	    rentACar.setTypeface(fonts.regular);
	    fleetGuide.setTypeface(fonts.regular);
	    promotions.setTypeface(fonts.regular);
	    ourLocations.setTypeface(fonts.regular);
	    bookings.setTypeface(fonts.regular);
	    info.setTypeface(fonts.regular);
	    conditions.setTypeface(fonts.regular);
	    title.setTypeface(fonts.thin);
	    
	    synchronizeBox = (RelativeLayout) findViewById(R.id.updating_box);
	    
	    synchronizeTask = new SynchronizeData(MainActivity.this, synchronizeBox, progressBar);
	    // We load the preferences file
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    
		editor = preferences.edit();
		SynchronizeData.dataInitialized = preferences.getBoolean("fleet_data_initialised", false);
	   
	    if (!SynchronizeData.dataInitialized) {
	    	editor.putString("lang_pref", Locale.getDefault().getLanguage());
	    	editor.putInt("promoDownloaded", 1);
			editor.putInt("marginHours", 72);
			editor.putInt("gapHours", 24);
			editor.putInt("carWarrantyHours",336);
			editor.putInt("extra_fees_from_18_to_21", 321);
			editor.putInt("extra_fees_from_21_to_24", 535);
			editor.commit();
			
	    	this.title.setText(AppResources.find("initializing", this));
	    }
	    else this.title.setText(AppResources.find("updating", this));
	    
      	connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      	networkInfo = connectivityManager.getActiveNetworkInfo();
      	
    	if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
    		//tests if synchronTask has already been called before and returns it if true
    		SynchronizeData retainedTask = (SynchronizeData) getLastNonConfigurationInstance();
    	    if(retainedTask != null){
    	    	//linking synchronizeTask
    	    	synchronizeTask = retainedTask;
    	    	synchronizeTask.link(this);
    	    }
    	    else synchronizeTask.execute();
    		this.setMenu();
    	}
    	else {
	    	// Without a connection the screen is locked in portrait; the user is told if the data has never been initialized.
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		this.setMenu();
	    	if(!SynchronizeData.dataInitialized) Toast.makeText(this, AppResources.find("error_initialization", this), Toast.LENGTH_LONG).show();
	    }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     * method for retaining synchronizeTask 
     */
    public Object onRetainNonConfigurationInstance() {
    	return synchronizeTask;
    }
    
    public void setTranslations(){
    	String lang_pref = preferences.getString(LANG, "en");
    	if  ("th".equals(lang_pref)){
    		langTh.setImageResource(R.drawable.th);
    		langEn.setImageResource(R.drawable.en_t70);
    		langFr.setImageResource(R.drawable.fr_t70);
    		langEs.setImageResource(R.drawable.es_t70);
    	}
    	else if ("fr".equals(lang_pref)){
    		langFr.setImageResource(R.drawable.fr);
    		langTh.setImageResource(R.drawable.th_t70);
    		langEn.setImageResource(R.drawable.en_t70);
    		langEs.setImageResource(R.drawable.es_t70);
    	}
    	else if ("es".equals(lang_pref)){
    		langEs.setImageResource(R.drawable.es);
    		langFr.setImageResource(R.drawable.fr_t70);
    		langTh.setImageResource(R.drawable.th_t70);
    		langEn.setImageResource(R.drawable.en_t70);
    	}
    	else {
    		langEn.setImageResource(R.drawable.en);
    		langFr.setImageResource(R.drawable.fr_t70);
    		langTh.setImageResource(R.drawable.th_t70);
    		langEs.setImageResource(R.drawable.es_t70);
    	}
	    
	    rentACar.setText(AppResources.find("rent_a_car", this));
	    fleetGuide.setText(AppResources.find("fleet_guide", this));
	    promotions.setText(AppResources.find("promotions", this));
	    ourLocations.setText(AppResources.find("our_locations", this));
	    bookings.setText(AppResources.find("my_bookings", this));
	    info.setText(AppResources.find("my_contact_info", this));
	    conditions.setText(AppResources.find("terms_and_conditions", this));
    }

    /**
     * Sets the menu. Also sets the buttons. This method is called after activity is initialized via onCreate(); Also checks for ongoing bookings and
     * registration full filling, as we have to decide to show or not the buttons : "My Bookings" and "My Info".
     */
    public void setMenu(){
    	// The events listeners are added to each button. As they look the same, the 'setMenu' method is used for the construction of the menu.
    	setTranslations();
    	
    	Animation animationButton = AnimationUtils.loadAnimation(this, R.anim.appear_now);
    	Animation animationPromotions = AnimationUtils.loadAnimation(this, R.anim.appear_now);
		Animation animationLocations = AnimationUtils.loadAnimation(this, R.anim.appear_now);
		Animation animationConditions = AnimationUtils.loadAnimation(this, R.anim.appear_now);
   	    Animation animationManageButtons = AnimationUtils.loadAnimation(this, R.anim.bring_up);
		
		/**
		 * We apply the animation to the button "Rent A Car", "Fleet Guide", "promotions", "Our Locations" and "Terms and Conditions" 
		 */
		
   	    rentACar.startAnimation(animationButton);
   	    fleetGuide.startAnimation(animationButton);
   	    promotions.startAnimation(animationPromotions);
	    ourLocations.startAnimation(animationLocations);
   	    conditions.startAnimation(animationConditions);
   	    
   	    rentACar.setOnClickListener(this);
	    fleetGuide.setOnClickListener(this);
   	    promotions.setOnClickListener(this);
   	    ourLocations.setOnClickListener(this);
   	    conditions.setOnClickListener(this);
   	    langEn.setOnClickListener(this);
   	    langTh.setOnClickListener(this);
   	    langFr.setOnClickListener(this);
   	    langEs.setOnClickListener(this);
   
   	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int prospectId = preferences.getInt("prospectId", 0);
        
   	    if (prospectId != 0) {
			bookings.startAnimation(animationManageButtons);
			bookings.setOnClickListener(this);
        } 
        else bookings.setVisibility(View.INVISIBLE);
   	    
   	    if(Login.registered(preferences)) {
   			info.startAnimation(animationManageButtons);
   			info.setOnClickListener(this);
   	    }
   	    else info.setVisibility(View.INVISIBLE);
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     * Listener of the onclick event, shared by all the buttons of the menu.
     */

	public void onClick(View v) {
    	// Then we actualise if all fleet data has been retrieve
        SynchronizeData.dataInitialized = preferences.getBoolean("fleet_data_initialised", false);
        Editor editor = preferences.edit();
        
        /**
         * The menu actions are only available once the data is initialized and no update is running;
         * otherwise a message Toast tells the user why the action is refused.
         * The conditions and the promotions also need a network connection.
         */
        if(!SynchronizeData.dataInitialized || SynchronizeData.updatingData) {
        	if(!SynchronizeData.dataInitialized && (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())) Toast.makeText(this, AppResources.find("error_initialization", this), Toast.LENGTH_LONG).show();
        	else if(!SynchronizeData.dataInitialized && !SynchronizeData.updatingData) Toast.makeText(this, AppResources.find("waiting_initialization",this), Toast.LENGTH_LONG).show();
        	else  Toast.makeText(v.getContext(), AppResources.find("wait_updating", v.getContext()), Toast.LENGTH_SHORT).show();
        }
        else {
        	Intent intent;
        	switch(v.getId()){
			case R.id.conditions:
				if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
					intent = new Intent(this, ConditionsHTML.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          	        startActivity(intent);   
				}
				else Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
				break;
			case R.id.lang_en:
				editor.putString(LANG, "en");
				editor.commit();
				setTranslations();
				break;
			case R.id.lang_th:
				editor.putString(LANG, "th");
				editor.commit();
				setTranslations();
				break;
			case R.id.lang_fr:
				editor.putString(LANG, "fr");
				editor.commit();
				setTranslations();
				break;
			case R.id.lang_es:
				editor.putString(LANG, "es");
				editor.commit();
				setTranslations();
				break;
			case R.id.rent_a_car:
	          	intent = new Intent(this, DateAndLocation.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(intent);
				break;
			case R.id.fleet_guide:
		          	intent = new Intent(this, FleetGuide.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	startActivity(intent);
	            	break;
			case R.id.our_locations:
					intent = new Intent(this, Branches.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	startActivity(intent);
	            	break;
			case R.id.my_bookings:
					intent = new Intent(this, Bookings.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	startActivity(intent);
	            	break;
			case R.id.my_info_button:
				intent = new Intent(this, Login.class);
				intent.putExtra(MYINFO,  true);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivity(intent);
	          	
	            break;
			default:
				if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
					intent = new Intent(this,Promotions.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	startActivity(intent);
				
				}
				else Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
				break;
        	}
        }
	}
}
