/*
 * Fills each row of the booking list from a Booking: dates, state, car picture, price and a button
 * that opens the detail screen for that booking. getView reuses recycled rows through a
 * BookingHolder kept in the row's tag. This means view lookups and typefaces are done only when a
 * row is first inflated, and every later bind only overwrites the values. The car picture comes
 * from a CarDAO lookup made for each bind, and the button's tag carries the booking its click
 * handler opens.
 */
package com.melvozo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class BookingAdapter extends ArrayAdapter<Booking> {

	/**
	 * Intent extra key under which the booking's _id is passed to BookingDetails.
	 */
	public static final String BOOKING_ID = "com.melvozo.BookingDetails.BOOKING_ID";
	Context context;
    int layoutResourceId;
    /**
     * Currency prefix read once from resources in the constructor and put before every rate.
     */
    private String baht = null;
    List<Booking> bookings = new ArrayList<Booking>();
    
    public BookingAdapter(Context context, int layoutResourceId, List<Booking> bookings) {  
    	super(context, layoutResourceId, bookings); 
    	this.layoutResourceId = layoutResourceId;
	 	this.context = context;
    	this.bookings = bookings;
    	this.baht = context.getResources().getString(R.string.baht);
    }
    
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View row = convertView;
        BookingHolder holder = null;
        final Booking booking = bookings.get(position);
       
        if(row == null) {           
        	// Casts the context to Bookings, so this adapter only works when built with that
        	// activity as its context.
        	LayoutInflater inflater = ((Bookings)context).getLayoutInflater();
        	row = inflater.inflate(layoutResourceId, parent, false);
       
        	holder = new BookingHolder();
        	holder.booking_date = (TextView) row.findViewById(R.id.booking_date);
        	holder.booking_id = (TextView) row.findViewById(R.id.booking_id);
        	holder.booking_state = (TextView) row.findViewById(R.id.booking_state);
        	holder.booking_car = (TextView) row.findViewById(R.id.booking_car);
        	holder.booking_days = (TextView) row.findViewById(R.id.booking_days);
        	holder.booking_rate = (TextView) row.findViewById(R.id.booking_rate);
        	holder.booking_pick_up_date = (TextView) row.findViewById(R.id.booking_pick_up_date);
        	holder.pick_up_label = (TextView) row.findViewById(R.id.pick_up_label);
        	holder.booking_pick_up_location = (TextView) row.findViewById(R.id.booking_pick_up_location);
        	holder.booking_drop_off_date = (TextView) row.findViewById(R.id.booking_drop_off_date);
        	holder.drop_off_label = (TextView) row.findViewById(R.id.drop_off_label);
        	holder.booking_drop_off_location = (TextView) row.findViewById(R.id.booking_drop_off_location);
        	holder.car_image = (ImageView) row.findViewById(R.id.booking_car_image);
        	holder.extra_info = (TextView) row.findViewById(R.id.extra_info);
        	holder.modifyBooking = (Button) row.findViewById(R.id.modify_booking);
        	
        	// Typefaces are set only on new rows; a recycled row keeps them, so they are not
        	// applied again.
        	AppResources fonts = new AppResources(context);
        	holder.booking_date.setTypeface(fonts.regular);
        	holder.booking_id.setTypeface(fonts.regular);
        	holder.booking_state.setTypeface(fonts.medium);
        	holder.booking_car.setTypeface(fonts.regular);
        	holder.booking_days.setTypeface(fonts.regular);
        	holder.booking_rate.setTypeface(fonts.regular);
        	holder.booking_pick_up_date.setTypeface(fonts.regular);
        	holder.pick_up_label.setTypeface(fonts.italic);
        	holder.booking_pick_up_location.setTypeface(fonts.regular);
        	holder.booking_drop_off_date.setTypeface(fonts.regular);
        	holder.drop_off_label.setTypeface(fonts.italic);
        	holder.booking_drop_off_location.setTypeface(fonts.regular);
        	holder.extra_info.setTypeface(fonts.light);
        	holder.modifyBooking.setTypeface(fonts.medium);
        	
        	row.setTag(holder);
        } else {
        	holder = (BookingHolder) row.getTag();
        }
        
        holder.booking_date.setText(DateAndLocation.TStoDatetimeString(booking.date));
        holder.booking_id.setText(String.valueOf(booking.ref));
        holder.booking_car.setText(booking.car);
        holder.booking_days.setText(String.valueOf(booking.days)); 
        holder.booking_rate.setText(this.baht + String.valueOf(booking.rate));
        holder.booking_pick_up_date.setText(DateAndLocation.TStoDatetimeString(booking.pick_up_date));
        holder.booking_pick_up_location.setText(booking.pick_up_location);
        holder.booking_drop_off_date.setText(DateAndLocation.TStoDatetimeString(booking.drop_off_date));
        holder.booking_drop_off_location.setText(booking.drop_off_location);
        // Cleared on every bind because a recycled row may still have the red background of a
        // cancelled booking.
        holder.booking_state.setBackgroundColor(Color.TRANSPARENT);
        // The state label joins a localized word with the last modification time: 0 with red for
        // cancelled, 1 for sent, anything else for modified.
        if (booking.state == 0){
        	holder.booking_state.setText(AppResources.find("cancelled", context) + " " + DateAndLocation.TStoDatetimeString(booking.modif_date));
			holder.booking_state.setBackgroundColor(context.getResources().getColor(R.color.red));
		}
        else if (booking.state == 1){
			holder.booking_state.setText(AppResources.find("sent", context) + " " + DateAndLocation.TStoDatetimeString(booking.modif_date));
		}
        else{
			holder.booking_state.setText(AppResources.find("modified", context) + " " + DateAndLocation.TStoDatetimeString(booking.modif_date));			
		}

		// Opens the car table, reads the car by id and closes it again on each bind. The returned
		// car is dereferenced right away, so a booking whose carId is not found would fail here.
		CarDAO carData = new CarDAO(context);
		carData.open();
		Car car = carData.getOneCar(booking.carId);
        carData.close();
        holder.car_image.setImageBitmap(FleetGuide.getImage(car.image, context));
        // Visibility is set in both branches so a recycled row does not keep the notice from an
        // earlier booking.
        if (booking.extraFeesLocation == 1){
        	holder.extra_info.setText(AppResources.find("extra_text", context));
        	holder.extra_info.setVisibility(View.VISIBLE);
        }
        else holder.extra_info.setVisibility(View.GONE);

        holder.modifyBooking.setText(AppResources.find("modify", context));
        holder.pick_up_label.setText(AppResources.find("pick_up", context));
        holder.drop_off_label.setText(AppResources.find("drop_off", context));
        
        // The booking is stored on the button so that the shared listener reads the row's current
        // booking at click time, rather than the one captured when the row was first built.
        holder.modifyBooking.setTag(booking);
        holder.modifyBooking.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Booking booking = (Booking)v.getTag();
				Intent goToBookingDetails = new Intent(v.getContext(), BookingDetails.class);
				goToBookingDetails.putExtra(BookingAdapter.BOOKING_ID, booking._id);
				v.getContext().startActivity(goToBookingDetails);
			}       	
        });
        
        return row;
    }
    
    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    static class BookingHolder {
    	TextView booking_date;
        TextView booking_id;
        TextView booking_state;
        TextView booking_car;
        TextView booking_days;
        TextView booking_rate;
        TextView booking_pick_up_date;
        TextView pick_up_label;
        TextView booking_pick_up_location;
        TextView booking_drop_off_date;
        TextView drop_off_label;
        TextView booking_drop_off_location;
        TextView booking_time;
        ImageView car_image;
        TextView extra_info;
        Button modifyBooking;
    }
}
