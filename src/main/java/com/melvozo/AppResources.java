/*
 * Loads the bundled typefaces for each instance and looks up localized string resources by name at
 * run time. The constructor reads eleven font files from the app's assets into public fields that
 * callers share. The static find method does not use those fields: it picks a prefix from the
 * saved language preference and looks up the prefixed name among the package's string resources.
 */
package com.melvozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.util.Locale;

public class AppResources {
	
	public Typeface black, black_italic, bold, bold_condensed, bold_italic, condensed, italic, light, medium, regular, thin;
	
	/**
	 * Each call reads every font file from assets again, so one instance shared by callers avoids
	 * repeated loads.
	 */
	public AppResources(Context context){
		this.black = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
		this.black_italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BlackItalic.ttf");
		this.bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		this.bold_condensed = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		this.bold_italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
		this.condensed = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Condensed.ttf");
		this.italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
		this.light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		this.medium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.thin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");	
	}
	
	
	public static String find(String resID, Context context){
		//Gets the string resource by name, prefixed with the chosen language
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no lang_pref value is saved, the device locale's language code is used instead, so
        // a device set to French with no saved choice gets the FR_ strings.
        String lang = sharedPrefs.getString("lang_pref", Locale.getDefault().getLanguage());
        
        int res_id;
        
        // Case is ignored, and any language other than th, fr or es falls through to the EN_
        // prefix. For example, find("ok", context) with lang "es" looks up the resource named
        // SP_ok.
        if (lang.equalsIgnoreCase("th"))
        	res_id = context.getResources().getIdentifier("TH_"+resID, "string", "com.melvozo");
        else if (lang.equalsIgnoreCase("fr"))
        	res_id = context.getResources().getIdentifier("FR_"+resID, "string", "com.melvozo");
        else if (lang.equalsIgnoreCase("es"))
        	res_id = context.getResources().getIdentifier("SP_"+resID, "string", "com.melvozo");
        else 
        	res_id = context.getResources().getIdentifier("EN_"+resID, "string", "com.melvozo");
		
		return context.getString(res_id);
	}
	
	
}
