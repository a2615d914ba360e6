/*
 * Binds each Car in the list to a row of the fleet list, reusing rows through a CarHolder stored
 * as the row's tag so view lookups and typeface setup happen only when a row is first inflated.
 * Each bind fills the labels and prices, picks the reference price from FleetGuide.daysRental,
 * caps the image height at the measured details table and restarts the details animation. Tapping
 * the select button stores the car id in the default shared preferences under CARID. It then hands
 * control to FleetGuide, either straight to carSelected or first through policyDialog, which also
 * ends in carSelected.
 */
package com.melvozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FleetAdapter extends ArrayAdapter<Car> {
	int layoutResourceId;
	Context context;
	List<Car> data = new ArrayList<Car>();
	/**
	 * Currency prefix read once from resources in the constructor and put in front of the
	 * reference price on every bind.
	 */
	private String baht = null;
	/**
	 * Shared preferences key for the chosen car id; FleetGuide.carSelected reads it back with a
	 * default of 0.
	 */
	public static final String CARID = "carid";
	
	/**
	 * Keeps its own reference to the same fleet list handed to the superclass, and getView reads
	 * cars from it by position.
	 */
	public FleetAdapter(Context context, int layoutResourceId, List<Car> fleet) {
		super(context, layoutResourceId, fleet);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = fleet;
		this.baht = context.getResources().getString(R.string.baht);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CarHolder holder = null;
		
		Car car = data.get(position);
		
		if (row == null) {
			// The cast requires the adapter's context to be a FleetGuide activity; any other
			// context throws ClassCastException here.
			LayoutInflater inflater = ((FleetGuide) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
					
			AppResources fonts = new AppResources(context);
			
			holder = new CarHolder();
			holder.image = (ImageView)row.findViewById(R.id.image);
			holder.name = (TextView)row.findViewById(R.id.name);
			holder.brand = (TextView)row.findViewById(R.id.brand);
			holder.type_main = (TextView)row.findViewById(R.id.type_main);
			holder.engine_main = (TextView)row.findViewById(R.id.engine_main);
			holder.trans_main = (TextView)row.findViewById(R.id.trans_main);
			holder.seats_main = (TextView)row.findViewById(R.id.seats_main);
			holder.luggage = (TextView)row.findViewById(R.id.luggage);
			holder.doors = (TextView)row.findViewById(R.id.doors);
			holder.musicsys = (TextView)row.findViewById(R.id.musicsys);
			holder.price1 = (TextView)row.findViewById(R.id.price1);
			holder.price2 = (TextView)row.findViewById(R.id.price2);
			holder.price3 = (TextView)row.findViewById(R.id.price3);
			holder.price4 = (TextView)row.findViewById(R.id.price4);
			holder.priceRef = (TextView)row.findViewById(R.id.priceRef);
			
			holder.car_info = (TextView)row.findViewById(R.id.car_info);
			holder.days_title = (TextView)row.findViewById(R.id.days_title);
			holder.price_title = (TextView)row.findViewById(R.id.price_title);
			
			holder.details = (TableLayout)row.findViewById(R.id.car_details);
			holder.select = (Button)row.findViewById(R.id.select);
			
			holder.name.setTypeface(fonts.regular);
			holder.brand.setTypeface(fonts.regular);
			holder.type_main.setTypeface(fonts.regular);
			holder.engine_main.setTypeface(fonts.regular);
			holder.trans_main.setTypeface(fonts.regular);
			holder.seats_main.setTypeface(fonts.regular);
			holder.luggage.setTypeface(fonts.regular);
			holder.doors.setTypeface(fonts.regular);
			holder.musicsys.setTypeface(fonts.regular);
			holder.price1.setTypeface(fonts.regular);
			holder.price2.setTypeface(fonts.regular);
			holder.price3.setTypeface(fonts.regular);
			holder.price4.setTypeface(fonts.regular);
			holder.priceRef.setTypeface(fonts.regular);
			holder.car_info.setTypeface(fonts.regular);
			holder.days_title.setTypeface(fonts.regular);
			holder.price_title.setTypeface(fonts.regular);
			holder.select.setTypeface(fonts.medium);
			
			// Stored as the tag so that a recycled row gets its holder back in the else branch.
			row.setTag(holder);
			
		} else {
			holder = (CarHolder)row.getTag();
		}
		
		holder.name.setText(car.name);
		holder.brand.setText(car.brand);
		holder.type_main.setText(car.type);
		holder.engine_main.setText(car.engine);
		holder.trans_main.setText(car.trans);
		// The numeric fields go through String.valueOf because setText with an int argument would
		// be read as a string resource id.
		holder.seats_main.setText(String.valueOf(car.seats));
		holder.luggage.setText(car.luggage);
		holder.doors.setText(String.valueOf(car.doors));
		holder.musicsys.setText(car.music);				
		holder.price1.setText(String.valueOf(car.price1));
		holder.price2.setText(String.valueOf(car.price2));
		holder.price3.setText(String.valueOf(car.price3));
		holder.price4.setText(String.valueOf(car.price4));
		holder.select.setText(AppResources.find("select", context));		
		
		holder.car_info.setText(AppResources.find("car_info_title", context));
		holder.days_title.setText(AppResources.find("days_title", context));
		holder.price_title.setText(AppResources.find("price_title", context));		
		
		// Measures the details table with unspecified width and height to get its natural height
		// before layout. That height then becomes the maximum height of the car image.
		holder.details.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rowHeight = holder.details.getMeasuredHeight();

		holder.image.setMaxHeight(rowHeight);
		// The bitmap is decoded from app-private storage on every bind. getImage returns null when
		// the file is missing, and that leaves the image view empty.
		holder.image.setImageBitmap(FleetGuide.getImage(car.image, context));
		
		// The price tier follows FleetGuide.daysRental: 0 means no length was given and shows the
		// 30-day price, 1 to 6 days uses price1, 7 to 21 uses price2, 22 to 29 uses price3, and 30
		// or more uses price4. The value is a float, so 6.5 still falls under price1.
		if (FleetGuide.daysRental == 0) {
			holder.priceRef.setText(baht + car.price4 + " (30 days)");
		} else if (FleetGuide.daysRental < 7) {
			holder.priceRef.setText(baht + car.price1);
		} else if (FleetGuide.daysRental < 22) {
			holder.priceRef.setText(baht + car.price2);
		} else if (FleetGuide.daysRental < 30) {
			holder.priceRef.setText(baht + car.price3);
		} else {
			holder.priceRef.setText(baht + car.price4);
		}
		
		// Each bind restarts the hide-start animation, so a recycled row always begins with its
		// details hidden. setFillAfter keeps the final frame once the animation ends.
		final Animation animation = AnimationUtils.loadAnimation(context,R.anim.hide_details_start);
		holder.details.startAnimation(animation);
		animation.setFillAfter(true);
		// A new listener is made on each bind, and its displayed flag starts false to match the
		// hidden state just applied. Each tap alternates between the display_details and
		// hide_details animations.
		holder.details.setOnClickListener(new View.OnClickListener() {
			boolean displayed = false;
			@Override
			public void onClick(View v) {
				if (displayed) {
					final Animation animationMain = AnimationUtils.loadAnimation(v.getContext(),R.anim.hide_details);
					v.startAnimation(animationMain);
					animationMain.setFillAfter(true);
					displayed = false;
				} else {
					final Animation animationMain = AnimationUtils.loadAnimation(v.getContext(),R.anim.display_details);
					v.startAnimation(animationMain);
					animationMain.setFillAfter(true);
					displayed = true;
				}
			}
		});
		
		// The car id travels on the button's tag, and the listener reads it back from the view it
		// receives.
		holder.select.setTag(car._id);
		holder.select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int carId = (Integer)v.getTag();
				SharedPreferences preferencesData = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				
				// Store car id as a shared preference
				SharedPreferences.Editor editor = preferencesData.edit();
        		editor.putInt(CARID, carId);
        		// commit writes synchronously, so the id is stored before carSelected reads it
        		// from the same preferences.
        		editor.commit();
        		
        		long pickUpDate = preferencesData.getLong("pick_up_date", 0);
        		
        		// The policy dialog is skipped when the do-not-show-again flag is set, or when
        		// validFutur accepts the pick-up date with carWarrantyHours as the margin. An
        		// unset pick-up date is read as 0. Every path ends in FleetGuide.carSelected.
        		if (preferencesData.getBoolean(FleetGuide.POLICY_KNOWN, false)) {
        			FleetGuide.carSelected(context);
        		} else if (!DateAndLocation.validFutur(pickUpDate, preferencesData.getInt("carWarrantyHours", 0))) {
        			FleetGuide.policyDialog(context);
        		} else {
        			FleetGuide.carSelected(context);
        		}
			}
		});
		
		return row;
	}

	/**
	 * Caches a row's child views so that rebinding a recycled row needs no view lookups.
	 */
	static class CarHolder {
		ImageView image;
		TextView name;
		TextView brand;
		TextView type_main;
		TextView engine_main;
		TextView trans_main;
		TextView seats_main;
		TextView luggage;
		TextView doors;
		TextView musicsys;
		TextView price1;
		TextView price2;
		TextView price3;
		TextView price4;
		TextView priceRef;
		
		TextView car_info;
		TextView days_title;
		TextView price_title;
		
		TableLayout details;
		Button select;		
	}
}
