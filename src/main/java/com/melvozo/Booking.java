/*
 * Holds one car rental booking and turns it into the form fields sent to a server through
 * toNameValuePair. Callers set the days and the time fee first, then call initRate with a Car,
 * which picks the daily price tier and derives the total rate. BookingDAO stores the fields to the
 * local table and reads them back, and BookingAdapter shows them in a list. The fields are
 * package-private, so those classes read them directly rather than through getters.
 */
package com.melvozo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Booking {
	/**
	 * Row key in the local booking table; the constructor without this argument leaves it at 0.
	 */
	int _id;
	long date;
    int clientId;
    /**
     * Booking reference, sent to the server under the name "bookingId".
     */
    int ref;
    /**
     * 0 is shown as cancelled, 1 as sent and any other value as modified; it is sent as "type".
     */
    int state;
    long modif_date;
    int carId;
    String car;
    float daily_rate;
    float rate;
    /**
     * Rental length, which can be fractional; it selects the price tier in initRate and getRate.
     */
    float days;
    long pick_up_date;
    String pick_up_location;
    long drop_off_date;
    String drop_off_location;
    /**
     * Added to the total rate by initRate.
     */
    int extraFeesTime;
    /**
     * Not added to rate; the adapter shows an extra-fee notice when it equals 1.
     */
    int extraFeesLocation;
	
	public Booking(){
		
	}
	
	/**
	 * Used when rebuilding a row from the database, so every column, including _id, is known.
	 */
	public Booking(int _id, long date, int clientId, int ref, int state, long modif_date, int carId, String car, float daily_rate, float rate, float days, long pick_up_date, String pick_up_location, long drop_off_date, String drop_off_location, int extraFeesTime, int extraFeesLocation){
		this._id = _id;
		this.date = date;
		this.clientId = clientId;
		this.ref = ref;
		this.state = state;
		this.modif_date = modif_date;
		this.carId = carId;
		this.car = car;
		this.daily_rate = daily_rate;
		this.rate = rate;
		this.days = days;
		this.pick_up_date = pick_up_date;
		this.pick_up_location = pick_up_location;
		this.drop_off_date = drop_off_date;
		this.drop_off_location = drop_off_location;
		this.extraFeesTime = extraFeesTime;
		this.extraFeesLocation = extraFeesLocation;
	}
	
	/**
	 * Builds a booking that has no row yet: _id stays 0 until it is read back from the database.
	 */
	public Booking(long date, int clientId, int ref, int state, long modif_date, int carId, String car, float daily_rate, float rate, float days, long pick_up_date, String pick_up_location, long drop_off_date, String drop_off_location, int extraFeesTime, int extraFeesLocation){
		this.date = date;
		this.clientId = clientId;
		this.ref = ref;
		this.state = state;
		this.modif_date = modif_date;
		this.car = car;
		this.carId = carId;
		this.daily_rate = daily_rate;
		this.rate = rate;
		this.days = days;
		this.pick_up_date = pick_up_date;
		this.pick_up_location = pick_up_location;
		this.drop_off_date = drop_off_date;
		this.drop_off_location = drop_off_location;
		this.extraFeesTime = extraFeesTime;
		this.extraFeesLocation = extraFeesLocation;
	}
	
	/**
	 * Builds the request parameters in a fixed order; _id, date and modif_date are not sent, and
	 * both timestamps are formatted by DateAndLocation.TStoJsonFormat.
	 */
	public List<NameValuePair> toNameValuePair(){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("clientId", String.valueOf(this.clientId)));
		list.add(new BasicNameValuePair("bookingId", String.valueOf(this.ref)));		
		list.add(new BasicNameValuePair("type", String.valueOf(this.state)));
		list.add(new BasicNameValuePair("carId", String.valueOf(this.carId)));
		list.add(new BasicNameValuePair("carName", this.car));
		list.add(new BasicNameValuePair("rate", String.valueOf(this.rate)));
		list.add(new BasicNameValuePair("dailyRate", String.valueOf(this.daily_rate)));
		list.add(new BasicNameValuePair("days", String.valueOf(this.days)));
		list.add(new BasicNameValuePair("pickUpDateJSON", DateAndLocation.TStoJsonFormat(this.pick_up_date)));
		list.add(new BasicNameValuePair("pickUpLocation", this.pick_up_location));
		list.add(new BasicNameValuePair("dropOffDateJSON", DateAndLocation.TStoJsonFormat(this.drop_off_date)));
		list.add(new BasicNameValuePair("dropOffLocation", this.drop_off_location));
		list.add(new BasicNameValuePair("extraFeesTime", String.valueOf(this.extraFeesTime)));
		list.add(new BasicNameValuePair("extraFeesLocation", String.valueOf(this.extraFeesLocation)));		
		return list;
	}
	
	public void setRef(int ref){
		this.ref = ref;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setCarId(int id){
		this.carId = id;
	}

	public void setCarName(String carName) {
		this.car = carName;
	}

	public void setPickUpDate(long pick_up_date){
		this.pick_up_date = pick_up_date;
	}
	
	public void setPickUpLocation(String pick_up_location){
		this.pick_up_location = pick_up_location;
	}
	
	public void setDropOffDate(long drop_off_date){
		this.drop_off_date = drop_off_date;
	}
	
	public void setDropOffLocation(String drop_off_location){
		this.drop_off_location = drop_off_location;
	}
	
	public void setExtraFeesTime(int extraFeesTime) {
		this.extraFeesTime = extraFeesTime;
	}
	
	public void setExtraFeesLocation(int extraFeesLocation) {
		this.extraFeesLocation = extraFeesLocation;
	}
	
	public void setDays(float days){
		this.days = days;
	}
	
	/**
	 * Reads days and extraFeesTime, so both must be set before the call. For example, with days =
	 * 10, 10 is not under 7 but is under 22, so the daily rate is price2 and rate = price2 * 10 +
	 * extraFeesTime.
	 */
	public void initRate(Car car){
		// set the day rate
    	if (this.days<7)
    		this.daily_rate = car.price1;
    	else if (this.days<22)
    		this.daily_rate = car.price2;
    	else if (this.days<30)
    		this.daily_rate = car.price3;
    	else
    		this.daily_rate = car.price4;
		// set global rate - extra fees added if any
    	this.rate = this.daily_rate * this.days + this.extraFeesTime;
	}
	
	/**
	 * Uses the same day thresholds as initRate (under 7, under 22, under 30, otherwise price4) but
	 * returns only the daily price, with no fees. For example, 30 days gives price4.
	 */
	public static int getRate(float daysRental, Car car){
		int rate = 0;
		if (daysRental<7)
    		rate = car.price1;
    	else if (daysRental<22)
    		rate = car.price2;
    	else if (daysRental<30)
    		rate = car.price3;
    	else
    		rate = car.price4;
    	return rate;
	}
}
