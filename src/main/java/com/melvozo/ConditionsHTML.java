/*
 * Shows the conditions page in a WebView, choosing the URL from the stored language preference.
 * onCreate hides the WebView and turns off the cache when a network is connected. A background
 * thread then posts loadUrl to the UI thread, sleeps 500 ms and posts a second task that makes the
 * WebView visible. The home button returns to MainActivity.
 */
package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Locale;

public class ConditionsHTML extends Activity {
	
	// ** Declare Buttons and ProgressBar
	private WebView conditions = null;
	ProgressBar progressBar = null;
	private Button home = null; 
	private String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conditions_html);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Buttons and  Network Connection
		home = (Button) findViewById(R.id.backHome);
		conditions = (WebView) findViewById(R.id.conditions);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// WebView empty before loading
		conditions.setVisibility(View.INVISIBLE);
		
		// Get network state
		ConnectivityManager connectivityManager = (ConnectivityManager)
				this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		// Bypass the cache when the network is available
		if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
			// When offline the default cache mode is kept, so the WebView may fall back to its
			// cache; when online, LOAD_NO_CACHE forces a fresh fetch.
			conditions.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		
		// Language
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// lang_pref falls back to the device language code, for example "th" on a device set to
		// Thai, which selects conditionsTH below.
		language = pref.getString("lang_pref", Locale.getDefault().getLanguage());
		
		// Back to Home Button Interactions config
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goToHome = new Intent(v.getContext(),MainActivity.class);
				startActivity(goToHome);			
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Load the page: WebView methods must run on the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (language.equalsIgnoreCase("th")) {
								conditions.loadUrl(SynchronizeData.conditionsTH);
							} else {
								// Every other language code loads conditionsEN, including a device
								// default used because no preference is stored.
								conditions.loadUrl(SynchronizeData.conditionsEN);
							}
						}
					});
					// The delay starts when the load is posted, not when the page finishes, so the
					// WebView can become visible before the page has rendered.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// On interruption the stack trace is printed and execution still reaches the
					// task below, so the WebView is shown anyway.
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Set the webView visible after a short delay
						conditions.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}
}
