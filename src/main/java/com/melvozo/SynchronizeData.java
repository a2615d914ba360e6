package com.melvozo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

/**
 * Background sync of settings, fleet and branches. Each part is downloaded only when the server
 * version is newer than the one stored in the preferences.
 */
public class SynchronizeData extends AsyncTask<Void, Integer, Boolean>{
	/**
	 * Every address is built on this root, e.g. bookingRegister is webRoot followed by
	 * "bookingRegister". The system property melvozo.webRoot points it at another server.
	 */
	static final String webRoot = System.getProperty("melvozo.webRoot", "https://app.vehiclehire.example/data/"); // repertoire serveur de donnees
	static final String bookingRegister = webRoot + "bookingRegister"; // Adresse de la page enregistrement
	static final String bookingModify = webRoot + "bookingModify"; // Adresse de la page modification
	static final String clientRegister = webRoot + "clientRegister"; // Adresse de la page enregistrement
	static final String conditionsEN = webRoot + "getConditions"; // Adresse de la page qui recupere les conditions de location EN
	static final String conditionsTH = webRoot + "getConditions/1"; // Adresse de la page qui recupere les conditions de location TH
	final String getVersions = webRoot + "getVersion"; // Adresse de la page version
	/**
	 * The trailing slash lets an id be appended, e.g. getImage + 12 gives ".../getImage/12".
	 */
	static final String getPromoImage = webRoot + "getPromoImage/"; // Adresse de l'image promo
	static final String getPromoLink = webRoot + "getPromoLink/"; // Adresse du lien promo
	final String getSettings = webRoot + "getSettings"; // Adresse de la page parametres du systeme
	final String getFleet = webRoot + "getFleet"; // Adresse de la page flotte
	final String getImage = webRoot + "getImage/"; // Adresse des images des vehicules
	final String getBranches = webRoot + "getBranches"; // Adresse de la page agences
	final static String DATA_INITIALISED = "fleet_data_initialised";
	final static String CAR_WARRANTY_HOURS = "carWarrantyHours";
	final static String MARGIN_HOURS = "marginHours";
	final static String GAP_HOURS = "gapHours";
	final static String EXTRA_FEES_21 = "extra_fees_from_18_to_21";
	final static String EXTRA_FEES_24 = "extra_fees_from_21_to_24";
	private static int settingsVersion;
	private static int fleetVersion ;
	private static int branchesVersion;
	final static String SETTINGS_VERSION = "settings_version";
	final static String FLEET_VERSION = "fleet_version";
	final static String BRANCHES_VERSION = "branches_version";
	final static String PROMO_DOWNLOADED = "promoDownloaded";
	/**
	 * Static, so it lasts for the process and starts false again in each new process.
	 */
	static boolean dataInitialized = false;
    static boolean updatingData = false;
    private CarDAO tableAccessFleet ;
	private BranchDAO tableAccessBranches ;
	/**
	 * Weak, so a finished MainActivity can be collected. The UI callbacks check it before touching
	 * views.
	 */
	private WeakReference<MainActivity> mActivity = null;
	private Activity activity = null;
	private RelativeLayout synchronizeBox = null;
	private ProgressBar progressBar = null;
	int tasks = 0;
	/**
	 * Counts the downloads that failed. The worker thread can't show an alert, so onPostExecute
	 * reports them.
	 */
	private int error = 0;
	private Context context;

	public SynchronizeData(MainActivity cl, RelativeLayout synchronizeBox_, ProgressBar progressBar_) {
		link(cl);
		activity = cl;
		context = cl.getBaseContext();
		this.progressBar = progressBar_;
		this.synchronizeBox = synchronizeBox_;
	}

	public void link(MainActivity cl) {
		mActivity = new WeakReference<MainActivity>(cl);
	}
	
	@Override
	protected void onPreExecute() {	
		// Orientation is fixed while the task runs, so the activity is not recreated by a rotation
		// mid-sync.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		// A default of 0 means any server version above 0 triggers a first download.
		settingsVersion = preferences.getInt(SETTINGS_VERSION, 0);
		branchesVersion = preferences.getInt(BRANCHES_VERSION, 0);
		fleetVersion  = preferences.getInt(FLEET_VERSION, 0);

		webTools webData = new webTools();
		// Index 0 is the settings version, 1 the fleet version and 2 the branches version. If
		// getVersions returns null, no part is updated.
		int []jsonVersion = {0,0,0};
		try {
			jsonVersion = webData.getVersions(getVersions);
			if(jsonVersion!=null){
				if(jsonVersion[0] > settingsVersion){
					int[] jsonGeneralSettings = webData.getGeneralSettings(getSettings);
					if(jsonGeneralSettings == null) error++;
					else{
						editor.putInt(PROMO_DOWNLOADED,jsonGeneralSettings[0]);
						editor.putInt(MARGIN_HOURS,jsonGeneralSettings[1]);
						editor.putInt(GAP_HOURS,jsonGeneralSettings[2]);
						// The server value is multiplied by 24 before storing, e.g. 2 becomes 48
						// hours.
						editor.putInt(CAR_WARRANTY_HOURS,24*jsonGeneralSettings[3]);
						editor.putInt(EXTRA_FEES_21,jsonGeneralSettings[4]);
						editor.putInt(EXTRA_FEES_24,jsonGeneralSettings[5]);
						// Stored with the settings themselves. Nothing reaches the preferences until
						// the single commit at the end.
						editor.putInt(SETTINGS_VERSION, jsonVersion[0]);
					}
				}
			}
			else error++;
		} catch (JSONException e) {
			e.printStackTrace();
			error++;
		}

		// Entered when fleet or branches are newer, or when this process has not yet initialised
		// the data.
		if(jsonVersion!=null && (fleetVersion<jsonVersion[1]||branchesVersion<jsonVersion[2]||!dataInitialized)){
			if(!dataInitialized){
				tableAccessFleet = new CarDAO(context);
				tableAccessBranches = new BranchDAO(context);
				initializeFleetGuide(webData,tableAccessFleet);
				initializeBranches(webData,tableAccessBranches);
				editor.putBoolean(DATA_INITIALISED, true);
				dataInitialized = true;
            }
			// Always true here, because the block above sets the flag.
			if(dataInitialized){
				int i;
				// On récupère les données que si la version du serveur est plus récente
				if (jsonVersion!=null && fleetVersion<jsonVersion[1]){
					List<Car> jsonCarList = webData.jsonToCarList(getFleet);
					// on vérifie qu'on a les données
					if (jsonCarList != null){
						// tasks becomes the progress bar maximum, so it is reset for each phase.
						tasks = jsonCarList.size();
						tableAccessFleet = new CarDAO(context);
						tableAccessFleet.open();
						int nbRow = tableAccessFleet.nbRow();
						// si on a une table des vehicules inferieure a la liste importee, on cree des entrees
						// si la table est plus grande que la liste importee, on efface la table et on recree
						if(nbRow<=jsonCarList.size()){
							int progress = 1;
							for(i=0;i<nbRow;++i){
								Car currentCar = tableAccessFleet.getOneCar(i);
								Car jsonCar = jsonCarList.get(i);
								// si l'entree en base est plus vieille que celle du fichier json, on l'update
								if(currentCar.version<jsonCar.version){
									tableAccessFleet.updateCar(jsonCar);
								}
								// si l'image en base est plus vieille que celle du fichier json, on la remplace en base
								if(currentCar.imageVersion<jsonCar.imageVersion){
									try {
										Bitmap bitmap = webData.downloadBitmap(getImage + jsonCar._id);
										if (bitmap!=null) tableAccessFleet.updateCarImage(jsonCar,currentCar.image,bitmap);
										else error++;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								publishProgress(progress++);
							} 
							// Appends the entries beyond the existing rows. For example, 5 rows
							// against 8 cars gives 5 comparisons, then 3 additions, with progress
							// running 1 to 8.
							if(i<jsonCarList.size()){
								Car jsonCar;
								for(;i<jsonCarList.size();++i){
									jsonCar = jsonCarList.get(i);
									try {
										tableAccessFleet.saveBitmap(jsonCar.image,webData.downloadBitmap(getImage + jsonCar._id));
									} catch (IOException e) {
										e.printStackTrace();
									}
									tableAccessFleet.addCar(jsonCar);
									publishProgress(progress++);
								}
							}
						}
						else{
							// The table has more rows than the list, so it is emptied and rebuilt
							// from the server.
							tableAccessFleet.truncate();
							initializeFleetGuide(webData, tableAccessFleet);
						}
						tableAccessFleet.close();
						// Recorded once the list was fetched, whatever the individual image
						// downloads did.
						editor.putInt(FLEET_VERSION, jsonVersion[1]);
					}
					else error++;
				}
				// On récupère les données que si la version du serveur est plus récente
				if (jsonVersion!=null && branchesVersion<jsonVersion[2]){
					List<Branch> jsonBranchList = webData.jsonToBranchList(getBranches);
					// on vérifie qu'on a les données
					if (jsonBranchList != null){
						// Branches reuse the same progress bar, so its maximum and count restart
						// here.
						tasks = jsonBranchList.size();
						tableAccessBranches = new BranchDAO(context);
						tableAccessBranches.open();
						int nbRow = tableAccessBranches.nbRow();
						// si on a une table des agences inferieure a la liste importee, on cree des entrees
						// si la table est plus grande que la liste importee, on efface la table et on recree
						if(nbRow<=jsonBranchList.size()){
							int progress = 1;
							for(i=0;i<nbRow;++i){
								Branch currentBranch = tableAccessBranches.getOneBranch(i);
								Branch jsonBranch = jsonBranchList.get(i);
								// si l'entree en base est plus vieille que celle du fichier json, on l'update
								if(currentBranch.version<jsonBranch.version){
									tableAccessBranches.updateBranch(jsonBranch);
								}
								publishProgress(progress++);
							} 
							if(i<jsonBranchList.size()){
								Branch jsonBranch;
								for(;i<jsonBranchList.size();++i){
									jsonBranch = jsonBranchList.get(i);
									tableAccessBranches.addBranch(jsonBranch);
									publishProgress(progress++);
								}
							}
						}
						else{
							tableAccessBranches.truncate();
							initializeBranches(webData, tableAccessBranches);
						}
						tableAccessBranches.close();
						editor.putInt(BRANCHES_VERSION, jsonVersion[2]);
					}
					else error++;
				}
			}
		}	
		// One commit for all settings and versions. The result is false when a download failed.
		editor.commit();
		return error == 0;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 * On affiche une popup qui indique la progression de la mise a jour
	 */
	@Override
	protected void onProgressUpdate(Integer... prog){     
		// The first progress update reveals the sync box.
		if(synchronizeBox.getVisibility() == View.GONE){
			synchronizeBox.setVisibility(View.VISIBLE);
			Animation animationAppear = AnimationUtils.loadAnimation(context,R.anim.appear_now);
			synchronizeBox.startAnimation(animationAppear);
		}
		if(!updatingData) updatingData = true;
		// Si l'activite existe encore ...
		if(mActivity.get() != null){
			// The maximum is set on every update because tasks changes between the fleet and
			// branches phases.
			progressBar.setMax(tasks);
			progressBar.setProgress(prog[0]);
		}
	}      

	@Override
	protected void onPostExecute(Boolean result) {     
		// Views are touched only while the activity is still referenced.
		if(mActivity.get() != null){
			// The orientation locked in onPreExecute is released.
			mActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if(result){
				Animation animationFadeOut = AnimationUtils.loadAnimation(context,R.anim.hide_details);		
				synchronizeBox.startAnimation(animationFadeOut);
				synchronizeBox.setVisibility(View.GONE);
				updatingData = false;
			}
			else{
				Toast.makeText(context, AppResources.find("error_connection", context), Toast.LENGTH_SHORT).show();
				synchronizeBox.setVisibility(View.GONE);
				updatingData = false;
			}
		}
	}      

	/**
	 * Adds every car and downloads its image. It does not clear the table itself. A failed image
	 * download still lets the car be added.
	 */
	private void initializeFleetGuide(webTools webData, CarDAO tableAccessFleet){
		final List<Car> jsonCarList = webData.jsonToCarList(getFleet);
		// on vérifie qu'on a les données
		if (jsonCarList != null){
			Car jsonCar;
			int progress = 1; // Relative progress indicator
			tasks = jsonCarList.size(); // Number of cars in the fleet

			// open fleet table
			tableAccessFleet.open();

			for(int i=0;i<jsonCarList.size();++i){
				jsonCar = jsonCarList.get(i);
				try {
					Bitmap bitmap = webData.downloadBitmap(getImage + jsonCar._id);
					if (bitmap!=null)  tableAccessFleet.saveBitmap(jsonCar.image, bitmap);
					else error++;
				} catch (IOException e) {
					e.printStackTrace();
				}
				tableAccessFleet.addCar(jsonCar);
				publishProgress(progress++);
			}
			tableAccessFleet.close();	
		}
		else error++;
	}

	/**
	 * Adds every branch in list order. It does not clear the table itself.
	 */
	private void initializeBranches(webTools webData, BranchDAO tableAccessBranches){
		final List<Branch> jsonBranchList = webData.jsonToBranchList(getBranches);
		// on vérifie qu'on a les données
		if (jsonBranchList != null){
			Branch jsonBranch;
			int progress = 1; // Relative progress indicator
			tasks = jsonBranchList.size(); // Number of branches

			// open branches table
			tableAccessBranches.open();

			for(int i=0;i<jsonBranchList.size();++i){
				jsonBranch = jsonBranchList.get(i);
				tableAccessBranches.addBranch(jsonBranch);
				publishProgress(progress++);
			}
			tableAccessBranches.close();	
		}
		else error++;
	}
}
