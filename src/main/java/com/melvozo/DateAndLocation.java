/*
 * Lets the user choose pick-up and drop-off dates, times and branches for a car rental, checks
 * them, and passes them on. onCreate wires the views and loads branch names from BranchDAO into
 * both spinners. It reads margin, gap and fee settings from the default SharedPreferences. It then
 * fills the pickers from a stored booking, from ConfirmBooking's static fields, or from computed
 * defaults. Each picker change updates one of ten date-part fields, and pickersToTS rebuilds both
 * millisecond timestamps from them. The select-car button validates the locations, checkExcessTime
 * prices late hours, and endProcess checks the timing rules, saves the choice and routes to the
 * next screen; when a booking is being edited, the user confirms first and sendModifications
 * uploads it on a background thread.
 */
package com.melvozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that is also the click listener for the four date and time buttons; those clicks go
 * through onClick to showDialog and onCreateDialog.
 */
public class DateAndLocation extends Activity implements OnClickListener
{	
	/**
	 * Preference keys under which endProcess stores the chosen timestamps, locations and day count
	 * for the following screens.
	 */
	final static String UPDATE = "pick_up_date";
	final static String UPLOCATION = "uplocation";
	final static String UP_BRANCH_ID = "pick_up_branch_id";
	final static String DROPDATE = "drop_off_date";
	final static String DROPLOCATION = "droplocation";
	final static String DROP_BRANCH_ID = "drop_off_branch_id";
	/**
	 * Intent extra key that carries the float day count to FleetGuide.
	 */
	public final static String DAYS_RENTAL = "com.melvozo.FleetGuide.DAYS_RENTAL";
	final static String DAYSRENTAL = "daysrental";
	/**
	 * One hour in milliseconds; because it is a long, products such as hours times this constant
	 * stay in long arithmetic.
	 */
	private final static long millisecInOneHour = 3600000;  
	/**
	 * Default SharedPreferences, loaded in onCreate to read the margin, gap and fee settings.
	 */
	private static SharedPreferences preferences;
	public Button home = null;
	public Button myinfo = null;
	public Button promotions = null;
	/**
	 * Static day count set by endProcess from rateDays; it is also stored in preferences under
	 * DAYSRENTAL.
	 */
	static float daysRental = 0;
	private Context c;
    /**
     * Date-part fields edited by the pickers; months are zero-based, as GregorianCalendar expects,
     * and pickersToTS turns them into pickUpDate and dropOffDate.
     */
    int pickUpYear;
    int dropOffYear;
    int pickUpMonth;
	int dropOffMonth;
    int pickUpDay;
    int dropOffDay;
    int pickUpHour;
	int dropOffHour;
    int pickUpMin;
	int dropOffMin;
    /**
     * Millisecond timestamps derived from the date-part fields by pickersToTS; every validation
     * and fee check works on these.
     */
    long pickUpDate;
    long dropOffDate;
    /**
     * Final location texts, taken from the spinners or the custom fields when the select-car
     * button is clicked; computeExtraFees reads them, so they must be set before it runs.
     */
    private String pickUpLocation;
    private String dropOffLocation;
    /**
     * Minimum hours between now and pick-up, and minimum rental length in hours; both come from
     * preferences, with 0 as the fallback.
     */
    private int marginHours;
    private int gapHours;
    private TextView pick_up_label;
   	private TextView drop_off_label;
    private TextView pick_up_location_label;
    private TextView pick_up_date_label;
    private TextView pick_up_time_label;
    private TextView drop_off_location_label;
    private TextView drop_off_date_label;
    private TextView drop_off_time_label;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final int ID_PICK_UP_DATE = 0;
    private final int ID_DROP_OFF_DATE = 1;
    private final int ID_PICK_UP_TIME = 2;
    private final int ID_DROP_OFF_TIME = 3;
    private Button pickUpDateButton = null;
    private Button pickUpTimeButton = null;
    private Button dropOffDateButton = null;
    private Button dropOffTimeButton = null;
    private Button selectACar = null;
    /**
     * Late-hour surcharge computed by checkExcessTime and saved by endProcess.
     */
    private int extraFeesTime = 0;
    /**
     * Surcharge per rental end for times after 18:00 up to 21:00, and for times after 21:00, read
     * from preferences with fallbacks of 321 and 535.
     */
    private int extraFees21;
    private int extraFees24;
    private Spinner pickUpLocationSpinner = null;
    private Spinner dropOffLocationSpinner = null;
    /**
     * Current spinner texts, set by the selection listeners; the select-car handler compares them
     * with "Other".
     */
    private String pickUpLocationSpinnerValue = null;
    private String dropOffLocationSpinnerValue = null;
    private EditText custom_pick_up = null;
    private EditText custom_drop_off = null;
    /**
     * Launch flags taken from the intent extras; they choose the main button label and where
     * endProcess navigates.
     */
    public boolean fromConfirm = false;
    public boolean fromFleetGuide = false;
    /**
     * Booking being edited, loaded when a booking id arrives; it is static and is also used by the
     * background thread in sendModifications.
     */
    static Booking booking = null;
    /**
     * Id of the booking to edit, or -1 when a new booking is being made; it selects the
     * modification path in onCreate and in endProcess.
     */
    int bookingId = -1;
    private BookingDAO bookingTableAccess = null;
    private CarDAO fleetGuideTableAccess = null;
    private BranchDAO branchesTableAccess = null;
    /**
     * Branch names shown by both spinners; searchSpinnerValuePosition looks up stored locations in
     * this array.
     */
    private String[] locationsArray;
    /**
     * Dialog builders for confirming an edited booking, for the custom-location notice, and for
     * the late-hour surcharge notice.
     */
    private AlertDialog.Builder confirmDialog = null;
    private AlertDialog.Builder customLocationDialog = null;
    private AlertDialog.Builder excessTimeDialog = null;
    /**
     * Button handlers shared by those dialogs; the accept handlers continue the chain, from the
     * custom-location dialog into checkExcessTime and from the surcharge dialog into endProcess.
     */
    private Dialog.OnClickListener clickConfirmExtraFeesExcessTime = null;
    private Dialog.OnClickListener clickConfirmExtra = null;
    private Dialog.OnClickListener clickConditionExtra = null;
    private Dialog.OnClickListener clickCancelExtra = null;
    private Dialog.OnClickListener clickConfirm = null;
    private Dialog.OnClickListener clickCancel = null;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_and_location);
        // Kept for the error alert posted from the background thread in sendModifications.
        c = this;
        //create elements
        pickUpDateButton = (Button) findViewById(R.id.pick_up_date);
        pickUpTimeButton = (Button) findViewById(R.id.pick_up_time);
        dropOffDateButton = (Button) findViewById(R.id.drop_off_date);
        dropOffTimeButton = (Button) findViewById(R.id.drop_off_time);
        selectACar = (Button) findViewById(R.id.select_car);
        pickUpLocationSpinner = (Spinner) findViewById(R.id.pick_up_location);
        dropOffLocationSpinner = (Spinner) findViewById(R.id.drop_off_location);
        custom_pick_up = (EditText) findViewById(R.id.custom_pick_up);
        custom_drop_off = (EditText) findViewById(R.id.custom_drop_off);
        //buttons menu
        home = (Button) findViewById(R.id.home);
        myinfo = (Button) findViewById(R.id.myinfo);
        promotions = (Button) findViewById(R.id.promotions);
        
        // The menu buttons open the home, login and promotions screens; promotions also needs a
        // connected network.
        home.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent goToHome = new Intent(v.getContext(), MainActivity.class);
        		startActivity(goToHome);
        	}
        });
        
        myinfo.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent goToMyInfo = new Intent(v.getContext(), Login.class);
        		startActivity(goToMyInfo);
        	}
        });
        
        promotions.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//check if there is an active network
        		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        		// With no active network, or one that is not available or not connected, an error
        		// toast appears instead of the screen.
        		if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
        		{
        			Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			Intent goToPromotions = new Intent(v.getContext(), Promotions.class);
        			startActivity(goToPromotions);
        		}
        	}
        });
        
        //create labels
        pick_up_label = (TextView) findViewById(R.id.DAL_pick_up_label);
        drop_off_label = (TextView) findViewById(R.id.DAL_drop_off_label);
        pick_up_location_label = (TextView) findViewById(R.id.pick_up_location_label);
        pick_up_date_label = (TextView) findViewById(R.id.pick_up_date_label);
        pick_up_time_label = (TextView) findViewById(R.id.pick_up_time_label);
        drop_off_location_label = (TextView) findViewById(R.id.drop_off_location_label);
        drop_off_date_label = (TextView) findViewById(R.id.drop_off_date_label);
        drop_off_time_label = (TextView) findViewById(R.id.drop_off_time_label);
        
        //get fonts
        AppResources fonts = new AppResources(this);

        //set fonts
        pick_up_label.setTypeface(fonts.medium);
        drop_off_label.setTypeface(fonts.medium);
        pick_up_location_label.setTypeface(fonts.italic);
        pick_up_date_label.setTypeface(fonts.italic);
        pick_up_time_label.setTypeface(fonts.italic);
        drop_off_location_label.setTypeface(fonts.italic);
        drop_off_date_label.setTypeface(fonts.italic);
        drop_off_time_label.setTypeface(fonts.italic);
        pickUpDateButton.setTypeface(fonts.condensed);
        pickUpTimeButton.setTypeface(fonts.condensed);
        dropOffDateButton.setTypeface(fonts.condensed);
        dropOffTimeButton.setTypeface(fonts.condensed);
        selectACar.setTypeface(fonts.regular);
        custom_pick_up.setTypeface(fonts.condensed);
        custom_drop_off.setTypeface(fonts.condensed);
        home.setTypeface(fonts.thin);
        myinfo.setTypeface(fonts.thin);
        promotions.setTypeface(fonts.thin);
        
        //set text
        home.setText(AppResources.find("home", this));
        myinfo.setText(AppResources.find("my_info", this));
        promotions.setText(AppResources.find("promotions", this));
        pick_up_label.setText(AppResources.find("pick_up", this));
        drop_off_label.setText(AppResources.find("drop_off", this));
    	pick_up_location_label.setText(AppResources.find("location", this));
    	pick_up_date_label.setText(AppResources.find("date_label", this));
    	pick_up_time_label.setText(AppResources.find("time_label", this));
    	drop_off_location_label.setText(AppResources.find("location", this));
    	drop_off_date_label.setText(AppResources.find("date_label", this));
    	drop_off_time_label.setText(AppResources.find("time_label", this));
    	selectACar.setText(AppResources.find("select_car", this));
    	
        //get margin and gap hours
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        marginHours = preferences.getInt("marginHours", 0);
        gapHours = preferences.getInt("gapHours", 0);
        // Fee amounts come from preferences; 321 and 535 are used only when no value is stored.
        extraFees21 = preferences.getInt("extra_fees_from_18_to_21", 321);
    	extraFees24 = preferences.getInt("extra_fees_from_21_to_24", 535);
    	
    	//load the branch names for the spinners
    	branchesTableAccess = new BranchDAO(this);
    	// The DAO is opened for reading just long enough to fetch the names, then closed.
    	branchesTableAccess.openRead();
        locationsArray = branchesTableAccess.getBranchesNameList();
        branchesTableAccess.close();
        // One adapter serves both spinners, so they list the same names in the same order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationsArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pickUpLocationSpinner.setAdapter(adapter);
        dropOffLocationSpinner.setAdapter(adapter);
        
        pickUpLocationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the selected text; choosing "Other", in any letter case, shows the custom
				// address field with an animation, and any other choice hides it.
				pickUpLocationSpinnerValue=(String)pickUpLocationSpinner.getItemAtPosition(pickUpLocationSpinner.getSelectedItemPosition());
				if(pickUpLocationSpinnerValue.equalsIgnoreCase("Other"))
				{
					Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.appear_now);
					custom_pick_up.setVisibility(View.VISIBLE);
					custom_pick_up.startAnimation(animation);
				}
				else
				{
					custom_pick_up.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
        
        // Same behaviour for the drop-off side, with its own custom field.
        dropOffLocationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				dropOffLocationSpinnerValue=(String)dropOffLocationSpinner.getItemAtPosition(dropOffLocationSpinner.getSelectedItemPosition());
				if(dropOffLocationSpinnerValue.equalsIgnoreCase("Other"))
				{
					Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.appear_now);
					custom_drop_off.setVisibility(View.VISIBLE);
					custom_drop_off.startAnimation(animation);
				}
				else
				{
					custom_drop_off.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });

		//AlertDialogs
		customLocationDialog = new AlertDialog.Builder(this);
        // Shown after a custom location passes validation; accepting moves on to the surcharge
        // check.
        customLocationDialog.setCancelable(true);
        customLocationDialog.setTitle(AppResources.find("other_location_selected", this));
        customLocationDialog.setMessage(AppResources.find("other_selected_message", this));

        // Its message is filled in by checkExcessTime with the computed amount before each show.
        excessTimeDialog = new AlertDialog.Builder(this);
        excessTimeDialog.setCancelable(true);
        excessTimeDialog.setTitle(AppResources.find("excess_time_title", this));
        clickConfirmExtraFeesExcessTime = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endProcess();
			}
        };
        clickConfirmExtra = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkExcessTime();
			}
        };
        // Opens the conditions page only when a network is connected; otherwise it shows a
        // connection error.
        clickConditionExtra = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//check if there is an active network
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
				{
					Toast.makeText(getApplicationContext(), AppResources.find("error_connection", getApplicationContext()), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent goToConditions = new Intent(getApplicationContext(), ConditionsHTML.class);
					startActivity(goToConditions);
				}
			}
        };
        // The same neutral handler for the conditions page is used by both dialogs.
        customLocationDialog.setPositiveButton(AppResources.find("accept", this), clickConfirmExtra);
        customLocationDialog.setNeutralButton(AppResources.find("see_conditions", this), clickConditionExtra);
        customLocationDialog.setNegativeButton(AppResources.find("go_back", this), clickCancelExtra);
        excessTimeDialog.setPositiveButton(AppResources.find("accept", this), clickConfirmExtraFeesExcessTime);
        excessTimeDialog.setNeutralButton(AppResources.find("see_conditions", this), clickConditionExtra);
        excessTimeDialog.setNegativeButton(AppResources.find("go_back", this), clickCancelExtra);
        
        //buttons listeners
        pickUpDateButton.setOnClickListener(this);
        pickUpTimeButton.setOnClickListener(this);
        dropOffDateButton.setOnClickListener(this);
        dropOffTimeButton.setOnClickListener(this);
                
        // Launch mode: returning from confirmation, coming from the fleet guide, or editing the
        // booking with the given id.
        Intent i = getIntent();
        fromConfirm = i.getBooleanExtra("com.melvozo.DateAndLocation.CONFIRM", false);
        fromFleetGuide = i.getBooleanExtra("com.melvozo.DateAndLocation.CARSELECTED", false);
        bookingId = i.getIntExtra("com.melvozo.DateAndLocation.BOOKING_ID_PU_DO_INFO", -1);
        // Both return paths relabel the main button.
        if (fromConfirm || fromFleetGuide)
        	selectACar.setText("Validate");
        // Editing: loads the booking from the local database and fills all pickers and spinners
        // from it before the confirmation dialog is built.
        if (bookingId != -1)
        {
        	//booking modification
            bookingTableAccess = new BookingDAO(this);
            bookingTableAccess.open();
            booking = bookingTableAccess.getOneBooking(bookingId);
            bookingTableAccess.close();
        	selectACar.setText("Modify");
        	setPreviousDatesAndLocations(booking.pick_up_date, booking.drop_off_date, booking.pick_up_location, booking.drop_off_location);
        	//alert dialog to confirm changes
        	confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setCancelable(true);
            confirmDialog.setTitle(AppResources.find("confirm_changes", this));
       	   	// Confirming the summary that endProcess shows uploads the changes.
       	   	clickConfirm = new Dialog.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			sendModifications();
        		}
            };
            confirmDialog.setPositiveButton(AppResources.find("confirm", this), clickConfirm);
            confirmDialog.setNegativeButton(AppResources.find("go_back", this), clickCancel);
           }
        else
        {
        	//set default values
        	if (fromConfirm)
        		setPreviousDatesAndLocations(ConfirmBooking.pickUpDate, ConfirmBooking.dropOffDate, ConfirmBooking.pickUpLocation, ConfirmBooking.dropOffLocation);
        	else
        		setDefaultDateAndTime();
        }
        // Validates the locations, then starts the chain checkExcessTime, then endProcess. With
        // two listed branches it goes straight on and records a location fee flag of 0. If either
        // side is "Other", the custom text must pass the checks; the flag is then stored as 1 and
        // the custom-location dialog asks for acceptance first.
        selectACar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				SharedPreferences.Editor editor = preferences.edit();
				
				//check if the user selected existing branches or typed a custom location
				if (!pickUpLocationSpinnerValue.equalsIgnoreCase("Other") && !dropOffLocationSpinnerValue.equalsIgnoreCase("Other"))
				{
					//regular procedure
					pickUpLocation = pickUpLocationSpinnerValue;
					dropOffLocation = dropOffLocationSpinnerValue;
			        editor.putInt("extra_fees_location", 0);
			        editor.commit();
			    	checkExcessTime();
				}
				else
				{
					/*check the custom locations names*/
					String addressStringPattern = "^[a-zA-Z_0-9-. ]*$";
					Pattern addressPattern = Pattern.compile(addressStringPattern);
					// Counts failing custom fields; each failure turns its field red and shows its
					// own message, and the dialog opens only when no side failed.
					int errorInput = 0;
					Matcher addressMatcher;
					if (pickUpLocationSpinnerValue.equalsIgnoreCase("Other"))
					{
						pickUpLocation = custom_pick_up.getText().toString();
						addressMatcher = addressPattern.matcher(pickUpLocation);
						if (!addressMatcher.find() || pickUpLocation.length() < 10)
						{
							errorInput++;
            		    	custom_pick_up.requestFocus();
            		    	custom_pick_up.setBackgroundResource(R.drawable.info_button_red);
            		    	Toast.makeText(v.getContext(), AppResources.find("error_pick_up_location", v.getContext()), Toast.LENGTH_SHORT).show();
						}
						else
						{
							// A passing field gets its normal background back, clearing an earlier
							// red mark.
							custom_pick_up.setBackgroundResource(R.drawable.info_button);
						}
					}
					else
					{
						pickUpLocation = pickUpLocationSpinnerValue;
					}
					if (dropOffLocationSpinnerValue.equalsIgnoreCase("Other"))
					{
						dropOffLocation = custom_drop_off.getText().toString();
						addressMatcher = addressPattern.matcher(dropOffLocation);
						if (!addressMatcher.find() || dropOffLocation.length() < 10)
						{
							errorInput++;
            		    	custom_drop_off.requestFocus();
            		    	custom_drop_off.setBackgroundResource(R.drawable.info_button_red);
            		    	Toast.makeText(v.getContext(), AppResources.find("error_drop_off_location", v.getContext()), Toast.LENGTH_SHORT).show();
						}
						else
						{
							custom_drop_off.setBackgroundResource(R.drawable.info_button);
						}
					}
					else
					{
						dropOffLocation = dropOffLocationSpinnerValue;
					}
					if (errorInput == 0)
					{
				        editor.putInt("extra_fees_location", 1);
				        editor.commit();
						customLocationDialog.show();
					}
				}
			}
			
		});
    }
	
	/**
	 * Computes the late-hour surcharge; a non-zero amount needs the user's acceptance in
	 * excessTimeDialog, whose accept button calls endProcess, while zero goes to endProcess at
	 * once.
	 */
	private void checkExcessTime() {
		extraFeesTime = computeExtraFees(pickUpDate, dropOffDate);
		if (extraFeesTime != 0)
		{
	    	excessTimeDialog.setMessage(String.format(AppResources.find("excess_time_message", this), extraFeesTime));
	    	excessTimeDialog.show();
		}
		else
			endProcess();		
	}

	/**
	 * Checks the timestamps and, if they pass, saves them and routes on. Pick-up must be at least
	 * marginHours ahead of now, drop-off at least gapHours after pick-up, and neither hour may be
	 * before 08:00.
	 */
	private void endProcess() {
		daysRental = rateDays(pickUpDate, dropOffDate);
		if (validFutur(pickUpDate, marginHours) && validTimeDifference(pickUpDate, dropOffDate, gapHours) && inServiceSchedules(pickUpDate, dropOffDate))
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			// Stored under the keys above for the next screens; commit writes synchronously, so
			// the values are in place before the next activity starts.
			editor.putLong(UPDATE, pickUpDate);
			editor.putString(UPLOCATION, pickUpLocation);
			editor.putLong(DROPDATE, dropOffDate);
			editor.putString(DROPLOCATION, dropOffLocation);
			editor.putFloat(DAYSRENTAL, daysRental);
			editor.putInt("extra_fees_time", extraFeesTime);
			editor.commit();
			// Routing order: back to confirmation; then the fleet guide path, through login when
			// the user is not registered; then booking edit; otherwise on to the fleet guide with
			// the day count.
			if (fromConfirm)
			{
				Intent goToConfirmBooking = new Intent(this, ConfirmBooking.class);
				startActivity(goToConfirmBooking);
			}
			else if (fromFleetGuide)
			{
				if (!Login.registered(preferences))
				{
					Intent goToLogin = new Intent(this, Login.class);
					startActivity(goToLogin);
				}
				else
				{
					Intent goToConfirmBooking = new Intent(this, ConfirmBooking.class);
					startActivity(goToConfirmBooking);
				}
			}
			else if (bookingId != -1)
			{
				//booking modification
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
				{
					Toast.makeText(this, AppResources.find("error_connection", this), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Applies the new values to the booking, recomputes its rate using the car
					// from the local database, and then shows price, surcharge, daily rate and
					// days for confirmation.
					String baht = getResources().getString(R.string.baht);
		            fleetGuideTableAccess = new CarDAO(this);
		            fleetGuideTableAccess.open();
		            Car car = fleetGuideTableAccess.getOneCar(booking.carId);
		            booking.setPickUpDate(pickUpDate);
		            booking.setPickUpLocation(pickUpLocation);
		            booking.setDropOffDate(dropOffDate);
		            booking.setDropOffLocation(dropOffLocation);
		            // The surcharge and the location flag are read back from preferences, where
		            // the commit above and the select-car handler have just written them.
		            booking.setExtraFeesTime(preferences.getInt("extra_fees_time", 0));
		            booking.setExtraFeesLocation(preferences.getInt("extra_fees_location", 0));
		            booking.setDays(rateDays(pickUpDate, dropOffDate));
		            booking.setState(1);
		            booking.initRate(car);
		            fleetGuideTableAccess.close();
		            confirmDialog.setMessage(AppResources.find("total_price", this)+" "+baht+booking.rate+"\n"+
		            						AppResources.find("extra_fees_time_label", this)+" "+baht+booking.extraFeesTime+"\n"+
		            						AppResources.find("daily_rate", this)+" "+baht+booking.daily_rate+"\n"+
		            						AppResources.find("days_title", this)+" "+booking.days);
					confirmDialog.show();
				}
			}
			else
			{
				Intent goToFleetGuide = new Intent(this, FleetGuide.class);
				goToFleetGuide.putExtra(DAYS_RENTAL, daysRental);
				startActivity(goToFleetGuide);
			}
		}
		else if (!validFutur(pickUpDate, 0))
		{
			Toast.makeText(this, AppResources.find("error_dates", this), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, String.format(AppResources.find("date_and_time_user_message", this), (marginHours/24), marginHours, gapHours), 
					Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Uploads the edited booking off the UI thread while a spinner is shown. On success, the local
	 * booking row is updated and the bookings list opens; on failure, an error alert leads back to
	 * the bookings screen. It relies on booking and bookingTableAccess being set in onCreate's
	 * edit path.
	 */
	public void sendModifications()
	{
		//avoid screen rotation during the process
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		final ProgressDialog progress = new ProgressDialog(this);
    	progress.setMessage(AppResources.find("sending_modifications", this));
    	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progress.show();
		new Thread(new Runnable() {
            public void run() {
				if (SendBooking.sendModif(booking))
				{
			           // The database update and the navigation run on the UI thread after the
			           // network call returns.
			           runOnUiThread(new Runnable() {
				           public void run() {
				        	   progress.dismiss();
				        	   bookingTableAccess.open();
				        	   bookingTableAccess.updateDateAndLocation(booking);
				        	   bookingTableAccess.close();
				        	   Intent goToBookings = new Intent(DateAndLocation.this, Bookings.class);
				           		startActivity(goToBookings);
				           }
			           }); 
					
				}
				else
			           runOnUiThread(new Runnable() {
				           public void run() {
				        	   progress.dismiss();
				        	   webTools.showErrorAlert(c, Bookings.class);
				           }
			           }); 
            	}
			}).start();
	}

    /**
     * Splits both stored timestamps into the picker fields, refreshes the four buttons, and
     * selects the matching spinner entries. A location not in the branch list selects the last
     * entry and puts the text into the custom field.
     */
    private void setPreviousDatesAndLocations(long pickUpDate, long dropOffDate, String pickUpLocation, String dropOffLocation)
    {
    	pickUpYear = getTSSlice(pickUpDate, "yyyy");
    	// SimpleDateFormat months run from 1 to 12 and the picker fields from 0 to 11, hence the
    	// minus one.
    	pickUpMonth = getTSSlice(pickUpDate, "MM")-1;
    	pickUpDay = getTSSlice(pickUpDate, "dd");
    	dropOffYear = getTSSlice(dropOffDate, "yyyy");
    	dropOffMonth = getTSSlice(dropOffDate, "MM")-1;
    	dropOffDay = getTSSlice(dropOffDate, "dd");
    	pickUpHour = getTSSlice(pickUpDate, "HH");
    	pickUpMin = getTSSlice(pickUpDate, "mm");
    	dropOffHour = getTSSlice(dropOffDate, "HH");
    	dropOffMin = getTSSlice(dropOffDate, "mm");
        // Each update call rebuilds both timestamps, so after these four calls they match the
        // fields just set.
        updatePickUpDate();
        updateDropOffDate();
        updatePickUpTime();
        updateDropOffTime();
        int pickUpSpinnerPos = searchSpinnerValuePosition(pickUpLocation);
        int dropOffSpinnerPos = searchSpinnerValuePosition(dropOffLocation);
        if(pickUpSpinnerPos != -1)
        	pickUpLocationSpinner.setSelection(pickUpSpinnerPos);
        else
        {
        	pickUpLocationSpinner.setSelection(locationsArray.length-1);
        	custom_pick_up.setText(pickUpLocation);
        }
        if(dropOffSpinnerPos != -1)
        	dropOffLocationSpinner.setSelection(dropOffSpinnerPos);
        else
        {
        	dropOffLocationSpinner.setSelection(locationsArray.length-1);
        	custom_drop_off.setText(dropOffLocation);
        }
	}
    
    /**
     * Case-insensitive linear search of the branch names; returns the first matching index, or -1.
     */
    private int searchSpinnerValuePosition(String value)
    {
        for (int i=0; i<(locationsArray.length); i=i+1)
        {
        	if (locationsArray[i].equalsIgnoreCase(value)) return(i);
        }
        return(-1);
    }
    
    /**
     * Suggests a pick-up marginHours from now and a drop-off gapHours later, at the same clock
     * time, clamped to the 08:00 to 18:00 window.
     */
    private void setDefaultDateAndTime()
    {
        long timestamp1 = now() + marginHours * millisecInOneHour;
        // From 18:00 on, 18:00 that day is already past, so the suggestion moves to the next day.
        if (getTSSlice(timestamp1, "HH") >= 18) timestamp1 += 24 * millisecInOneHour;
        // The drop-off date is taken from this shifted stamp, but its hour and minute copy the
        // pick-up values below.
        long timestamp2 = timestamp1 + gapHours * millisecInOneHour;
        pickUpYear = getTSSlice(timestamp1, "yyyy");
        pickUpMonth = getTSSlice(timestamp1, "MM")-1;
        pickUpDay = getTSSlice(timestamp1, "dd");
        dropOffYear = getTSSlice(timestamp2, "yyyy");
        dropOffMonth = getTSSlice(timestamp2, "MM")-1;
        dropOffDay = getTSSlice(timestamp2, "dd");
        // The added hour keeps the suggestion ahead of the current time. An hour of 23 becomes 24
        // here, but it is clamped to 18 below, on the next day.
        pickUpHour = getTSSlice(timestamp1, "HH") + 1;
        dropOffHour = pickUpHour;
        pickUpMin = getTSSlice(timestamp1, "mm");
        dropOffMin = pickUpMin;
        // Example with a margin of 0: at 10:40 the pick-up hour becomes 11 and the minute stays
        // 40; at 06:15 the hour becomes 7 and is raised to 08:00.
        if (pickUpHour >= 18)
        {
        	pickUpHour = 18;
        	dropOffHour = 18;
        	pickUpMin = 0;
        	dropOffMin = 0;
        }
        else if (pickUpHour <= 8)
        {
        	pickUpHour = 8;
        	dropOffHour = 8;
        	pickUpMin = 0;
        	dropOffMin = 0;
        }
        updatePickUpDate();
        updateDropOffDate();
        updatePickUpTime();
        updateDropOffTime();
    }
 
    /**
     * Picker callbacks store the chosen parts and refresh the button text; DatePicker months are
     * zero-based, like the fields.
     */
    private OnDateSetListener pickUpDateSetListener = new OnDateSetListener() {
    	@Override
    	public void onDateSet(DatePicker view, int year, int month, int day) {
    		pickUpYear = year;
    		pickUpMonth = month;
    		pickUpDay = day;
        	updatePickUpDate();
    	}
    };
    
    private OnDateSetListener dropOffDateSetListener = new OnDateSetListener() {
    	@Override
    	public void onDateSet(DatePicker view, int year, int month, int day) {
    		dropOffYear = year;
    		dropOffMonth = month;
    		dropOffDay = day;
        	updateDropOffDate();
    	}
    };
    
    /**
     * The date and time updaters all rebuild both timestamps first, so the button text reflects
     * every current field.
     */
    private void updatePickUpDate()
    {
    	pickersToTS();
    	pickUpDateButton.setText(TStoDateString(pickUpDate));
    }
    
    private void updateDropOffDate()
    {
    	pickersToTS();
    	dropOffDateButton.setText(TStoDateString(dropOffDate));
    }
    
    private OnTimeSetListener pickUpTimeSetListener = new OnTimeSetListener() {
    	@Override
    	public void onTimeSet(TimePicker view, int hour, int min) {
        	pickUpHour = hour;
        	pickUpMin = min;
        	updatePickUpTime();
    	}
    };
    
    private OnTimeSetListener dropOffTimeSetListener = new OnTimeSetListener() {
    	@Override
    	public void onTimeSet(TimePicker view, int hour, int min) {
        	dropOffHour = hour;
        	dropOffMin = min;
        	updateDropOffTime();
    	}
    };
    
    private void updatePickUpTime()
    {
    	pickersToTS();
    	pickUpTimeButton.setText(TStoTimeString(pickUpDate));
    	
    }
    
    private void updateDropOffTime()
    {
    	pickersToTS();
    	dropOffTimeButton.setText(TStoTimeString(dropOffDate));
    }
	/**
	 * Opens the dialog that matches the clicked button; other views are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId()){
		case R.id.pick_up_date:
			showDialog(ID_PICK_UP_DATE);
			break;
		case R.id.pick_up_time:
			showDialog(ID_PICK_UP_TIME);
			break;
		case R.id.drop_off_date:
			showDialog(ID_DROP_OFF_DATE);
			break;
		case R.id.drop_off_time:
			showDialog(ID_DROP_OFF_TIME);
			break;
		default:
			break;
		}
		
	}
	
    /**
     * The Activity keeps the dialog built for an id and reuses it on later showDialog calls, so
     * these initial values are read only when the dialog is first created.
     */
    @Override
    public Dialog onCreateDialog(int idPicker) {		
		Dialog dialog=null;
		switch (idPicker)
		{
			case ID_PICK_UP_DATE:
				dialog = new DatePickerDialog(this, pickUpDateSetListener, pickUpYear, pickUpMonth, pickUpDay);
				break;
			case ID_DROP_OFF_DATE:
				dialog = new DatePickerDialog(this, dropOffDateSetListener, dropOffYear, dropOffMonth, dropOffDay);
				break;
			case ID_PICK_UP_TIME:
				dialog = new TimePickerDialog(this, pickUpTimeSetListener, pickUpHour, pickUpMin, true);
				break;
			case ID_DROP_OFF_TIME:
				dialog = new TimePickerDialog(this, dropOffTimeSetListener, dropOffHour, dropOffMin, true);
				break;
		}
			return dialog;
    }
    
    /**
     * Builds both timestamps in the default time zone from the ten date-part fields; this must run
     * after any field changes and before the timestamps are read.
     */
    public void pickersToTS()
    {
        Calendar calPickUp = new GregorianCalendar(pickUpYear, pickUpMonth, pickUpDay, pickUpHour, pickUpMin);
        Calendar calDropOff = new GregorianCalendar(dropOffYear, dropOffMonth, dropOffDay, dropOffHour, dropOffMin);
        pickUpDate = calPickUp.getTimeInMillis();
        dropOffDate = calDropOff.getTimeInMillis();
    }
    
    /**
     * Current time in milliseconds, the reference for the defaults and for validFutur.
     */
    public static long now()
    {
        long d = System.currentTimeMillis();
        return(d);
    }
    /**
     * The formatters use Locale.US, so the digits stay ASCII whatever the device language; the
     * time zone is the device default.
     */
    public static String TStoDatetimeString(long timestamp)
    {
        Date dt = new Date(timestamp);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy' 'HH:mm", Locale.US);
    	String sdt = simpleDateFormat.format(dt);
    	return(sdt);
    }

    public static String TStoDateString(long timestamp)
    {
        Date d = new Date(timestamp);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    	String sd = simpleDateFormat.format(d);
    	return(sd);
    }
	
    public static String TStoTimeString(long timestamp)
    {
        Date t = new Date(timestamp);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
    	String st = simpleDateFormat.format(t);
    	return(st);
    }
    
    /**
     * Year-first variant, following the pattern yyyy-MM-dd HH:mm with a space before the time.
     */
    public static String TStoJsonFormat(long timestamp)
    {
        Date dt = new Date(timestamp);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm", Locale.US);
    	String sdt = simpleDateFormat.format(dt);
    	return(sdt);
    }
    
    /**
     * Positive when the second timestamp is later.
     */
    public static long timeDifference(long timestamp1, long timestamp2)
    {
        long diff = timestamp2 - timestamp1;
        return(diff);
    }
    
    /**
     * True when the timestamp lies at least the given number of hours after now; with 0, it only
     * asks whether the timestamp is not in the past. Example: a time 30 hours ahead passes a
     * margin of 24 but fails 48.
     */
    public static boolean validFutur(long timestamp, int requiredHoursDifference)
    {
        long timestampDiff = timestamp - now();
        if (timestampDiff >= requiredHoursDifference * millisecInOneHour)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }
    
    /**
     * Only the opening hour is checked: either hour before 08 fails, while late hours pass here
     * and are priced by computeExtraFees instead.
     */
    public boolean inServiceSchedules(long timestamp1, long timestamp2)
    {
        boolean inServiceSchedules = true;
        int hourTime1 = getTSSlice(timestamp1, "HH");
        int hourTime2 = getTSSlice(timestamp2, "HH");
        if (hourTime1 < 8){inServiceSchedules = false;}
        if (hourTime2 < 8){inServiceSchedules = false;}
        return(inServiceSchedules);
    }
    
    /**
     * Adds a surcharge for each end away from Suvarnabhumi Airport: 18:01 to 21:00 costs
     * extraFees21, and 21:01 onward costs extraFees24. 18:00 exactly and earlier cost nothing.
     * Example with the fallback fees: pick-up at 19:30 and drop-off at 22:00 give 321 + 535 = 856.
     */
    public int computeExtraFees(long timestamp1, long timestamp2)
    {
        int extraFeesTime = 0;
        int hourTime1 = getTSSlice(timestamp1, "HH");
        int minTime1 = getTSSlice(timestamp1, "mm");
        int hourTime2 = getTSSlice(timestamp2, "HH");
        int minTime2 = getTSSlice(timestamp2, "mm");
        // The airport name is compared ignoring case; this reads the location fields, so they must
        // already be assigned.
        if (!pickUpLocation.equalsIgnoreCase("Suvarnabhumi Airport"))
        {
	        if ((hourTime1 == 18 && minTime1 > 0) || (hourTime1 > 18 && hourTime1 < 21) || (hourTime1 == 21 && minTime1 == 0))
	        {
	        	extraFeesTime += extraFees21;
	        }
	        else if ((hourTime1 == 21 && minTime1 > 0) || hourTime1 > 21)
	        {
	        	extraFeesTime += extraFees24;
	        }
        }
        if (!dropOffLocation.equalsIgnoreCase("Suvarnabhumi Airport"))
        {
	        if ((hourTime2 == 18 && minTime2 > 0) || (hourTime2 > 18 && hourTime2 < 21) || (hourTime2 == 21 && minTime2 == 0))
	        {
	        	extraFeesTime += extraFees21;
	        }
	        else if ((hourTime2 == 21 && minTime2 > 0) || hourTime2 > 21)
	        {
	        	extraFeesTime += extraFees24;
	        }
        }
        return(extraFeesTime);
    }
    
    /**
     * True when the second timestamp is at least the given hours after the first; a drop-off
     * before pick-up fails any non-negative requirement.
     */
    public static boolean validTimeDifference(long timestamp1, long timestamp2, int requiredHoursDifference)
    {
        long timestampDiff = timeDifference(timestamp1, timestamp2);
        if (timestampDiff >= requiredHoursDifference * millisecInOneHour)
        {
        	return(true);
        }
        else
        {
        	return(false);
        }
    }
    
    /**
     * Counts whole hours, then full days by integer division, and rounds the leftover: more than 2
     * hours adds a day, exactly 2 adds half a day, and 0 or 1 adds nothing. Example: 50 hours give
     * 2 plus 0.5, so 2.5; 51 hours give 3.0; 49 hours give 2.0.
     */
    public float rateDays(long timestamp1, long timestamp2)
    {
        int hoursDiff = (int) (timeDifference(timestamp1, timestamp2) / millisecInOneHour);
        float daysRental = hoursDiff / 24;
        float rest = hoursDiff % 24;
        if (rest > 2)
        	daysRental += 1;
        else if (rest > 1)
        	daysRental += 0.5;
        return (daysRental);
    }
    
    /**
     * Formats the timestamp with the given pattern and parses the result as an integer, so a
     * minute of "05" becomes 5; only purely numeric patterns work.
     */
    public int getTSSlice(long timestamp, String format)
    {        
        Date dateSlice = new Date(timestamp);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
    	int datetimeSlice = Integer.valueOf(simpleDateFormat.format(dateSlice));
        return(datetimeSlice);
    }
}
