/*
 * Checks the screens reached from the home menu without booking: the fleet guide and its price
 * tiers, the branch list and its map link, the menu buttons, promotions and the conditions pages.
 * List rows are built through AppTest.row, which asks the adapter for the view just past the
 * header rows. Fades are read through alphaAfter. One test rewrites the server's promotions file
 * and puts the old text back in a finally block, so later tests see the original list.
 */
package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTest {

	/**
	 * Sizes the animation at 100 px, starts it at 0 and samples it at 10 000 ms. For a
	 * non-repeating animation shorter than that, this gives the alpha it ends on.
	 */
	private static float alphaAfter(Animation animation) {
		Transformation t = new Transformation();
		animation.initialize(100, 100, 100, 100);
		animation.setStartTime(0);
		animation.getTransformation(10000, t);
		return t.getAlpha();
	}

	@Test
	public void fleetGuideListsPublishedCarsCheapestFirstAndTogglesDetails() {
		FleetGuide guide = tap(startApp(), R.id.fleet_guide, FleetGuide.class);
		ListView list = guide.findViewById(R.id.listView1);
		// The header rows are subtracted, leaving the three cars.
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

		View jazz = row(list, 0);
		assertEquals("Jazz", text(jazz, R.id.name));
		assertEquals("Vios", text(row(list, 1), R.id.name));
		assertEquals("Fortuner", text(row(list, 2), R.id.name));
		// Opened from home with no rental length, a row shows the 30-day price with that label.
		assertEquals("฿650 (30 days)", text(jazz, R.id.priceRef));
		assertEquals("Hatchback", text(jazz, R.id.type_main));
		assertEquals(160, ((BitmapDrawable) ((ImageView) jazz.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

		// The details start faded out, and each click flips the fade between in (1) and out (0).
		View details = jazz.findViewById(R.id.car_details);
		assertEquals(0f, alphaAfter(details.getAnimation()), 0.01);
		details.performClick();
		assertEquals(1f, alphaAfter(details.getAnimation()), 0.01);
		details.performClick();
		assertEquals(0f, alphaAfter(details.getAnimation()), 0.01);
	}

	@Test
	public void priceTiersChangeAfter6And21And29Days() {
		FleetGuide guide = tap(startApp(), R.id.fleet_guide, FleetGuide.class);
		ListView list = guide.findViewById(R.id.listView1);
		Car vios = new Car(0, 1, "Vios", "Toyota", "Sedan", "1.5 L", "Auto", 5, "2", 4, "CD", 1200, 1000, 900, 800, "v.png", 0, 1, 1);
		// Tier edges: up to 6 days gives the first price, 7 to 21 the second, 22 to 29.5 the
		// third, and 30 the fourth. Booking.getRate, initRate and the list row must agree on each.
		float[] days = {6, 7, 21, 22, 29, 29.5f, 30};
		int[] rates = {1200, 1000, 1000, 900, 900, 900, 800};
		for (int i = 0; i < days.length; i++) {
			assertEquals(rates[i], Booking.getRate(days[i], vios));
			Booking booking = new Booking();
			booking.setDays(days[i]);
			booking.initRate(vios);
			assertEquals(rates[i], booking.daily_rate, 0);
			// Sets the static rental length directly; row() builds a fresh view, so the price text
			// reflects it.
			FleetGuide.daysRental = days[i];
			assertEquals("฿" + rates[i], text(row(list, 1), R.id.priceRef));
		}
	}

	@Test
	public void ourLocationsListsPublishedBranchesAndOpensTheMap() {
		Branches branches = tap(startApp(), R.id.our_locations, Branches.class);
		ListView list = branches.findViewById(R.id.listViewBranches);
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

		View silom = row(list, 0);
		assertEquals("Bangkok Silom", text(silom, R.id.branch_name));
		// Email and postcode rows are shown or hidden branch by branch: Silom shows a postcode and
		// no email, and Pattaya the reverse.
		assertEquals(View.GONE, silom.findViewById(R.id.branch_email_row).getVisibility());
		assertEquals("10500", text(silom, R.id.branch_postcode));
		View pattaya = row(list, 1);
		assertEquals("Pattaya Beach", text(pattaya, R.id.branch_name));
		assertEquals(View.GONE, pattaya.findViewById(R.id.branch_postcode).getVisibility());
		assertEquals(View.VISIBLE, pattaya.findViewById(R.id.branch_email_row).getVisibility());
		assertEquals("Suvarnabhumi Airport", text(row(list, 2), R.id.branch_name));

		// The map button starts a view intent on a geo URI carrying the branch's coordinates, its
		// name as the label, and zoom 16.
		pattaya.findViewById(R.id.map_button).performClick();
		Intent map = shadowOf(branches).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:12.9276,100.8771?q=12.9276,100.8771(Pattaya Beach)&z=16", map.getData().toString());
	}

	@Test
	public void menuButtonsOfTheBrowseScreensGoWhereTheySay() {
		Branches branches = tap(startApp(), R.id.our_locations, Branches.class);
		tap(branches, R.id.home, MainActivity.class);
		tap(branches, R.id.myinfo, Login.class);
		tap(branches, R.id.promotions, Promotions.class);

		// With no active network, Promotions toasts and starts nothing.
		ConnectivityManager network = (ConnectivityManager) branches.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		tap(branches, R.id.promotions);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(branches).getNextStartedActivity());
	}

	@Test
	public void promotionsShowsTheStandInImagesAndOpensTheirLinks() {
		Promotions promotions = tap(startApp(), R.id.promotions, Promotions.class);
		LinearLayout frame = promotions.findViewById(R.id.frame);
		// Three promotion images are loaded, the frame is shown, and the loading indicator is
		// hidden.
		assertEquals(3, frame.getChildCount());
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(View.INVISIBLE, promotions.findViewById(R.id.loading).getVisibility());
		assertTrue(((ImageView) frame.getChildAt(1)).getDrawable() instanceof BitmapDrawable);

		frame.getChildAt(1).performClick();
		Intent link = shadowOf(promotions).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.rental.example/promotions/airport-pick-up", link.getData().toString());
	}

	@Test
	public void aPromotionThatFailsToLoadEndsTheFrameWithItsLabel() throws Exception {
		// The second of three links carries a quote. Only two children result: the first image and
		// a label naming the failed promotion by its 0-based index. The third link is not shown.
		String links = replaceStubData("promotions.txt",
			"https://www.rental.example/promotions/long-rental\nhttps://www.rental.example/\"broken\nhttps://www.rental.example/promotions/weekend\n");
		try {
			Promotions promotions = tap(startApp(), R.id.promotions, Promotions.class);
			LinearLayout frame = promotions.findViewById(R.id.frame);
			assertEquals(View.VISIBLE, frame.getVisibility());
			assertEquals(View.INVISIBLE, promotions.findViewById(R.id.loading).getVisibility());
			assertEquals(2, frame.getChildCount());
			assertEquals("Could not load promotion 1", ((TextView) frame.getChildAt(1)).getText().toString());
			frame.getChildAt(0).performClick();
			assertEquals("https://www.rental.example/promotions/long-rental", shadowOf(promotions).getNextStartedActivity().getData().toString());
		} finally {
			replaceStubData("promotions.txt", links);
		}
	}

	@Test
	public void conditionsLoadTheThaiPageInThaiAndTheEnglishOneElse() throws Exception {
		MainActivity main = startApp();
		ConditionsHTML english = tap(main, R.id.conditions, ConditionsHTML.class);
		WebView page = english.findViewById(R.id.conditions);
		// The page is only made visible after loading, so the test waits for that. English is the
		// default language.
		waitFor(() -> page.getVisibility() == View.VISIBLE, 5000);
		assertEquals(SynchronizeData.conditionsEN, shadowOf(page).getLastLoadedUrl());
		assertTrue(get(SynchronizeData.conditionsEN).contains("Terms and conditions"));

		// After the Thai language button, the Thai page's URL is loaded instead, and its text
		// holds the Thai heading.
		tap(main, R.id.lang_th);
		ConditionsHTML thai = tap(main, R.id.conditions, ConditionsHTML.class);
		WebView thaiPage = thai.findViewById(R.id.conditions);
		waitFor(() -> thaiPage.getVisibility() == View.VISIBLE, 5000);
		assertEquals(SynchronizeData.conditionsTH, shadowOf(thaiPage).getLastLoadedUrl());
		assertTrue(get(SynchronizeData.conditionsTH).contains("ข้อกำหนดและเงื่อนไข"));
	}
}
