/*
 * Reads and writes Booking rows in the local "booking" table through the mDb handle inherited from
 * DAOBase. Inserts write every field except _id. Each update changes only some columns, sets the
 * state, and stamps last_modif_date with the current time. Reads use SELECT * and cursorToBooking,
 * which maps columns by position.
 */
package com.melvozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BookingDAO extends DAOBase {
	
	public BookingDAO(Context pContext) {
		super(pContext);
	}

	/**
	 * Does not set _id, so the booking passed in still holds 0 afterwards; reload it to get its
	 * row key.
	 */
	public void add(Booking booking){
		ContentValues values = new ContentValues();
		values.put("datetime", booking.date);
		values.put("client_id", booking.clientId);
		values.put("booking_id", booking.ref);
		values.put("state", booking.state);
		values.put("last_modif_date", booking.modif_date);
		values.put("car_id", booking.carId);
		values.put("name", booking.car);
		values.put("daily_rate", booking.daily_rate);
		values.put("rate", booking.rate);
		values.put("days", booking.days);
		values.put("pick_up_date", booking.pick_up_date);
		values.put("pick_up_location", booking.pick_up_location);
		values.put("drop_off_date", booking.drop_off_date);
		values.put("drop_off_location", booking.drop_off_location);
		values.put("extra_fees_time", booking.extraFeesTime);
		values.put("extra_fees_location", booking.extraFeesLocation);
		
		mDb.insert("booking", null, values);
	}
	
	/**
	 * Forces state to 1 whatever the booking holds. The car columns are left unchanged.
	 */
	public void updateDateAndLocation(Booking booking){
		ContentValues values = new ContentValues();
		values.put("state", 1);
		values.put("last_modif_date", DateAndLocation.now());
		values.put("days", booking.days);
		values.put("daily_rate", booking.daily_rate);
		values.put("rate", booking.rate);
		values.put("pick_up_date", booking.pick_up_date);
		values.put("pick_up_location", booking.pick_up_location);
		values.put("drop_off_date", booking.drop_off_date);
		values.put("drop_off_location", booking.drop_off_location);
		values.put("extra_fees_time", booking.extraFeesTime);
		values.put("extra_fees_location", booking.extraFeesLocation);
		mDb.update("booking", values, "_id = ?", new String[] {String.valueOf(booking._id)});
	}
	
	/**
	 * Forces state to 2. Dates, locations and days are left unchanged.
	 */
	public void updateCarModel(Booking booking){
		ContentValues values = new ContentValues();
		values.put("state", 2);
		values.put("last_modif_date", DateAndLocation.now());
		values.put("daily_rate", booking.daily_rate);
		values.put("rate", booking.rate);
		values.put("car_id", booking.carId);
		values.put("name", booking.car);
		mDb.update("booking", values, "_id = ?", new String[] {String.valueOf(booking._id)});
	}
	
	/**
	 * Writes the booking's own state rather than a fixed value, so the caller must set it first;
	 * the adapter shows 0 as cancelled.
	 */
	public void cancelBooking(Booking booking){
		ContentValues values = new ContentValues();
		values.put("state", booking.state);
		values.put("last_modif_date", DateAndLocation.now());
		mDb.update("booking", values, "_id = ?", new String[] {String.valueOf(booking._id)});
	}

	/**
	 * Newest rows come first through the descending _id. On an empty table moveToFirst fails,
	 * isAfterLast is true, and an empty list is returned.
	 */
	public List<Booking> createBookingList() {
		String query = "SELECT * FROM booking ORDER BY _id DESC";
		Booking booking;
		List<Booking> bookingList = new ArrayList<Booking>();
		Cursor cursor = mDb.rawQuery(query, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			booking = cursorToBooking(cursor);
			bookingList.add(booking);
			cursor.moveToNext();
		}
		cursor.close();
		
		return bookingList;
	}
	
	public Booking getOneBooking(int bookingId){		
		String query = "SELECT * FROM booking WHERE _id = ?";
		Booking booking = null;
		Cursor cursor = mDb.rawQuery(query, new String[] {String.valueOf(bookingId)});
		// null when no row has this _id.
		if (cursor.moveToFirst()) booking = cursorToBooking(cursor);
		cursor.close();
		return booking;
	}

	/**
	 * Reads columns by index, so the table's column order must be _id followed by the same order
	 * that add writes. Index 8 is daily_rate and index 9 is rate.
	 */
	private Booking cursorToBooking(Cursor cursor) {
		int _id = cursor.getInt(0);
		long date = cursor.getLong(1);
		int client_id = cursor.getInt(2);
		int ref = cursor.getInt(3);
		int state = cursor.getInt(4);
		long modif_date = cursor.getLong(5);
		int carId = cursor.getInt(6);
		String car = cursor.getString(7);
		float daily_rate = cursor.getFloat(8);
		float rate = cursor.getFloat(9);
		float days = cursor.getFloat(10);
		long pick_up_date = cursor.getLong(11);
		String pick_up_location = cursor.getString(12);
		long drop_off_date = cursor.getLong(13);
		String drop_off_location = cursor.getString(14);
		int extraFeesTime = cursor.getInt(15);
		int extraFeesLocation = cursor.getInt(16);
		
		Booking booking = new Booking(_id, date, client_id, ref, state, modif_date, carId, car, daily_rate, rate, days, pick_up_date, pick_up_location, drop_off_date, drop_off_location, extraFeesTime, extraFeesLocation);
		return booking;
	}
}
