/*
 * Shows the branch list read from BranchDAO in a ListView with a header row, and wires three
 * navigation buttons. onCreate opens the DAO, copies its rows into a List, closes it and hands the
 * list to BranchesAdapter, whose map buttons call the static map method here to start a geo
 * intent. The promotions button opens Promotions only when a connected network is active;
 * otherwise it shows a toast. Button labels and the typeface come from AppResources.
 */
package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class Branches extends Activity {


	private BranchDAO accessBranches;
	private ListView branchesList;
	private Button home = null, myinfo = null, promotions = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.branches);
		
		// The DAO is open only around createBranchData; the adapter keeps the returned list, not
		// the database, so closing it right after the read leaves the list usable.
		this.accessBranches = new BranchDAO(this);
		this.accessBranches.open();
		
		List<Branch> values = this.accessBranches.createBranchData();
		this.accessBranches.close();
		
		final BranchesAdapter adapter = new BranchesAdapter(this, R.layout.branches_item_row, values);
		
		branchesList = (ListView) findViewById(R.id.listViewBranches);
		View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
		// addHeaderView comes before setAdapter because ListView on older platform levels rejects
		// a header added after an adapter is set.
		branchesList.addHeaderView(header);
		branchesList.setAdapter(adapter);
		
		// ** Add interactions to the THREE main buttons ** //
		
		home = (Button) findViewById(R.id.home);
		myinfo = (Button) findViewById(R.id.myinfo);
		promotions = (Button) findViewById(R.id.promotions);
		
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goToHome = new Intent(v.getContext(),MainActivity.class);
				startActivity(goToHome);			
			}
		});
		
		myinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goToMyInfo = new Intent(v.getContext(),Login.class);
				startActivity(goToMyInfo);			
			}
		});
		
		promotions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Check network Access
				ConnectivityManager connectivityManager = (ConnectivityManager)
						Branches.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				
				// getActiveNetworkInfo returns null when no network is active, so the null test
				// must come first; failing any of the three checks shows the error text instead of
				// opening Promotions.
				if (activeNetInfo == null || !activeNetInfo.isAvailable() || !activeNetInfo.isConnected()) {
					Toast.makeText(v.getContext(), AppResources.find("error_connection", v.getContext()), Toast.LENGTH_SHORT).show();
				}
				
				else {
					Intent goToPromotions = new Intent(v.getContext(), Promotions.class);
					startActivity(goToPromotions);
				}			
			}
		});
		
		// Customize Text
		home.setText(AppResources.find("home", this));
		myinfo.setText(AppResources.find("my_info", this));
		promotions.setText(AppResources.find("promotions", this));
		
		// Customize Font
		AppResources font = new AppResources(this);
		home.setTypeface(font.thin);
		myinfo.setTypeface(font.thin);
		promotions.setTypeface(font.thin);
	}
	
	// ** Use of a geo intent to open a map with the selected branch ** //
	public static void map (Branch branch, Context view) {
		
		String name = branch.name;
		
		// Builds a geo URI with a labelled pin and a zoom level; for latitude 13.75, longitude
		// 100.5 and name Central the result is geo:13.75,100.5?q=13.75,100.5(Central)&z=16, and
		// the text in parentheses is the label shown on the pin.
		String labeledUri = "geo:"+branch.latitude+","+branch.longitude;

		String addpin =""+branch.latitude+","+branch.longitude+"("+name+")";
		
		labeledUri += "?q="+addpin+"&z=16";   // Zoom on labeled point and set zoom scale to 16
		
		Uri geoLabeledLocation = Uri.parse(labeledUri); 
		Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, geoLabeledLocation);
		// The method is static and takes a Context so the adapter's click listener can call it
		// with the clicked view's context; that context must be able to start activities.
		view.startActivity(mapIntent);        // Start the map activity from the given context
	}
}
