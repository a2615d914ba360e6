package com.melvozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

/** This activity shows detail of a booking (rate, date location car, etc). It enables to either change dates, locations, car, or simple cancel the booking.
 * The changes of dates, location, car are done in DateAndLocation and FleetGuide activity but called from here.
 * If booking state is 0, user has already sent a cancellation request : 
 * so, instead of a simple cancellation, the option to annul the cancellation request is proposed.
 * If the pick up date is too close (below the hours margin), no changes are allowed, and a alert dialog is shown to explain it.  */
public class BookingDetails extends Activity{
	
	/**
	 * DateAndLocation reads the booking id under this key, so the string must match on both sides.
	 */
	public static final String BOOKING_ID_PU_DO_INFO = "com.melvozo.DateAndLocation.BOOKING_ID_PU_DO_INFO";
	/**
	 * FleetGuide reads the booking id under this key, so the string must match on both sides.
	 */
	public static final String BOOKING_ID_CHANGE_CAR = "com.melvozo.FleetGuide.BOOKING_ID_CHANGE_CAR";
	private Button home = null;
	private Button myinfo = null;
	private Button promotions = null;
	private String baht = null; // Currency
	private TextView booking_title;
	private TextView pick_up_date;
	private TextView drop_off_date;
	private TextView pick_up_location;
	private TextView drop_off_location;
	private TextView YB_pick_up_label;
	private TextView YB_drop_off_label;
	private TextView days;
	private TextView daily_rate;
	private TextView extra_fees_time;
	private TextView total_rate;
	private TextView model_view;
	private TextView extra_info;
	private Button changeDateAndLocation;
	private Button changeCarModel;
	private Button cancelBooking;
	private Button goBack;
	private Booking booking = null; // The detailed booking
	private TextView date_and_location_title;
	private TextView date_label;
	private TextView location_label;
	private TextView price_info_title;
	private TextView daily_rate_label;
	private TextView extra_fees_time_label;
	private TextView days_label;
	private TextView total_label = null;
	private int bookingId; // Clicked booking id to access db
	private BookingDAO bookingTableAccess;
	private AlertDialog.Builder confirmCancellationDialog = null;
	private AlertDialog.Builder annulCancellationDialog = null;
	private AlertDialog.Builder modificationNotAllowedDialog = null;
	private DialogInterface.OnClickListener clickConfirm = null;
	private DialogInterface.OnClickListener clickAnnul = null;
	private DialogInterface.OnClickListener clickCancel = null;
	private DialogInterface.OnClickListener clickOk = null;
	private ImageView image_view;
	/**
	 * With the stored default of 0, pick up dates that are only slightly ahead still pass the date
	 * check.
	 */
	private int marginHours = 0; // Hours margin below which changes are not allowed
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_details);
	       // These buttons must be found before initializeViews runs, because it sets their
	       // typefaces.
	       home = (Button) findViewById(R.id.home);
		   myinfo = (Button) findViewById(R.id.myinfo);
		   promotions = (Button) findViewById(R.id.promotions);
		   home.setOnClickListener(new View.OnClickListener()
		   {
				public void onClick(View v)
				{
					Intent goToHome = new Intent(v.getContext(), MainActivity.class);
					startActivity(goToHome);
					
				}
			});
		   myinfo.setOnClickListener(new View.OnClickListener()
		   {
				public void onClick(View v)
				{
					Intent goToMyInfo = new Intent(v.getContext(), Login.class);
					startActivity(goToMyInfo);
					
				}
			});
		   promotions.setOnClickListener(new View.OnClickListener()
		   {
				public void onClick(View v)
				{
					ConnectivityManager conMService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = conMService.getActiveNetworkInfo();
					if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
					{
						Intent goToPromotions = new Intent(v.getContext(), Promotions.class);
						startActivity(goToPromotions);
					}
					else
					{
						Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
					}
				}
			});
		   // The currency must be loaded before initializeViews, which prefixes every amount with
		   // it.
		   baht = getResources().getString(R.string.baht);
		   SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
		   // Minimum delay to accept automatically any booking change
		   marginHours = pref.getInt("marginHours", 0);
		   // Retrieve the id of the clicked booking
		   bookingId = getIntent().getIntExtra("com.melvozo.BookingDetails.BOOKING_ID", 0);
		   // get the clicked booking in db
		   bookingTableAccess = new BookingDAO(this);
		   bookingTableAccess.openRead();
		   // The booking must be loaded before initializeViews and before the listeners below,
		   // which all read it.
		   booking = bookingTableAccess.getOneBooking(bookingId);
		   bookingTableAccess.close();
		   try {
				// This assigns the goBack, change and cancel buttons, so it must run before their
				// listeners and the label switch below.
				initializeViews();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// initialize the cancellation request alarm dialog		
			confirmCancellationDialog = new AlertDialog.Builder(this);
			confirmCancellationDialog.setCancelable(true);
			confirmCancellationDialog.setMessage(AppResources.find("confirm_cancellation", this));
			// initialize the annulation request alarm dialog	
			annulCancellationDialog =  new AlertDialog.Builder(this);
			annulCancellationDialog.setCancelable(true);
			annulCancellationDialog.setMessage(AppResources.find("annul_cancellation", this));
			// initialize "modification not allowed" dialog	
			modificationNotAllowedDialog = new AlertDialog.Builder(BookingDetails.this);
			modificationNotAllowedDialog.setCancelable(true);
			// Here the preference defaults to 72, not 0 as for marginHours. Integer division turns
			// hours into whole days: 72 gives 3, and 36 gives 1.
			modificationNotAllowedDialog.setMessage(String.format(AppResources.find("below_3_days", this), (pref.getInt("marginHours", 72))/24));
			// "Ok" button of "modification not allowed" dialog
			modificationNotAllowedDialog.setPositiveButton("Ok", clickOk);
			/* Action to perform for cancellation confirmation in confirm cancellation dialog : 
			 * the state goes to 0 (cancellation requested) and the booking is sent to the server. */
			clickConfirm = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The state is set on the in-memory booking before sending, so
						// sendModifications sends state 0.
						booking.setState(0);
						sendModifications();
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					}					
				}
			};
			/* Action to perform for cancellation annulation in annul cancellation dialog : 
			 * we go to state 3 (cancellation annulled) */
			clickAnnul = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The booking is sent with state 3, and the same local update as a
						// cancellation then runs.
						booking.setState(3);
						sendModifications();
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					}				
				}
			};
			// "Cancel" button of "confirm cancellation" dialog
			confirmCancellationDialog.setPositiveButton(AppResources.find("cancel", this), clickConfirm);
			// "Go back" button of "confirm cancellation" dialog
			confirmCancellationDialog.setNegativeButton(AppResources.find("go_back", this), clickCancel);
			// "Annul" button of "annul cancellation" dialog
			annulCancellationDialog.setPositiveButton(AppResources.find("annul", this), clickAnnul);
			// "Go back" button of "annul cancellation" dialog
			annulCancellationDialog.setNegativeButton(AppResources.find("go_back", this), clickCancel);
			// if a cancellation has been requested, the button src and text are changed.
			if(booking.state == 0){
				// The cancelBooking click handler checks state 0 again, so the label and the
				// dialog it opens always agree.
				cancelBooking.setText(AppResources.find("annul_cancellation", this));
				cancelBooking.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rectangle_corner_gradient));
			}			
			// Go back to Bookings activity when goBack is clicked
			goBack.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{
					Intent goToHome = new Intent(v.getContext(), Bookings.class);
		    		startActivity(goToHome);
				}
			});
			// Go to DateAndLocation activity for changing dates and locations, if the pick up date is far enough.
			changeDateAndLocation.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{
					// The date check comes before the network check, so a booking that is too
					// close always shows the dialog, even when offline. All three change buttons
					// use the same date, then network, sequence.
					if (DateAndLocation.validFutur(booking.pick_up_date, marginHours))
					{
						ConnectivityManager conMService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = conMService.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
						{
							try {
							Intent goToDateAndLocation = new Intent(v.getContext(), DateAndLocation.class);
							// Send booking id to DateAndLocation activity to treat the clicked booking
							goToDateAndLocation.putExtra(BOOKING_ID_PU_DO_INFO, booking._id);
							startActivity(goToDateAndLocation);
							} catch (android.net.ParseException e) {
								e.printStackTrace();
							}
						}
						else
						{
							Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						modificationNotAllowedDialog.show();
					}
				}
			});
			// Go to FleetGuide activity for changing car model, if the pick up date is far enough
			changeCarModel.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{
					if (DateAndLocation.validFutur(booking.pick_up_date, marginHours))
					{
						ConnectivityManager conMService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = conMService.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
						{
							try {
							Intent goToFleetGuide = new Intent(v.getContext(), FleetGuide.class);
							// Rental duration of the clicked booking, to have prices
							goToFleetGuide.putExtra("com.melvozo.FleetGuide.DAYS_RENTAL", booking.days);
							// Send booking id to FleetGuide activity to treat the clicked booking
							goToFleetGuide.putExtra(BOOKING_ID_CHANGE_CAR, booking._id);
							startActivity(goToFleetGuide);
							} catch (android.net.ParseException e) {
								e.printStackTrace();
							}
						}
						else
						{
							Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						modificationNotAllowedDialog.show();
					}
				}
			});
			// if the pick up date is far enough, request a cancellation or annul the pending one
			cancelBooking.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{
					if (DateAndLocation.validFutur(booking.pick_up_date, marginHours))
					{
						ConnectivityManager conMService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = conMService.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
						{
							// if a cancellation request has already been done, activate annulation confirmation
							if(booking.state == 0){
								annulCancellationDialog.show();
							}
							// else activate the cancellation confirmation
							else{
								confirmCancellationDialog.show();
							}
						}
						else
						{
							Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						modificationNotAllowedDialog.show();
					}
				}
			});
	}

	
	/** sendModifications sends the updated booking to the server.
	 * On success, the booking is updated in the local db and we go back to bookings activity.
	 */
	public void sendModifications(){
		// The spinner is shown on the UI thread before the background work starts, and each
		// outcome dismisses it.
		final ProgressDialog progress = new ProgressDialog(BookingDetails.this);
		progress.setMessage(AppResources.find("sending_modifications", this));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		// The server call runs off the main thread. Android forbids network access on the UI
		// thread.
		new  Thread(new Runnable() {
		    public void run() {
		    	// try to send the booking update to the server
		    	if(SendBooking.sendModif(booking)){
		    		// on success, apply the change to the local db
		    		runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	// The local db is written only after the server accepts the change, so
		                	// it never records an unsent state.
		                	progress.dismiss();
		                	bookingTableAccess.open();
		                	// This is called for both state 0 and state 3 and stores the booking's
		                	// current state.
		                	bookingTableAccess.cancelBooking(booking);
		                	bookingTableAccess.close();
		                	Intent goToBookings =  new Intent(BookingDetails.this, Bookings.class);
		                	startActivity(goToBookings);
		                }
		            });
		    		
		    	}
		    	else{
		    		// On failure, the spinner is closed and the user stays on this screen with no
		    		// message. The booking goes back to the state stored before the refused change.
		    		runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	progress.dismiss();
		                	bookingTableAccess.openRead();
		                	booking = bookingTableAccess.getOneBooking(bookingId);
		                	bookingTableAccess.close();
		                }
		            });
		    	}
		    }
		  }).start();
	}

	/** This function shows text and select adapted label, font, etc */
	public void initializeViews() throws ParseException{
		// Booking reference
		booking_title = (TextView) findViewById(R.id.booking_title);
		booking_title.setText(AppResources.find("booking_ref", this)+booking.ref);
		// Car image
		image_view = (ImageView) findViewById(R.id.booking_details_car_image);
		// Car model
		model_view = (TextView) findViewById(R.id.model_label);
		// Booking dates
		pick_up_date = (TextView) findViewById(R.id.pickUpDate);
	    drop_off_date = (TextView) findViewById(R.id.dropOffDate);
	    // Booking locations
	    pick_up_location = (TextView) findViewById(R.id.pickUpLocation);
	    drop_off_location = (TextView) findViewById(R.id.dropOffLocation);
	    // Rental rate info informations
	    daily_rate = (TextView) findViewById(R.id.daily_rate);
	    days = (TextView) findViewById(R.id.days);
	    extra_fees_time = (TextView) findViewById(R.id.extra_fees_time);
	    total_rate = (TextView) findViewById(R.id.total);
	    // Labels
	    YB_pick_up_label = (TextView) findViewById(R.id.YB_pick_up_label);
	    YB_drop_off_label = (TextView) findViewById(R.id.YB_drop_off_label);
	    date_and_location_title = (TextView) findViewById(R.id.date_and_location_title);
	    date_label = (TextView) findViewById(R.id.date_label);
	    location_label = (TextView) findViewById(R.id.location_label);
	    price_info_title = (TextView) findViewById(R.id.price_info_title);
	    daily_rate_label = (TextView) findViewById(R.id.daily_rate_label);
	    extra_fees_time_label = (TextView) findViewById(R.id.extra_fees_time_label);
	    days_label = (TextView) findViewById(R.id.days_title);
	    total_label = (TextView) findViewById(R.id.total_label);
		/* Possible changes are : 
		 * - dates and locations
		 * - change of the car model
		 * - cancellation request
		 * Buttons are defined here. */
		goBack = (Button) findViewById(R.id.goBack);			    
		changeDateAndLocation = (Button) findViewById(R.id.changeDateAndLocation);
		changeCarModel = (Button) findViewById(R.id.changeCarModel);
		cancelBooking = (Button) findViewById(R.id.cancelBooking);
		// Select adapted font
		AppResources fonts = new AppResources(this);
		
		// Apply fonts
		
		home.setTypeface(fonts.thin);
		myinfo.setTypeface(fonts.thin);
		promotions.setTypeface(fonts.thin);
		booking_title.setTypeface(fonts.regular);
		price_info_title.setTypeface(fonts.regular);
		date_label.setTypeface(fonts.italic);
		YB_pick_up_label.setTypeface(fonts.italic);
		YB_drop_off_label.setTypeface(fonts.italic);
		date_and_location_title.setTypeface(fonts.italic);
		location_label.setTypeface(fonts.italic);
		daily_rate_label.setTypeface(fonts.regular);
		days_label.setTypeface(fonts.regular);
		total_label.setTypeface(fonts.regular);
		pick_up_date.setTypeface(fonts.regular);
		drop_off_date.setTypeface(fonts.regular);
		pick_up_location.setTypeface(fonts.regular);
		drop_off_location.setTypeface(fonts.regular);
		changeDateAndLocation.setTypeface(fonts.medium);
		changeCarModel.setTypeface(fonts.medium);
		cancelBooking.setTypeface(fonts.medium);
		goBack.setTypeface(fonts.medium);
		
	    // Apply text and adapted language, calling the function in "translation file"
		
	    home.setText(AppResources.find("home", this));
		myinfo.setText(AppResources.find("my_info", this));
		promotions.setText(AppResources.find("promotions", this));
		YB_pick_up_label.setText(AppResources.find("pick_up", this));
		YB_drop_off_label.setText(AppResources.find("drop_off", this));
		date_and_location_title.setText(AppResources.find("date_and_location", this));
		date_label.setText(AppResources.find("date_label", this));
		location_label.setText(AppResources.find("location",this));
		price_info_title.setText(AppResources.find("price_info", this));
		daily_rate_label.setText(AppResources.find("daily_rate", this));
		days_label.setText(AppResources.find("days_title", this));
		total_label.setText(AppResources.find("total", this));
		goBack.setText(AppResources.find("go_back", this));
		changeDateAndLocation.setText(AppResources.find("change_dates_and_locations", this));
		changeCarModel.setText(AppResources.find("change_car_model", this));
		cancelBooking.setText(AppResources.find("cancel_booking", this));

		
		// Put informations from "selected booking" in DB and format them if needed
		
		pick_up_date.setText(DateAndLocation.TStoDatetimeString(booking.pick_up_date));
		drop_off_date.setText(DateAndLocation.TStoDatetimeString(booking.drop_off_date));
		pick_up_location.setText(booking.pick_up_location);
		drop_off_location.setText(booking.drop_off_location);
		
		// select image in db
		
		CarDAO carData = new CarDAO(this);
		carData.open();
		// The car is looked up only for its image, and the model label comes from the booking
		// itself.
		Car car = carData.getOneCar(booking.carId);
		carData.close();
		image_view.setImageBitmap(FleetGuide.getImage(car.image, this));
		model_view.setText(booking.car);
		
		// show rates infos, with currency from resources
		
		days.setText(String.valueOf(booking.days));
		// The currency string is prepended to the raw number. For example, a daily_rate of 1200
		// becomes the currency text followed by "1200".
		daily_rate.setText(baht+String.valueOf(booking.daily_rate));
		total_rate.setText(baht+String.valueOf(booking.rate));
		extra_info = (TextView) findViewById(R.id.extra_info);
		// display extra fees for wrong duration in rate information
		if(booking.extraFeesTime != 0){
			extra_fees_time.setVisibility(View.VISIBLE);
			extra_fees_time_label.setVisibility(View.VISIBLE);
			extra_fees_time.setText(baht+String.valueOf(booking.extraFeesTime));
		}
		// indicate the extra fees due to the locations
		if(booking.extraFeesLocation == 1){
			extra_info.setText(AppResources.find("extra_text", this));
			extra_info.setVisibility(View.VISIBLE);
		}
	}

}
