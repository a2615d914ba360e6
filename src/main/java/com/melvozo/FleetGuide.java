/*
 * An activity that lists the fleet and handles the steps after a car is picked. It reads the fleet
 * once from CarDAO and shows it through FleetAdapter under a header row. The launching intent sets
 * one of two modes. With a booking id, it changes the car of an existing booking: it loads that
 * booking and builds a confirm dialog. Otherwise, it starts a new booking using the rental length
 * passed in the intent. The static fields daysRental, bookingId, booking, confirmDialog and
 * preferences are shared with FleetAdapter and the static methods, so onCreate must run before
 * carSelected or policyDialog.
 */
package com.melvozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FleetGuide extends Activity {
    private CarDAO datasource;
    private BookingDAO bookingTableAccess;
    private ListView fleetList;
    private Context context = null;
    public Button home = null;
    public Button myinfo = null;
    public Button promotions = null;
    /**
     * The rental length FleetAdapter uses to choose the reference price. In change mode it comes
     * from the booking; otherwise it comes from the intent, defaulting to 0.
     */
    public static float daysRental;
    /**
     * -1 means a new booking. Any other value is the id of the booking whose car is being changed,
     * and carSelected branches on it.
     */
    public static int bookingId = -1;
    /**
     * Built in onCreate only in change mode; carSelected fills in its message and shows it.
     */
    private static AlertDialog.Builder confirmDialog = null;
    public static AlertDialog.Builder policyDialog = null;
    /**
     * The booking being changed. onCreate loads it, and carSelected changes it in place before
     * sendModifications posts it.
     */
    public static Booking booking;
	private static DialogInterface.OnClickListener clickConfirm  = null;
	private static DialogInterface.OnClickListener clickCancel = null;
	private static DialogInterface.OnClickListener clickOk = null;
	private static DialogInterface.OnClickListener clickDoNotShowAgain = null;
	/**
	 * Default shared preferences assigned in onCreate; policyDialog reads and writes through this
	 * field.
	 */
	private static SharedPreferences preferences;

	public static NetworkInfo networkInfo;
	
	/**
	 * Preference key set to true when the user closes the policy dialog with the do-not-show-again
	 * button.
	 */
	public static final String POLICY_KNOWN = "policy_dialog_displayed";
	/**
	 * Extra set to true when DateAndLocation is opened from carSelected after a car was picked.
	 */
	public static final String CARSELECTED = "com.melvozo.DateAndLocation.CARSELECTED";
	public static final String BOOKING_ID_CAR_MODIFIED = "com.melvozo.BookingDetails.BOOKING_ID_CAR_MODIFIED";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fleet_guide);
        
        // For widgets
        context = this;
        
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// carSelected takes this snapshot again before using it. It is null when there is no
		// active network.
		networkInfo = connectivityManager.getActiveNetworkInfo();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Data sources
        datasource = new CarDAO(this);
        datasource.openRead();
        List<Car> fleet = datasource.createCarData();
        // The fleet is read into memory and the database closed right away; the adapter works only
        // from this list.
        datasource.close();
        
        // Links components
        FleetAdapter adapter = new FleetAdapter(this,R.layout.listview_item_row, fleet);
        fleetList = (ListView)findViewById(R.id.listView1);
        // Inflate the header view and add it to the list view
        View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
        // The header is added before setAdapter, the order that older platform versions require.
        fleetList.addHeaderView(header);
        fleetList.setAdapter(adapter);
        
        // Toast
        Toast.makeText(this, getResources().getString(R.string.EN_fleet_guide_message1), Toast.LENGTH_SHORT).show();
        
        Intent intent = getIntent();
        
        // Check if there is a booking linked to this activity
        bookingId = intent.getIntExtra("com.melvozo.FleetGuide.BOOKING_ID_CHANGE_CAR", -1);
        if (bookingId != -1) {
			bookingTableAccess = new BookingDAO(this);
			bookingTableAccess.open();
			booking = bookingTableAccess.getOneBooking(bookingId);
			bookingTableAccess.close();
			
			// The rental length comes from the stored booking, so the adapter prices cars for the
			// same number of days.
			daysRental = booking.days;
			
			confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setCancelable(true);
			confirmDialog.setTitle(AppResources.find("confirm_changes", this));
			
	        clickConfirm  = new DialogInterface.OnClickListener() {
	        	
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    			// The dialog builder and this listener are static, but sendModifications runs
	    			// on the activity instance captured here.
	    			sendModifications();
						
	    		}
	    	};
			confirmDialog.setPositiveButton(AppResources.find("confirm", this), clickConfirm);
			confirmDialog.setNegativeButton(AppResources.find("go_back", this), clickCancel);
	        
        }
        else
        	daysRental = intent.getFloatExtra("com.melvozo.FleetGuide.DAYS_RENTAL", 0);
        
        // Links animated buttons
    	home = (Button)findViewById(R.id.home);
    	myinfo = (Button)findViewById(R.id.myinfo);
    	promotions = (Button)findViewById(R.id.promotions);

    	// Typefaces for title buttons
        AppResources fonts = new AppResources(this);
    	
        home.setTypeface(fonts.thin);
        myinfo.setTypeface(fonts.thin);
        promotions.setTypeface(fonts.thin);
    	
    	home.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent goToHome = new Intent(v.getContext(), MainActivity.class);
    			startActivity(goToHome);
    		}
    	});
    	
    	myinfo.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent goToMyInfo = new Intent(v.getContext(), Login.class);
    			startActivity(goToMyInfo);
    		}
    	});
    	
    	promotions.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    		// The connection is checked at click time. Without an active, available and connected
    		// network, only an error toast appears.
    		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
    			Intent goToPromotions = new Intent(v.getContext(), Promotions.class);
    			startActivity(goToPromotions);	
    		} else
    			Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
    		}			
    	});
        
        // Set text for buttons
    	home.setText(AppResources.find("home", this));
    	myinfo.setText(AppResources.find("my_info", this));
    	promotions.setText(AppResources.find("promotions", this));
		
    }
        
    /**
     * Decodes an image file from the app's private files directory by name. A missing file or read
     * error prints a stack trace and returns null, and decodeStream also returns null for data it
     * cannot decode.
     */
    public static Bitmap getImage(String image, Context context) {
    	FileInputStream fin;
    	Bitmap bitmap = null;
    	
    	try {
    		fin = context.openFileInput(image);
    		bitmap = BitmapFactory.decodeStream(fin);
    		fin.close();
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

		return bitmap;
	}    
       
    /**
     * Builds and shows a new dialog on each call, using the static preferences set in onCreate.
     * The message formats carWarrantyHours divided by 24 with integer division, so 72 hours shows
     * 3 and 47 hours shows 1. Both buttons go on to carSelected. The negative button first stores
     * POLICY_KNOWN, so FleetAdapter skips the dialog on later selections.
     */
    public static void policyDialog(Context context) {

        policyDialog = new AlertDialog.Builder(context);
        policyDialog.setCancelable(true);
        policyDialog.setTitle(AppResources.find("for_your_info", context));
        policyDialog.setMessage(String.format(AppResources.find("below_7_days", context), preferences.getInt("carWarrantyHours", 0) /24));
        
        clickOk  = new DialogInterface.OnClickListener() {
        	
    		public void onClick(DialogInterface dialog, int which) {
    			carSelected(context);    		    	
    		}
    	};
        policyDialog.setPositiveButton(AppResources.find("ok", context), clickOk);
    	
    	clickDoNotShowAgain  = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
	    		editor.putBoolean(POLICY_KNOWN, true);
	    		editor.commit();
    		    carSelected(context);
    		} 
    	};
        policyDialog.setNegativeButton(AppResources.find("ok_do_not_show_again", context), clickDoNotShowAgain);
        
        policyDialog.show();
    }
    
    /**
     * Acts on the car id stored under FleetAdapter.CARID. In change mode, if a network is
     * available, it loads the car, rewrites the shared booking's car, rate and state, and shows
     * the confirm dialog. Without a network, only a toast appears. For a new booking, it opens
     * ConfirmBooking when the user is registered and validFutur accepts the pick-up date with
     * marginHours. It opens DateAndLocation when the date fails, and Login otherwise.
     */
    public static void carSelected(Context context) {
		SharedPreferences preferencesData = PreferenceManager.getDefaultSharedPreferences(context);
		int marginHours = preferencesData.getInt("marginHours", 0);
		int carId = preferencesData.getInt(FleetAdapter.CARID, 0);
		
		if (FleetGuide.bookingId != -1) {
			networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
				String baht = context.getResources().getString(R.string.baht);
				CarDAO fleetGuideTableAccess = new CarDAO(context);
				fleetGuideTableAccess.open();
				Car car = fleetGuideTableAccess.getOneCar(carId);
				FleetGuide.booking.setCarId(car._id);
				FleetGuide.booking.setCarName(car.name);
				FleetGuide.booking.initRate(car);
				FleetGuide.booking.setState(2);
				fleetGuideTableAccess.close();
				// The message shows the total rate, daily rate and days, read from the booking
				// after initRate has run with the chosen car.
				confirmDialog.setMessage(AppResources.find("total_price", context)+" "+baht+FleetGuide.booking.rate+"\n"+
					AppResources.find("daily_rate", context)+" "+baht+FleetGuide.booking.daily_rate+"\n"+
					AppResources.find("days_title", context)+" "+FleetGuide.booking.days);
						
				confirmDialog.show();
			} else
    			Toast.makeText(context, AppResources.find("error_connection", context), Toast.LENGTH_SHORT).show();					
		} else {			
			long pickUpDate = preferencesData.getLong("pick_up_date", 0);
			if (Login.registered(preferencesData) && DateAndLocation.validFutur(pickUpDate, marginHours)){
				Intent goToConfirmBooking = new Intent(context, ConfirmBooking.class);
				context.startActivity(goToConfirmBooking);
			} else {
				// Reached when either the registration check or the date check failed. The date is
				// checked again so that an invalid date leads to DateAndLocation before any login.
				if (!DateAndLocation.validFutur(pickUpDate, marginHours)) {
					Intent goToDateAndLocation = new Intent(context, DateAndLocation.class);
					goToDateAndLocation.putExtra(CARSELECTED, true);
					context.startActivity(goToDateAndLocation);
				}
				else {
					Intent goToLogin = new Intent(context, Login.class);
					context.startActivity(goToLogin);
				}
			}
		}
	}
	
	/**
	 * Locks the orientation so that a rotation cannot recreate the activity while the progress
	 * dialog and the background thread refer to it. It then sends the booking off the main thread.
	 * Both outcomes dismiss the progress dialog on the UI thread. On success, the new car model is
	 * stored through bookingTableAccess and Bookings opens. On failure, an error alert is shown
	 * with Bookings as its target.
	 */
	public void sendModifications() {
		// Lock screen rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Display progress dialog
		final ProgressDialog progress = new ProgressDialog(FleetGuide.this);
		progress.setMessage(AppResources.find("sending_modifications", FleetGuide.this));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// This blocking call runs on the background thread, and its boolean result decides
				// which runnable is posted back to the UI thread.
				boolean result = SendBooking.sendModif(booking);
				
				// On success update the local booking, otherwise show an error
				if (result)
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							progress.dismiss();
			    			
							// bookingTableAccess is created in onCreate only in change mode, the
							// mode whose confirm dialog leads here.
							bookingTableAccess.open();
							bookingTableAccess.updateCarModel(booking);
							bookingTableAccess.close();
							
							Intent goToBookings = new Intent(FleetGuide.this, Bookings.class);
			    			startActivity(goToBookings);
							
						}
						
					});
				else 
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							progress.dismiss();
							webTools.showErrorAlert(context, Bookings.class);					
						}					
					});
			}
		}).start();
		
	}


}
