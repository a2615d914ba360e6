package com.melvozo;

/**
 * Plain holder for one row of the fleet table; CarDAO builds it through the full constructor in
 * cursorToCar and writes its fields back in addCar and updateCar.
 */
public class Car {
	
	int _id;
	int published;
	String name;
	String brand;
	String type;
	String engine;
	String trans;
	int seats;
	String luggage;
	int doors;
	String music;
	int price1;
	int price2;
	int price3;
	int price4;
	String image;
	int promo;
	int version;
	int imageVersion;

	public Car () {}
	
	/**
	 * The parameter order matches the column indices 0 to 18 that cursorToCar reads, so a new
	 * column needs a matching change in both places.
	 */
	public Car(int _id, int published, String name, String brand, String type,
			String engine, String trans, int seats, String luggage, int doors,
			String music, int price1, int price2, int price3, int price4,
			String image, int promo, int version, int imageVersion) {
		this._id = _id;
		this.published = published;
		this.name = name;
		this.brand = brand;
		this.type = type;
		this.engine = engine;
		this.trans = trans;
		this.seats = seats;
		this.luggage = luggage;
		this.doors = doors;
		this.music = music;
		this.price1 = price1;
		this.price2 = price2;
		this.price3 = price3;
		this.price4 = price4;
		this.image = image;
		this.promo = promo;
		this.version = version;
		this.imageVersion = imageVersion;
	}

}
