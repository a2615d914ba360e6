/*
 * Fetches JSON feeds and images over HTTP GET and turns them into settings arrays, version
 * numbers, a promo link, and lists of Car and Branch objects. It also shows a localized error
 * dialog. Every feed method goes through the private getJsonString, which sends one blocking
 * request and turns any status other than 200 into an IOException. The feed methods catch network
 * and HTTP parse failures, print the stack trace and return null. JSON errors pass out of the
 * promo, settings and versions methods, but the two list methods catch them. Nothing is kept
 * between calls.
 */
package com.melvozo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class webTools {
	
	/**
	 * Returns the link field of a JSON object feed. A body that does not start with "{" gives
	 * null, while a missing link key throws JSONException to the caller.
	 */
	public String getPromoLink(String feedUrl) throws JSONException {
		String jsonString;
		try {
			jsonString = getJsonString(feedUrl);

			if(jsonString != null){				
				if(jsonString.startsWith("{")){
					JSONObject jObj = new JSONObject(jsonString);
					String promoLink = jObj.getString("link");
					return promoLink;
				}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}

	/**
	 * Reads six integers into fixed positions: 0 promoDownloaded, 1 marginHours, 2 gapHours, 3
	 * carWarrantyDays, 4 extraFees21, 5 extraFees24. Callers read the settings by these indices.
	 */
	public int[] getGeneralSettings(String feedUrl) throws JSONException {
		String jsonString;
		try {
			jsonString = getJsonString(feedUrl);
			
			final int settingsIDs = 6;
			int[] generalSettings = new int[settingsIDs];
					
			// A body that is not a JSON object still returns the array, with every entry 0. Null
			// comes only from the caught exceptions.
			if(jsonString != null){				
				if(jsonString.startsWith("{")){
					JSONObject jObj = new JSONObject(jsonString);
					generalSettings[0] = jObj.getInt("promoDownloaded");
					generalSettings[1] = jObj.getInt("marginHours");
					generalSettings[2] = jObj.getInt("gapHours");
					generalSettings[3] = jObj.getInt("carWarrantyDays");
					generalSettings[4] = jObj.getInt("extraFees21");
					generalSettings[5] = jObj.getInt("extraFees24");
				}
			}
			return generalSettings;

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}
	
	/**
	 * Returns settingsVersion, fleetVersion and branchVersion at indices 0, 1 and 2. It returns
	 * null when the body is not a JSON object or the request fails.
	 */
	public int[] getVersions(String feedUrl) throws JSONException {
		String jsonString;
		try {
			jsonString = getJsonString(feedUrl);
			
			int[] lastVersionsInt = new int[3];
					
			if(jsonString != null && jsonString.startsWith("{")){
				JSONObject jObj = new JSONObject(jsonString);
				lastVersionsInt[0] = jObj.getInt("settingsVersion");
				lastVersionsInt[1] = jObj.getInt("fleetVersion");
				lastVersionsInt[2] = jObj.getInt("branchVersion");
				return lastVersionsInt;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}
	
	
	/**
	 * Builds one Car for each element of a JSON array feed, in array order. The values are passed
	 * by position to the Car constructor in the order listed below.
	 */
	public List<Car> jsonToCarList(String feedUrl) {
		String jsonString;
		try {
			jsonString = getJsonString(feedUrl);
			
			Car carToAdd;
			List<Car> carList = new ArrayList<Car>();
					
			// A body that does not start with "[" skips the loop and reaches the final return
			// null. An empty array "[]" returns an empty list.
			if(jsonString.startsWith("[")){				
					JSONArray jArray = new JSONArray(jsonString);

				    for(int i=0; i<jArray.length(); i++){
				            JSONObject jData = jArray.getJSONObject(i);
				            // A missing key or a wrong type in any one element throws
				            // JSONException, which is caught below. One bad entry therefore makes
				            // the whole call return null rather than a partial list.
				            carToAdd = new Car(	jData.getInt("id"), jData.getInt("published"), 			jData.getString("name"), 
				            					jData.getString("brand"), jData.getString("type"), 		jData.getString("engine"), 
				            					jData.getString("trans"), jData.getInt("seats"), 		jData.getString("luggage"), 
				            					jData.getInt("doors"), jData.getString("music"), 		jData.getInt("price1"), 
				            					jData.getInt("price2"), jData.getInt("price3"), 			jData.getInt("price4"), 
				            					jData.getString("image"), jData.getInt("promo"), 		jData.getInt("version"),
				            					jData.getInt("imageVersion"));
				            carList.add(carToAdd);
				    } 
				    
			return carList;		    
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;

	}
	
	/**
	 * Unlike the feed methods, this one passes HTTP failures to the caller. A non-200 status
	 * throws an IOException such as "Download failed, HTTP response code 404 - Not Found". The
	 * whole body is buffered in memory before decoding, and BitmapFactory returns null if the
	 * bytes are not a decodable image.
	 */
	public Bitmap downloadBitmap(String url) throws IOException {
		Bitmap bitmap = null;
        final HttpUriRequest request = new HttpGet(url);
        final HttpClient client = new DefaultHttpClient();
        final HttpResponse response = client.execute(request);
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Download failed, HTTP response code "
                    + statusCode + " - " + statusLine.getReasonPhrase());
        }
        final HttpEntity entity = response.getEntity();
        byte[] bitmapBytes = EntityUtils.toByteArray(entity);
        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
        		bitmapBytes.length);
        return bitmap;
	}
	
	
	/**
	 * Follows the same flow as jsonToCarList. Here lat and lon are read as doubles and postcode as
	 * an int, so a postcode the feed gives in non-numeric form throws JSONException and the whole
	 * list comes back null.
	 */
	public List<Branch> jsonToBranchList(String feedUrl) {
		String jsonString;
		try {
			jsonString = getJsonString(feedUrl);
			
			Branch branchToAdd;
			List<Branch> branchList = new ArrayList<Branch>();
					
			if(jsonString.startsWith("[")){
				JSONArray jArray = new JSONArray(jsonString);

				    for(int i=0; i<jArray.length(); i++){
				            JSONObject jData = jArray.getJSONObject(i);
				            branchToAdd = new Branch(	jData.getInt("id"), jData.getInt("published"), jData.getString("name"), 
				            							jData.getString("address"), jData.getString("city"), jData.getInt("postcode"), 
				            							jData.getString("openingHours"), jData.getString("email"), jData.getString("tel"), 
				            							jData.getDouble("lat"), jData.getDouble("lon"), jData.getInt("version"));
				            branchList.add(branchToAdd);				            
				    } 
				    
			return branchList;          
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;

	}

	
	
	/**
	 * Used by every feed method. It makes a new DefaultHttpClient for each request, blocks until
	 * the response arrives, and reads the entire body into one string.
	 */
	private String getJsonString(String feedUrl) throws ParseException, IOException{
		final HttpUriRequest request = new HttpGet(feedUrl);
        final HttpClient client = new DefaultHttpClient();
        final HttpResponse response = client.execute(request);
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Json string download failed, HTTP response code "
                    + statusCode + " - " + statusLine.getReasonPhrase());
        }
        final HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity);
	}

	/**
	 * Shows a localized error message with a single OK button; pressing it starts activityClass
	 * with the transition animation turned off. The message and button text both come from
	 * AppResources.find, so error_occurred and ok resources are needed under each language prefix.
	 * Showing the dialog needs a context that can host a window, such as an Activity.
	 */
	public static void showErrorAlert(final Context context, final Class<?> activityClass){
		AlertDialog.Builder errorAlert = new AlertDialog.Builder(context);
		errorAlert.setMessage(AppResources.find("error_occurred", context));
			
		DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {
		

	        public void onClick(DialogInterface dialog, int which) {
				// The listener keeps both parameters, which is why they are declared final.
				Intent goToHome = new Intent(context, activityClass);				
				goToHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(goToHome);
			}
		};

	
		errorAlert.setPositiveButton(AppResources.find("ok", context), clickOk);
			
		errorAlert.show();
	}
	
}
