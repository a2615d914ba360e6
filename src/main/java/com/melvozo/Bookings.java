package com.melvozo;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/** BOOKINGS
 * This activity displays the list of stored bookings.
 * This class defines objects handling the booking list. 
 */
public class Bookings extends Activity {

	private ListView bookingList ;
	/**
	 * Each Bookings instance holds its own navigation buttons, assigned in onCreate.
	 */
	public Button home = null;
	public Button myinfo = null;
	public Button promotions = null;
	private BookingDAO bookingTableAccess;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookings);
		// get the bookings from db
		bookingTableAccess = new BookingDAO(this);
		bookingTableAccess.openRead();
		// The whole list is read into memory here, which is why the db can be closed once the
		// adapter is attached.
		List<Booking> bookings = bookingTableAccess.createBookingList();
		// initialize each booking of the list
		BookingAdapter adapter = new BookingAdapter(this, R.layout.bookings_item_row, bookings);
		bookingList = (ListView) findViewById(R.id.listViewBookings);
		// initalize the list header
		View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
		// The header is added before setAdapter. Older Android versions throw if a header is added
		// after the adapter is set.
		bookingList.addHeaderView(header);
		// attach the adapter to the list
		bookingList.setAdapter(adapter);
		bookingTableAccess.close();
		// initialize buttons (links between activities)
		home = (Button) findViewById(R.id.home);
		myinfo = (Button) findViewById(R.id.myinfo);
		promotions = (Button) findViewById(R.id.promotions);
		// This holds the typefaces used below.
		AppResources fonts = new AppResources(this);
		// apply fonts
		home.setTypeface(fonts.thin);
		myinfo.setTypeface(fonts.thin);
		promotions.setTypeface(fonts.thin);
		// setOnClickListener allows to go the desired activity when clicking on the buttons
	    home.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				Intent goToHome = new Intent(v.getContext(), MainActivity.class);
				startActivity(goToHome);
				
			}
		});
	    myinfo.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				Intent goToMyInfo = new Intent(v.getContext(), Login.class);
				startActivity(goToMyInfo);
				
			}
		});
	    promotions.setOnClickListener(new View.OnClickListener()
	    {
			@Override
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
		
		// Apply text
		home.setText(AppResources.find("home", this));
		myinfo.setText(AppResources.find("my_info", this));
		promotions.setText(AppResources.find("promotions", this));
    }

}
