package com.melvozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BranchDAO extends DAOBase {

	  public BranchDAO(Context pContext)
	  {
	    super(pContext);
	  }
	  
	  /** clean the branch table
	   */
	  public void truncate(){
	  	// The where clause "1" matches every row.
	  	mDb.delete("branch", "1", null);
	  }
	  
	  /** Update a branch already in db, to keep table updated
	   */
	  public void updateBranch (Branch branch) {

	    ContentValues values = new ContentValues();
	    values.put("published", branch.published);
	    values.put("name", branch.name);
	    values.put("address", branch.address);
	    values.put("city", branch.city);
	    values.put("postcode", branch.postcode);
	    values.put("openingHours", branch.openingHours);
	    values.put("tel", branch.tel);
	    values.put("email", branch.email);
	    values.put("lat", branch.latitude);
	    values.put("lon", branch.longitude);
	    values.put("version", branch.version);
	    
	    mDb.update("branch", values, "_id = ?", new String[] { String.valueOf(branch._id) });
	  }
	  
	  /** Add a new branch to db
	   */
	  public void addBranch(Branch branch) {
		  
		ContentValues values = new ContentValues();
		values.put("_id", branch._id);
		values.put("published", branch.published);
		values.put("name", branch.name);
		values.put("address", branch.address);
		values.put("city", branch.city);
		values.put("postcode", branch.postcode);
		values.put("openingHours", branch.openingHours);
		values.put("tel", branch.tel);
		values.put("email", branch.email);
		values.put("lat", branch.latitude);
		values.put("lon", branch.longitude);
		values.put("version", branch.version);
		
	    // The nullColumnHack "email" lets an insert go through even if values were empty.
	    mDb.insert("branch", "email", values);
	  }
	  
	  /** create a list of the branches
	   */
	  public String [] getBranchesNameList(){
		  int nbBranch = createBranchData().size();
		  // The array gets one more slot than the published branches, for the trailing "Other" entry.
		  String [] strTable = new String[nbBranch+1];
		  List<Branch> branches = createBranchData();
		  int i=0;
		  for (Branch branch : branches) {
			  strTable[i] = branch.name;
			  i++;
		  }
		  // last entry: "Other"
		  strTable[i] = "Other";
		  return strTable;
	  }
	  
	  /** this function returns branch list, already ordered ASC
	   * @return list of the published branches
	   */
	  public List<Branch> createBranchData() {
	    // Unpublished branches are excluded, and the list is sorted by name.
	    String req = "SELECT * FROM branch WHERE published = 1 ORDER BY name ASC";

	    List<Branch> branches = new ArrayList<Branch>();

	    Cursor cursor = mDb.rawQuery(req, null);

	    // With an empty cursor, isAfterLast is immediately true and an empty list is returned.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Branch branch = cursorToBranch(cursor);
	      branches.add(branch);
	      cursor.moveToNext();
	    }

	    // assurez-vous de toujours clore le curseur, cela libère des ressources ;)
	    cursor.close();

	    return branches;
	  }
	  
	  /** Select a specific branch, using branch id
	   */
	  public Branch getOneBranch(int branchId) {
	      String req = "SELECT * FROM branch WHERE _id = "+branchId;

	      Cursor cursor = mDb.rawQuery(req, null);
	      Branch branch = null;
	      if (cursor.moveToFirst()) {
	          branch = cursorToBranch(cursor);
	      }
	      cursor.close();

	      return branch;
	  }
	  
	  /** Search branch id using branch name
	   */
	  public int  searchBranchId(String search) {
	      // The match is exact. SQLite's default = comparison is case sensitive.
	      String req = "SELECT _id FROM branch WHERE name = ?";

	      int id = -1;
	      
	      Cursor cursor = mDb.rawQuery(req, new String[] { search });
	      if (cursor.moveToFirst()) {
	          id = cursor.getInt(0);
	      }
	      cursor.close();

	      return id;
	  }

	  /** this function creates a branch, using database cursor
	   * @param cursor the cursor objects, representing the actual physical table
	   * @return branch, with all attributes
	   */
	  private Branch cursorToBranch(Cursor cursor) {
		  // The indexes rely on SELECT * returning columns in table order. Reordering the table
		  // columns breaks this mapping.
		  int _id = cursor.getInt(0);
		  int published = cursor.getInt(1);
		  String name = cursor.getString(2);
		  String address= cursor.getString(3);
		  String city = cursor.getString(4);
		  int postcode = cursor.getInt(5);
		  String openingHours = cursor.getString(6);
		  String tel = cursor.getString(7);
		  String email = cursor.getString(8);
		  double lat = cursor.getDouble(9);
		  double lon = cursor.getDouble(10);
		  int version = cursor.getInt(11);

		  Branch branch = new Branch(_id, published, name, address, city, postcode, openingHours, email, tel, lat, lon, version);

		  return branch;
	  }
	  
	  /** get number of rows of the table
	   */
	  public int nbRow(){
		  // This counts every row, published or not.
		  String req = "SELECT Count(_id) FROM branch";
		  
		  int nbRow = 0;
		  
		  Cursor cursor = mDb.rawQuery(req, null);
		  if (cursor.moveToFirst()) {
			  nbRow = cursor.getInt(0);
		  }

		  cursor.close();
		  
		  return nbRow;
	  }
}
