/*
 * Drives MainActivity under Robolectric to check its start screen. The labels follow the default
 * locale. Taps are refused while no data has loaded. A recreated activity keeps the sync task
 * already queued. Each language flag stores its code in the default shared preferences and
 * relabels the menu. The default locale is process-wide, so restoreLocale puts it back after each
 * test.
 */
package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
	/**
	 * Captured when the test instance is built, before any test body changes the default.
	 */
	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(deviceLocale);
	}

	@Test
	public void startsOnTheStartScreenInTheDeviceLanguageAndRefusesTapsBeforeTheData() {
		Locale.setDefault(new Locale("th"));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network leaves the app without a connection, so the first data load cannot
		// run and the title stays on its loading text.
		shadowOf(network).setActiveNetworkInfo(null);

		MainActivity main = startApp();

		assertEquals("เช่ารถ", ((Button) main.findViewById(R.id.rent_a_car)).getText().toString());
		assertEquals("ข้อกำหนดและเงื่อนไข", ((Button) main.findViewById(R.id.conditions)).getText().toString());
		assertEquals("กำลังโหลดข้อมูล...", ((TextView) main.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.updating_box).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.my_bookings).getVisibility());

		// Clears earlier toasts so the check below sees only the toast raised by this tap.
		ShadowToast.reset();
		tap(main, R.id.rent_a_car);
		assertEquals("โหลดข้อมูลไม่ได้ กรุณาเชื่อมต่อเครือข่ายแล้วเริ่มใหม่", ShadowToast.getTextOfLatestToast());
		// No started activity means the tap was refused instead of opening the rental flow.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aConfigurationChangeKeepsTheRunningSyncInsteadOfStartingAnother() {
		List<Runnable> queued = new ArrayList<>();
		// Async tasks are added to this list instead of being run, so the test can count the syncs
		// that were started and run one by hand.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.recreate();
		// A single queued task after recreate shows that the new activity reused the running sync.
		assertEquals(1, queued.size());
		queued.get(0).run();
		idle();
		assertEquals(View.GONE, main.get().findViewById(R.id.updating_box).getVisibility());
	}

	@Test
	public void eachFlagStoresItsLanguageShowsItselfChosenAndRelabelsTheMenu() {
		MainActivity main = startApp();
		int[] flags = {R.id.lang_th, R.id.lang_fr, R.id.lang_es, R.id.lang_en};
		String[] langs = {"th", "fr", "es", "en"};
		String[] rentACar = {"เช่ารถ", "Louer une voiture", "Alquilar un coche", "Rent a car"};
		for (int i = 0; i < flags.length; i++) {
			tap(main, flags[i]);
			assertEquals(langs[i], PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.LANG, null));
			assertEquals(rentACar[i], ((Button) main.findViewById(R.id.rent_a_car)).getText().toString());
			for (int j = 0; j < flags.length; j++) {
				int shown = shadowOf(((ImageButton) main.findViewById(flags[j])).getDrawable()).getCreatedFromResId();
				// Only the tapped flag shows its plain drawable, and the others show the entry
				// name with "_t70" added. For example, after tapping fr the other flags show
				// th_t70, es_t70 and en_t70.
				assertEquals(main.getResources().getResourceEntryName(shown), i == j ? langs[j] : langs[j] + "_t70");
			}
		}
	}
}
