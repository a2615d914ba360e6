/*
 * Defines the SQLite schema for the fleet, booking and branch tables and creates it through
 * SQLiteOpenHelper. Column and table names are public constants, so other classes can build
 * queries from the same names. onCreate builds all three tables when the database file is first
 * opened. onUpgrade drops all three tables and rebuilds them whenever DATABASE_VERSION rises.
 */
package com.melvozo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHandler extends SQLiteOpenHelper {

  public static final String CAR_TABLE = "fleet";
  /**
   * CAR_ID, BOOKING_ID and BRANCH_ID are all "_id", the column name Android's CursorAdapter
   * requires for row ids.
   */
  public static final String CAR_ID= "_id";
  public static final String CAR_PUBLISHED= "published";
  public static final String CAR_NAME= "name";
  public static final String CAR_BRAND= "brand";
  public static final String CAR_TYPE= "type";
  public static final String CAR_ENGINE= "engine";
  public static final String CAR_TRANS= "trans";
  public static final String CAR_SEATS= "seats";
  public static final String CAR_LUGGAGE= "luggage";
  public static final String CAR_DOORS= "doors";
  public static final String CAR_MUSIC= "music";
  public static final String CAR_P1= "price1";
  public static final String CAR_P2= "price2";
  public static final String CAR_P3= "price3";
  public static final String CAR_P4= "price4";
  public static final String CAR_IMAGE= "image";
  public static final String CAR_PROMO= "promo";
  public static final String CAR_VERSION= "version";
  public static final String CAR_IMAGE_VERSION= "imageVersion";
  
  public static final String BOOKING_TABLE = "booking";
  public static final String BOOKING_ID = "_id";
  public static final String BOOKING_DATE = "datetime";
  public static final String BOOKING_CLIENT_ID = "client_id";
  public static final String BOOKING_BOOKING_ID = "booking_id";
  public static final String BOOKING_STATE = "state";
  public static final String BOOKING_MODIF_DATE = "last_modif_date";
  
  public static final String BOOKING_CAR_ID = "car_id";
  /**
   * Reuses CAR_NAME, so the car column in the booking table is called "name".
   */
  public static final String BOOKING_CAR = CAR_NAME;
  public static final String BOOKING_DAILY_RATE = "daily_rate";
  public static final String BOOKING_RATE = "rate";
  public static final String BOOKING_DAYS = "days";
  public static final String BOOKING_EXTRA_FEES_TIME = "extra_fees_time";
  public static final String BOOKING_EXTRA_FEES_LOCATION = "extra_fees_location";
  public static final String BOOKING_PICK_UP_DATE = "pick_up_date";
  public static final String BOOKING_PICK_UP_LOCATION = "pick_up_location";
  public static final String BOOKING_DROP_OFF_DATE = "drop_off_date";
  public static final String BOOKING_DROP_OFF_LOCATION = "drop_off_location";

  public static final String BRANCH_TABLE = "branch";
  public static final String BRANCH_ID= "_id";
  public static final String BRANCH_PUBLISHED= "published";
  public static final String BRANCH_NAME= "name";
  public static final String BRANCH_ADDRESS= "address";
  public static final String BRANCH_CITY= "city";
  public static final String BRANCH_POSTCODE= "postcode";
  public static final String BRANCH_OPENING_HOURS= "openingHours";
  public static final String BRANCH_TEL= "tel";
  public static final String BRANCH_EMAIL= "email";
  public static final String BRANCH_LAT= "lat";
  public static final String BRANCH_LON= "lon";
  public static final String BRANCH_VERSION= "version";
 
 
  // Database creation sql statement
  private static final String FLEET_TABLE_CREATE = "create table "
	  + CAR_TABLE + "("
	  + CAR_ID + " integer primary key autoincrement, " + CAR_PUBLISHED + " boolean,"
	  + CAR_NAME + " text not null,"
	  + CAR_BRAND + " text not null,"
	  + CAR_TYPE + " text not null,"
	  + CAR_ENGINE + " text not null,"
	  + CAR_TRANS + " text not null,"
	  + CAR_SEATS + " integer,"
	  + CAR_LUGGAGE + " text not null,"
	  + CAR_DOORS + " integer,"
	  + CAR_MUSIC + " text not null,"
	  + CAR_P1 + " integer,"
	  + CAR_P2 + " integer,"
	  + CAR_P3 + " integer,"
	  + CAR_P4 + " integer,"
	  + CAR_IMAGE + " text not null,"
	  + CAR_PROMO + " integer,"
	  + CAR_VERSION + " integer,"
	  + CAR_IMAGE_VERSION + " integer "
	  +")"; 
  
  /**
   * bigint columns get INTEGER affinity in SQLite, which holds 64-bit values such as the long
   * pick-up and drop-off timestamps.
   */
  public static final String BOOKING_TABLE_CREATE = "create table "
	  + BOOKING_TABLE + "(" 
	  + BOOKING_ID + " integer primary key autoincrement, " + BOOKING_DATE + " bigint,"
	  + BOOKING_CLIENT_ID + " integer,"
	  + BOOKING_BOOKING_ID + " integer,"
	  + BOOKING_STATE + " integer,"
	  + BOOKING_MODIF_DATE + " bigint,"
	  + BOOKING_CAR_ID + "  integer,"
	  + BOOKING_CAR + " text not null,"
	  + BOOKING_DAILY_RATE + " integer,"
	  + BOOKING_RATE + " integer,"
	  + BOOKING_DAYS + " integer,"
	  + BOOKING_PICK_UP_DATE + " bigint,"
	  + BOOKING_PICK_UP_LOCATION + " text not null,"
	  + BOOKING_DROP_OFF_DATE + " bigint,"
	  + BOOKING_DROP_OFF_LOCATION + " text not null,"
	  + BOOKING_EXTRA_FEES_TIME + " integer,"
	  + BOOKING_EXTRA_FEES_LOCATION + " integer "
	  +")"; 
  
  public static final String BRANCH_TABLE_CREATE = "create table "
	  + BRANCH_TABLE + "("
	  + BRANCH_ID + " integer primary key autoincrement, " + BRANCH_PUBLISHED + " tinyint,"
	  + BRANCH_NAME + " text not null,"
	  + BRANCH_ADDRESS + " text not null,"
	  + BRANCH_CITY + " text not null,"
	  + BRANCH_POSTCODE + " integer,"
	  + BRANCH_OPENING_HOURS + " text not null,"
	  + BRANCH_TEL + "  text not null,"
	  + BRANCH_EMAIL + " text not null,"
	  + BRANCH_LAT + " double,"
	  + BRANCH_LON + " double,"
	  + BRANCH_VERSION + " integer "
	  +")"; 
  
  private static final String DATABASE_NAME = "database.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
   * database.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * Only records the name and version; the file is created or upgraded when a readable or writable
   * database is first requested.
   */
  public DataBaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
	  
    // Called by SQLiteOpenHelper only when the database file does not yet exist; each statement
    // creates one table.
    database.execSQL(FLEET_TABLE_CREATE);
    database.execSQL(BOOKING_TABLE_CREATE);
    database.execSQL(BRANCH_TABLE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(DataBaseHandler.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // Drops every table, including stored bookings, so all local data is lost on any version
    // change before onCreate rebuilds empty tables.
    db.execSQL("DROP TABLE IF EXISTS " + CAR_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + BOOKING_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + BRANCH_TABLE);
    onCreate(db);
  }

}
