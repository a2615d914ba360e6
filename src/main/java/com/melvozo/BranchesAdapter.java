/*
 * Binds each Branch to a row view for the branch list, reusing recycled rows through a
 * BranchHolder kept in the view tag, so findViewById runs only when a row is first inflated. Each
 * bind fills the text fields, hides the postcode when it is 0 and the email row when the email is
 * the "no@email" marker, and attaches the Branch to the map button so that a click passes it to
 * Branches.map.
 */
package com.melvozo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BranchesAdapter extends ArrayAdapter<Branch> {

	int layoutResourceId;   
	Context context;
	List<Branch> branches = new ArrayList<Branch>();
	
	public BranchesAdapter(Context context, int layoutResourceId, List<Branch> values) {
		super(context, layoutResourceId, values);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.branches = values;
		
	}
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BranchHolder holder = null;
		
		if(row == null) {
			// The context is cast to Branches, so this adapter works only when created by that
			// activity; any other Context throws ClassCastException here.
			LayoutInflater inflater = ((Branches)context).getLayoutInflater();
			// With attachToRoot false the ListView adds the row itself, while the parent's layout
			// params are still applied during inflation.
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new BranchHolder();
			holder.name = (TextView)row.findViewById(R.id.branch_name);
			holder.address = (TextView)row.findViewById(R.id.branch_address);
			holder.city = (TextView)row.findViewById(R.id.branch_city);
			holder.postcode = (TextView)row.findViewById(R.id.branch_postcode);
			holder.opening_hours = (TextView)row.findViewById(R.id.branch_opening_hours);
			holder.opening_hours_label = (TextView)row.findViewById(R.id.branch_opening_hours_label);
			holder.email = (TextView)row.findViewById(R.id.branch_email);
			holder.email_row = (TableRow)row.findViewById(R.id.branch_email_row);
			holder.tel = (TextView)row.findViewById(R.id.branch_tel);
			holder.map_button = (ImageView)row.findViewById(R.id.map_button);
			
			row.setTag(holder);
		}
		
		else {
			// A recycled row already carries the holder that was stored in its tag when it was
			// inflated.
			holder = (BranchHolder)row.getTag();
		}

		Branch branch = branches.get(position);
		holder.name.setText(branch.name);
		holder.address.setText(branch.address);
		holder.city.setText(branch.city);
		
		// A postcode of 0 means none. VISIBLE is set again in the other branch because a recycled
		// row may have been hidden for an earlier branch.
		if(branch.postcode != 0){ holder.postcode.setText(String.valueOf(branch.postcode)); holder.postcode.setVisibility(View.VISIBLE); }
		else { holder.postcode.setVisibility(View.GONE); }
 		
		holder.opening_hours.setText(branch.openingHours);
		holder.opening_hours_label.setText(AppResources.find("opening_hours", context));
		holder.email.setText(branch.email);
		// The email row is switched both ways for the same reason: a reused row keeps the
		// visibility left by its previous branch.
		if(branch.email.equals("no@email")){ holder.email_row.setVisibility(View.GONE); }
		else { holder.email_row.setVisibility(View.VISIBLE); }
		holder.tel.setText(branch.tel);
		// The listener reads the Branch from the tag at click time, so after recycling, a row's
		// button opens the branch bound most recently, not the one bound when the row was created.
		holder.map_button.setTag(branch);  // To Access the info in both setOnClickListener() and the static link function later
		holder.map_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Branch branch = (Branch)v.getTag();
				Branches.map(branch,v.getContext());
			}
			
		});
		
		return row;
	}
	
	// ** Holder ** //
    static class BranchHolder {
    	TextView name;
    	TextView address;
		TextView city;
		TextView postcode;
		TextView opening_hours_label;
		TextView opening_hours;
		TextView email;
		TableRow email_row;
		TextView tel;
		ImageView map_button;
	   } 

}
