package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import org.junit.Test;

public class SyncTest extends AppTest {

	@Test
	public void firstStartFillsTablesImagesAndSettings() {
		MainActivity main = startApp();

		CarDAO cars = new CarDAO(main);
		cars.openRead();
		List<Car> fleet = cars.createCarData();
		int rows = cars.nbRow();
		cars.close();
		assertEquals(4, rows);
		assertEquals(3, fleet.size());
		assertEquals("Jazz", fleet.get(0).name);
		Bitmap image = FleetGuide.getImage(fleet.get(0).image, main);
		assertNotNull(image);
		assertEquals(160, image.getWidth());

		BranchDAO branches = new BranchDAO(main);
		branches.openRead();
		assertEquals(4, branches.nbRow());
		assertEquals("Bangkok Silom", branches.createBranchData().get(0).name);
		branches.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean(SynchronizeData.DATA_INITIALISED, false));
		assertEquals(336, prefs.getInt(SynchronizeData.CAR_WARRANTY_HOURS, 0));
		assertEquals(3, prefs.getInt(SynchronizeData.PROMO_DOWNLOADED, 0));
		assertEquals(1, prefs.getInt(SynchronizeData.FLEET_VERSION, 0));
		assertEquals(View.GONE, main.findViewById(R.id.updating_box).getVisibility());
		assertEquals(4, ((ProgressBar) main.findViewById(R.id.progressUpdate)).getMax());
	}
}
