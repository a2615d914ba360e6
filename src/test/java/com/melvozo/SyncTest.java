/*
 * Checks a first data sync, a later sync after the server's fleet version rises, and how webTools
 * handles bodies it cannot use. replaceStubData returns a data file's previous content. The tests
 * restore that content in finally blocks so that later tests see the original data.
 */
package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class SyncTest extends AppTest {

	@Test
	public void firstStartFillsTablesImagesAndSettings() {
		MainActivity main = startApp();

		CarDAO cars = new CarDAO(main);
		cars.openRead();
		List<Car> fleet = cars.createCarData();
		// nbRow counts 4 rows while createCarData returns only 3 cars, so the list leaves one
		// stored row out.
		int rows = cars.nbRow();
		assertNull(cars.getOneCar(99));
		cars.close();
		assertEquals(4, rows);
		assertEquals(3, fleet.size());
		assertEquals("Jazz", fleet.get(0).name);
		Bitmap image = FleetGuide.getImage(fleet.get(0).image, main);
		assertNotNull(image);
		// The width matches the 160-pixel images the server generates.
		assertEquals(160, image.getWidth());

		BranchDAO branches = new BranchDAO(main);
		branches.openRead();
		assertEquals(4, branches.nbRow());
		assertEquals("Bangkok Silom", branches.createBranchData().get(0).name);
		// "Other" matches no branch and gives -1.
		assertEquals(-1, branches.searchBranchId("Other"));
		assertNull(branches.getOneBranch(99));
		branches.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean(SynchronizeData.DATA_INITIALISED, false));
		assertEquals(336, prefs.getInt(SynchronizeData.CAR_WARRANTY_HOURS, 0));
		assertEquals(3, prefs.getInt(SynchronizeData.PROMO_DOWNLOADED, 0));
		assertEquals(1, prefs.getInt(SynchronizeData.FLEET_VERSION, 0));
		assertEquals(View.GONE, main.findViewById(R.id.updating_box).getVisibility());
		assertEquals(4, ((ProgressBar) main.findViewById(R.id.progressUpdate)).getMax());
		// The static flag is cleared once the sync has finished.
		assertFalse(SynchronizeData.updatingData);
	}

	@Test
	public void laterStartUpdatesTheCarWhoseVersionRose() throws Exception {
		MainActivity main = startApp();
		Bitmap before = FleetGuide.getImage("car_1_v1.png", main);

		// Only fleetVersion rises to 2, while the settings and branch versions stay at 1, so the
		// next start fetches the fleet again.
		String versions = replaceStubData("versions.json", "{\"settingsVersion\":1,\"fleetVersion\":2,\"branchVersion\":1}");
		// Writing an empty body first returns the current fleet.json, which is both the base of
		// the edit and what the finally block restores.
		String fleet = replaceStubData("fleet.json", "");
		// Only car 1 changes: price1, the image name, version and imageVersion.
		replaceStubData("fleet.json", fleet.replace(
			"\"price1\":1000,\"price2\":850,\"price3\":750,\"price4\":650,\"image\":\"car_1_v1.png\",\"promo\":0,\"version\":1,\"imageVersion\":1",
			"\"price1\":1100,\"price2\":850,\"price3\":750,\"price4\":650,\"image\":\"car_1_v2.png\",\"promo\":0,\"version\":2,\"imageVersion\":2"));
		try {
			// A second start reads the raised versions and syncs.
			startApp();
		} finally {
			replaceStubData("versions.json", versions);
			replaceStubData("fleet.json", fleet);
		}

		CarDAO cars = new CarDAO(main);
		cars.openRead();
		Car jazz = cars.getOneCar(1);
		Car vios = cars.getOneCar(0);
		cars.close();
		assertEquals(1100, jazz.price1);
		assertEquals(2, jazz.version);
		assertEquals("car_1_v2.png", jazz.image);
		assertEquals(2, jazz.imageVersion);
		// The Vios keeps version 1 because its entry did not change.
		assertEquals(1, vios.version);
		// The old image file is deleted once the new one is stored.
		assertFalse(new File(main.getFilesDir(), "car_1_v1.png").exists());
		Bitmap after = FleetGuide.getImage("car_1_v2.png", main);
		// The server colours each image by car id and imageVersion, so the raised imageVersion
		// gives a different first pixel.
		assertTrue(after.getPixel(0, 0) != before.getPixel(0, 0));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt(SynchronizeData.FLEET_VERSION, 0));
	}

	@Test
	public void webToolsRefusesBodiesOfAnotherShapeOrMissingKeys() throws Exception {
		String root = System.getProperty(WEB_ROOT);
		webTools web = new webTools();
		// Versions becomes an array, the cars list is empty, settings is HTML and branches is
		// empty.
		String versions = replaceStubData("versions.json", "[1,2,3]");
		String fleet = replaceStubData("fleet.json", "{\"cars\":[]}");
		String settings = replaceStubData("settings.json", "<html>busy</html>");
		String branches = replaceStubData("branches.json", "");
		try {
			assertNull(web.getVersions(root + "getVersion"));
			assertNull(web.jsonToCarList(root + "getFleet"));
			// An unusable settings body gives 0 at index 1 instead of throwing.
			assertEquals(0, web.getGeneralSettings(root + "getSettings")[1]);

			// Removing imageVersion makes the whole fleet be refused instead of the cars being
			// read without it.
			replaceStubData("fleet.json", fleet.replace(",\"imageVersion\":1}", "}"));
			assertNull(web.jsonToCarList(root + "getFleet"));
			// A versions object without branchVersion makes getVersions throw JSONException
			// instead of returning null.
			replaceStubData("versions.json", "{\"settingsVersion\":1,\"fleetVersion\":1}");
			try {
				web.getVersions(root + "getVersion");
				throw new AssertionError("a missing version was read");
			} catch (JSONException expected) {
			}

			// Empty bodies give null, or 0 for the settings entry.
			for (String empty : new String[] {"versions.json", "fleet.json", "settings.json"}) replaceStubData(empty, "");
			assertNull(web.getVersions(root + "getVersion"));
			assertNull(web.jsonToCarList(root + "getFleet"));
			assertEquals(0, web.getGeneralSettings(root + "getSettings")[1]);
			assertNull(web.jsonToBranchList(root + "getBranches"));
		} finally {
			replaceStubData("versions.json", versions);
			replaceStubData("fleet.json", fleet);
			replaceStubData("settings.json", settings);
			replaceStubData("branches.json", branches);
		}
		// Once the files are restored, the four cars parse again, matching the four stored rows.
		assertEquals(4, web.jsonToCarList(root + "getFleet").size());
	}
}
