/*
 * Reads and writes the fleet table through the mDb and context inherited from DAOBase, and keeps
 * each car's picture as a PNG file in the app's private files directory, named by the car's image
 * field. Row reads go through cursorToCar, which maps columns by position. Image changes save the
 * new file first, and only then delete the old file and update the row.
 */
package com.melvozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CarDAO extends DAOBase {

	public CarDAO(Context pContext) {
		super(pContext);
	}

	public void truncate() {
		
		// createCarData returns only rows with published = 1, so this loop removes the image files
		// of those cars.
		List<Car> cars = createCarData(); // list of cars
		File dir = context.getFilesDir(); // Internal data directory 
		// Delete all cars images
		for(Car c:cars) {
			final File file = new File(dir, c.image); 
			file.delete();
		}
		
		// The where clause 1 is true for every row, so the whole table is emptied, unpublished
		// cars included.
		mDb.delete("fleet","1",null);
	}
	
	public boolean saveBitmap (String carName, Bitmap data) {
		boolean success = false;
		try {
			
			FileOutputStream output = context.openFileOutput(carName,
					Context.MODE_PRIVATE);
		    // PNG is lossless, so the quality argument of 100 has no effect on the output.
		    data.compress(Bitmap.CompressFormat.PNG, 100, output);
			
			// success becomes true only once close returns without an IOException; any exception
			// is printed, and the method then returns false.
			if (output != null) {
				output.close();
				success = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	public void updateCarImage(Car car, String oldImgName, Bitmap data) {
		
		// The new file is written first, so if writing fails the old image file and the row stay
		// as they were.
		if(saveBitmap(car.image,data)) {
		
			// Internal data directory 
			File dir = context.getFilesDir();
			// Delete old element
			final File file = new File(dir, oldImgName);
			file.delete();
			
			// Update the car imageVersion
			ContentValues values = new ContentValues();
			values.put("image", car.image);
			values.put("imageVersion", car.imageVersion);
			// Only image and imageVersion change here; the other columns are left to updateCar.
			mDb.update("fleet", values, "_id = ?", new String[] {String.valueOf(car._id)});
		}
	}

	/**
	 * Updates every column except _id, image, promo and imageVersion, so the image fields change
	 * only through updateCarImage and promo is set only by addCar.
	 */
	public void updateCar(Car car) {
		ContentValues values = new ContentValues();
		values.put("published", car.published);
		values.put("name", car.name);
		values.put("brand", car.brand);
		values.put("type", car.type);
		values.put("engine", car.engine);
		values.put("trans", car.trans);
		values.put("seats", car.seats);
		values.put("luggage", car.luggage);
		values.put("doors", car.doors);
		values.put("music", car.music);
		values.put("price1", car.price1);
		values.put("price2", car.price2);
		values.put("price3", car.price3);
		values.put("price4", car.price4);
		values.put("version", car.version);
		mDb.update("fleet", values, "_id = ?", new String[] {String.valueOf(car._id)});
		
	
	}

	public void addCar(Car car) {
		ContentValues values = new ContentValues();
		// _id is taken from the car rather than generated, so the caller chooses the id, and
		// updateCar and getOneCar later find the row by that same value.
		values.put("_id", car._id);
		values.put("published", car.published);
		values.put("name", car.name);
		values.put("brand", car.brand);
		values.put("type", car.type);
		values.put("engine", car.engine);
		values.put("trans", car.trans);
		values.put("seats", car.seats);
		values.put("luggage", car.luggage);
		values.put("doors", car.doors);
		values.put("music", car.music);
		values.put("price1", car.price1);
		values.put("price2", car.price2);
		values.put("price3", car.price3);
		values.put("price4", car.price4);
		values.put("image", car.image);
		values.put("promo", car.promo);
		values.put("version", car.version);
		values.put("imageVersion", car.imageVersion);
		mDb.insert("fleet", null, values);
	}
	
	public List<Car> createCarData() {
		
		String selectQuery = "SELECT * FROM fleet WHERE published = 1 ORDER BY price1 ASC";

		List<Car> fleet = new ArrayList<Car>();
		Cursor cursor = mDb.rawQuery(selectQuery,null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Car car = cursorToCar(cursor);
			fleet.add(car);
			cursor.moveToNext();
		}
		cursor.close();
		return fleet;
	}
	
	public Car getOneCar(int id) {
		String selectQuery = "SELECT * FROM fleet WHERE _id="+id;
		Cursor cursor = mDb.rawQuery(selectQuery,null);
		Car car = null;
		// Returns null when no row has that id.
		if(cursor.moveToFirst()) { car = cursorToCar(cursor);}
		cursor.close();
		return car;
	}
	
	public int nbRow() {
		// Counts every row, published or not, unlike createCarData.
		String query = "SELECT Count(_id) FROM fleet";
		Cursor cursor = mDb.rawQuery(query,null);
		int nb = 0;
		if(cursor.moveToFirst()){
			nb=cursor.getInt(0);
		}
		cursor.close();
		return nb;
	}
	
	public int getSumVersion() {
		// Sums version over every row, published or not.
		String query = "SELECT SUM(version) FROM fleet";
		Cursor cursor = mDb.rawQuery(query,null);
		int sumVersion = -1;
		if(cursor.moveToFirst()){
			sumVersion=cursor.getInt(0);
		}
		cursor.close();
		return sumVersion;
	}

	private Car cursorToCar(Cursor cursor) {
		
		// Columns are read by position, relying on SELECT * returning the fleet columns in this
		// order; adding or reordering table columns shifts every index after the change.
		int _id = cursor.getInt(0);
		int published = cursor.getInt(1);
		String name = cursor.getString(2);
		String brand = cursor.getString(3);
		String type = cursor.getString(4);
		String engine = cursor.getString(5);
		String trans = cursor.getString(6);
		int seats = cursor.getInt(7);
		String luggage = cursor.getString(8);
		int doors = cursor.getInt(9);
		String musicsys = cursor.getString(10);
		int price1 = cursor.getInt(11);
		int price2 = cursor.getInt(12);
		int price3 = cursor.getInt(13);
		int price4 = cursor.getInt(14);
		String image = cursor.getString(15);
		int promo = cursor.getInt(16);
		int version = cursor.getInt(17);
		int imageVersion = cursor.getInt(18);
		
	    Car car = new Car(_id, published, name, brand, 
				type, engine, trans, seats, luggage, doors, musicsys, 
				price1, price2, price3, price4, image, promo, version, 
				imageVersion);
	    
	    return car;
		
	}

	


}
