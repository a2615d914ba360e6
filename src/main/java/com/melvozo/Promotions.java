/*
 * Downloads up to five promotions in the background and shows each as a clickable image that opens
 * its matching web link. onCreate reads the promotion count from the preferences, clamps it,
 * starts DownloadImagesTask and sets the home button to return to the main menu. The task fetches
 * link and image pairs in order and publishes each image, so the UI thread appends it to the
 * frame. When the task ends it hides the spinner, tags each image with its index so a click can
 * look up url at that index, and adds a label in place of the first promotion that did not load.
 */
package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;

public class Promotions extends Activity {
	// attributes used in this activity
	private Context context;
    private LinearLayout frame = null;
    public ProgressBar loading = null;
	private Button home = null;
	private int promoDownloaded = 0;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.promotions);
      context = this;
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   
      loading = (ProgressBar) findViewById(R.id.loading);
      home = (Button) findViewById(R.id.backHome);
      frame = (LinearLayout) findViewById(R.id.frame);
      
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      promoDownloaded = preferences.getInt("promoDownloaded", 0);
      // Values outside 0 to 5 fall back to 3, which keeps the loop index within the five slots of
      // url; for example, a stored 7 becomes 3.
      if((promoDownloaded < 0) || (promoDownloaded > 5)) promoDownloaded = 3;
      
   	  DownloadImagesTask task = new DownloadImagesTask();
   	  task.execute();
   	  
   	  home.setOnClickListener(new Button.OnClickListener() {
   		      public void onClick(View v) {
				Intent i = new Intent(Promotions.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
   		      }
   	  });
    }
    
    private class DownloadImagesTask extends AsyncTask<Void, Bitmap, Boolean> {
    	
    	/**
    	 * Holds one link per promotion index. The task fills it in the background, and the click
    	 * handlers read it after the task ends.
    	 */
    	private String[] url = new String[5];
   	 	private webTools webData = new webTools();
   		private int error = 0;
   		   	 	
    	 protected Boolean doInBackground(Void... voids) {
    		// Stops at the first promotion that fails, so each image keeps the position of its link.
    		for(int i = 0; i < promoDownloaded && error == 0; i ++){
    			try {
    				// Appending i to both base strings selects the link and the image of the i-th
    				// promotion. A null from either call counts as a failure and ends the loop.
    				url[i] = webData.getPromoLink(SynchronizeData.getPromoLink + i);
					Bitmap img = webData.downloadBitmap(SynchronizeData.getPromoImage + i);
    				// publishProgress hands the bitmap to onProgressUpdate on the UI thread, so
    				// the frame's children are added in the same order as i.
    				if (url[i] != null && img != null) publishProgress(img);
    				else error++; 
    			} catch (JSONException e) {
					e.printStackTrace();
					error++;
				} catch (IOException e) {
					e.printStackTrace();
					error++;
				}
    		}
    		if(error == 0) return true;
    		else return false;
    	 }
    	 
    	 /**
    	  * Each call receives a single published bitmap and appends it to the frame at full width.
    	  */
    	 protected void onProgressUpdate(Bitmap... img) {
    		 ImageView imgView = new ImageView(context);
             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
             imgView.setLayoutParams(params);
             imgView.setPadding(2, 0, 2, 0); // (left, top, right, bottom)
             imgView.setImageBitmap(img[0]);
             imgView.setAdjustViewBounds(true);
             frame.addView(imgView);
    	 }
    	
    	 protected void onPostExecute(Boolean finish) {
    		
    		// Shown whether or not every promotion loaded: the first one that failed gets a label.
    		Animation animationAppear = AnimationUtils.loadAnimation(context,R.anim.appear_now);
    		loading.setVisibility(View.INVISIBLE);
    		frame.setVisibility(View.VISIBLE);
    		frame.startAnimation(animationAppear);
    		
    		// Child i exists only if promotion i loaded, because loading stops at the first
    		// failure. For example, with 3 expected and promotion 1 failing, child 0 gets tag 0
    		// and slot 1 gets the label.
    		for(int i = 0; i < promoDownloaded ; i ++) {
    			if(frame.getChildAt(i) != null) {
    				// adds to the imageView a tag which contains its position in the frame layout and apply it a match URL link
					frame.getChildAt(i).setTag(i);
					
					frame.getChildAt(i).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v){
							// The tag equals the promotion index, because images are added in
							// order, so it selects the matching link.
							Intent webLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url[(Integer) v.getTag()]));
							context.startActivity(webLink);
						}
			     	});
    			}
    			else {
    				// Otherwise, it creates a text label to inform the user that some promotions cannot be loaded
    				TextView textView = new TextView(context);
    				AppResources fonts = new AppResources(context);
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                params.setMargins(10, 10, 0, 10);
	                textView.setLayoutParams(params);
	                textView.setTypeface(fonts.italic);
	                textView.setTextSize(12);
	                // The index of the failed promotion is appended to the message.
	                textView.setText(AppResources.find("error_promotion", context)+i);
	                frame.addView(textView);
	                frame.setOrientation(LinearLayout.VERTICAL);
	                // Setting i to the limit ends the loop, so only one label is added.
	                i = promoDownloaded;
    			}
    		}
    	}
    	 protected void onCancelled() {
    		Intent i = new Intent(Promotions.this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	}
    }
}
