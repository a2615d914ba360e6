package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Activity that sends the client and then the booking to the server on a worker thread. It shows
 * the booking summary once the server has accepted both.
 */
public class SendBooking extends Activity {
	SharedPreferences preferences ;
	static final String CLIENT_ID  = "clientId";
	/**
	 * 50000 ms is 50 s. It is used below as both the connection timeout and the socket read
	 * timeout.
	 */
	final int TIMEOUT_MILLISEC = 50000;
	/**
	 * Static so that the static sendModif uses the same timeouts. It is only assigned in onCreate.
	 */
	static HttpParams httpParams = null;
	private ProgressBar progressBar = null;
	private TextView sendingStatut = null;
	private TextView bookingRef = null;
	private ImageView sendedCarImage = null;
	private TextView webLink = null;
	private TextView sendedCarName = null;
	private TextView fromDate = null;
	private TextView toDate = null;
	private TableLayout sendedInfo = null;
	private Button home = null;
	private Booking booking = null;
	private Client clt = null;
	private Context context = null;

	private TextView booking_sent_title;
	private TextView sending_info;
	private TextView ref_label;
    private TextView model_label;
    private TextView from_label;
    private TextView to_label;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_booking);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		context = this;
		// Each onCreate replaces the shared params with a fresh set carrying the 50 s timeouts.
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);

		clt = new Client();
		clt.init(this);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		bookingRef  = (TextView)findViewById(R.id.bookingRef);
		sendingStatut  = (TextView)findViewById(R.id.sending_state);
		sendedCarImage = (ImageView)findViewById(R.id.sendedCarImage);
		sendedCarName = (TextView)findViewById(R.id.sendedCarName);
		fromDate = (TextView)findViewById(R.id.fromDate);
		toDate = (TextView)findViewById(R.id.toDate);
		sendedInfo = (TableLayout)findViewById(R.id.sendedInfo);
		home = (Button)findViewById(R.id.home);
		webLink = (TextView)findViewById(R.id.webLink);
		webLink.setClickable(true);
		webLink.setMovementMethod(LinkMovementMethod.getInstance());

        booking_sent_title = (TextView)findViewById(R.id.booking_sent_title);
        sending_info = (TextView)findViewById(R.id.sending_info);
    	ref_label = (TextView)findViewById(R.id.ref_label);
    	model_label = (TextView)findViewById(R.id.model_label);
    	from_label = (TextView)findViewById(R.id.from_label);
    	to_label = (TextView)findViewById(R.id.to_label);

		AppResources fonts = new AppResources(this);
		home.setTypeface(fonts.medium);
		bookingRef.setTypeface(fonts.regular);
		sendingStatut.setTypeface(fonts.medium);
		sendedCarName.setTypeface(fonts.regular);
		fromDate.setTypeface(fonts.regular);
		toDate.setTypeface(fonts.regular);
		webLink.setTypeface(fonts.medium);

        booking_sent_title.setTypeface(fonts.medium);
        sending_info.setTypeface(fonts.medium);
        ref_label.setTypeface(fonts.italic);
        model_label.setTypeface(fonts.italic);
        from_label.setTypeface(fonts.italic);
        to_label.setTypeface(fonts.italic);

		sendingStatut.setText(AppResources.find("sending",this));
		sending_info.setText(AppResources.find("sending_info",this));
		booking_sent_title.setText(AppResources.find("your_booking_summary",this));
		ref_label.setText(AppResources.find("booking_ref",this));
		model_label.setText(AppResources.find("model",this));
		from_label.setText(AppResources.find("from",this));
		to_label.setText(AppResources.find("to",this));
		
		final Animation translateUpward = AnimationUtils.loadAnimation(this, R.anim.translate_upward);
		final Animation appear = AnimationUtils.loadAnimation(this, R.anim.appear);
		translateUpward.setFillAfter(true);
		appear.setFillAfter(true);

		// Reads the static fields of ConfirmBooking, so they must be filled before this activity
		// starts.
		sendedCarImage.setImageBitmap(FleetGuide.getImage(ConfirmBooking.car.image,this));
		sendedCarName.setText(ConfirmBooking.car.name);
		fromDate.setText(DateAndLocation.TStoDatetimeString(ConfirmBooking.pickUpDate));
		toDate.setText(DateAndLocation.TStoDatetimeString(ConfirmBooking.dropOffDate));

		// on start un thread qui fait la requete http au serveur pour enregistrer la réservation
		new Thread(new Runnable(){
			// The order matters. setBooking reads clt.id, which sendClient may only just have
			// received for a new client. The booking is archived locally only after the server
			// accepted it and returned its ref. Views are changed through runOnUiThread because
			// this runs off the UI thread.
			public void run(){
				// on envoi d'abord les donnees du client
				if( sendClient()){
					// on construit l'objet reservation 
					setBooking();
					// on envoi ensuite la reservation
					if( sendBooking() ){
						// on archive la reservation
						saveBooking();
						
						runOnUiThread(new Runnable() {
							public void run() {
								sendingStatut.setText(AppResources.find("booking_request_sent",getApplicationContext()));
								// booking.ref was set by sendBooking from the server response.
								bookingRef.setText(String.valueOf(booking.ref));
								progressBar.setVisibility(View.INVISIBLE); 								
								sendedInfo.setVisibility(View.VISIBLE);
								//on lance les animations de la page
								sendingStatut.startAnimation(translateUpward);
								sendedInfo.startAnimation(appear);
								//on ajoute l'action au clic
								home.setOnClickListener(new View.OnClickListener(){
									public void onClick(View v){
										Intent goToHome = new Intent(SendBooking.this, MainActivity.class);
										startActivity(goToHome);
									}
								});
							}});
					}
					else error();
				}
				else error();
			}

			// Used for either failed request. It hides the progress and the status text before the
			// alert.
			private void error(){
				runOnUiThread(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.INVISIBLE); 
						sendingStatut.setVisibility(View.INVISIBLE);
						webTools.showErrorAlert(context,MainActivity.class);
					}});
			}
		}).start();
	}

	/**
	 * Called only after sendBooking succeeded, so the stored booking carries the server ref.
	 */
	public void saveBooking(){
		BookingDAO bookingTable = new BookingDAO(this);
		bookingTable.open();
		bookingTable.add(booking);
		bookingTable.close();
	}

	/**
	 * Must run after sendClient, so that the booking holds the id the server gave a new client.
	 */
	public void setBooking(){
		booking = new Booking(
			DateAndLocation.now(),
			clt.id,
			0,
			1,
			DateAndLocation.now(),
			ConfirmBooking.car._id,
			ConfirmBooking.car.name,
			ConfirmBooking.rateDay,
			ConfirmBooking.rateRental,
			ConfirmBooking.daysRental,
			ConfirmBooking.pickUpDate,
			ConfirmBooking.pickUpLocation,
			ConfirmBooking.dropOffDate,
			ConfirmBooking.dropOffLocation,
			ConfirmBooking.extraFeesTime,
			ConfirmBooking.extraFeesLocation
		);
	}


	/**
	 * Posts an edited booking. It returns true only for HTTP 200 with a JSON body whose
	 * "registered" is 1. It relies on httpParams having been set by an onCreate of this activity.
	 */
	public static boolean sendModif(Booking bk){
		// on passe la commande via http
		boolean success = true;
		try {
			List<NameValuePair> nameValues =
				bk.toNameValuePair();

			// creation d'un client http avec les parametres de timeout
			HttpClient client = new DefaultHttpClient(httpParams);
			// on precise l'adresse sur laquelle on fera le post
			HttpPost post = new HttpPost(SynchronizeData.bookingModify);
			//on encode correctement les donnees envoyees
			post.setEntity(new UrlEncodedFormEntity(nameValues, "utf-8"));
			//on precise le type de donnees envoyees
			post.setHeader("Content-type", "application/x-www-form-urlencoded");
			// on envoi la requete et on stocke le resultat
			HttpResponse response = client.execute(post);
			StatusLine stat = response.getStatusLine();
			int status = stat.getStatusCode();
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String data = EntityUtils.toString(entity);
				// le serveur delivre son information sous la forme de donnees json
				// on s'attend a registered = {1,0}
				JSONObject jsono = new JSONObject(data);
				int result = jsono.getInt("registered");
				if(result!=1) success = false;
			} else {
				success = false;
			}

		} catch (Throwable t) {
			Log.i("Request failed:", t.toString());
			success = false;
		}
		return success;
	}

	/**
	 * Returns true only for HTTP 200 with "registered" equal to 1 and an integer "ref". That ref
	 * is then stored in booking.
	 */
	public boolean sendBooking(){
		// on passe la commande via http
		boolean success = true;
		try {
			List<NameValuePair> nameValues =
				booking.toNameValuePair();

			// creation d'un client http avec les parametres de timeout
			HttpClient client = new DefaultHttpClient(httpParams);
			// on precise l'adresse sur laquelle on fera le post
			HttpPost post = new HttpPost(SynchronizeData.bookingRegister);
			//on encode correctement les donnees envoyees
			post.setEntity(new UrlEncodedFormEntity(nameValues, "utf-8"));			
			//on precise le type de donnees envoyees
			post.setHeader("Content-type", "application/x-www-form-urlencoded");
			// on envoi la requete et on stocke le resultat
			HttpResponse response = client.execute(post);
			StatusLine stat = response.getStatusLine();
			int status = stat.getStatusCode();
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String data = EntityUtils.toString(entity);
				// le serveur delivre son information sous la forme de donnees json
				// on s'attend a registered = {1,0} et ref = reference de la reservation
				JSONObject jsono = new JSONObject(data);
				int result = jsono.getInt("registered");
				if(result==1){
					// If "ref" is missing, getInt throws, the ref stays unset and the method
					// returns false.
					int ref = jsono.getInt("ref");		
					booking.setRef(ref);
					Log.i("Read from server", String.valueOf(ref));
				}
				else success = false;
			} else {
				success = false;
			}

		} catch (Throwable t) {
			Log.i("Request failed:", t.toString());
			success = false;
		}
		return success;
	}


	/**
	 * Registers or updates the client. It returns true only for HTTP 200 with "registered" equal
	 * to 1 and an integer "id".
	 */
	public boolean sendClient(){
		// on passe la commande via http
		boolean success = true;
		try {
			List<NameValuePair> nameValues =
				clt.toNameValuePair();

			// creation d'un client http avec les parametres de timeout
			HttpClient client = new DefaultHttpClient(httpParams);
			// on precise l'adresse sur laquelle on fera le post
			HttpPost post = new HttpPost(SynchronizeData.clientRegister);

			//on encode correctement les donnees envoyees
			post.setEntity(new UrlEncodedFormEntity(nameValues, "utf-8"));

			//on precise le type de donnees envoyees
			post.setHeader("Content-type", "application/x-www-form-urlencoded");
			// on envoi la requete et on stocke le resultat
			HttpResponse response = client.execute(post);
			StatusLine stat = response.getStatusLine();
			int status = stat.getStatusCode();
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String data = EntityUtils.toString(entity);

				// le serveur delivre son information sous la forme de donnees json
				// on s'attend a registered = {1,0} et id = id du client
				JSONObject jsono = new JSONObject(data);
				// si on n'avait pas encore d'id, c'est un nouveau client :
				// on lui donne l'id qu'on a recu et on memorise ses parametres
				int result = jsono.getInt("registered");
				if(result==1){
					int id = jsono.getInt("id");
					// The id is adopted only when the client has none yet (-1). A client that
					// already has an id keeps its own, whatever the server returns.
					if(clt.id==-1) clt.setId(id,this);
				}
				else success = false;
			} else {
				success = false;
			}

		} catch (Throwable t) {
			Log.i("Request failed:", t.toString());
			success = false;
		}
		return success;
	}

	/**
	 * Closing this screen starts MainActivity; leaving it otherwise starts nothing. The worker
	 * thread started in onCreate is not stopped by this.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		Intent goToHome = new Intent(this, MainActivity.class);
		if (isFinishing()) startActivity(goToHome);
	}
}
