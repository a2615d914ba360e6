/*
 * Drives the booking path through the UI under Robolectric against the data server AppTest starts:
 * DateAndLocation for places and times, FleetGuide for the car and its policy, Login for contact
 * details, then ConfirmBooking and SendBooking. Each test starts from startApp and moves between
 * activities with the tap, choose and next helpers, which assert the class of each started
 * activity before building it. Some tests also call the date and price rules directly with
 * hand-built times. The preferences and the BookingDAO table are read afterwards to check what the
 * screens stored.
 */
package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class BookingFlowTest extends AppTest {
	/**
	 * One hour in milliseconds, used to build offsets from getTimeInMillis values.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void rentACarOffersTheBranchesAndOpensTheFleetGuideWithTheDays() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		// Both spinners offer the same four entries, three branches followed by "Other".
		for (int spinner : new int[] {R.id.pick_up_location, R.id.drop_off_location}) {
			Spinner places = dates.findViewById(spinner);
			assertEquals(4, places.getCount());
			assertEquals("Bangkok Silom", places.getItemAtPosition(0));
			assertEquals("Other", places.getItemAtPosition(3));
		}
		// The default pick-up date shown is pickUpDate formatted by TStoDateString, and the
		// default drop-off comes exactly one day later.
		assertEquals(DateAndLocation.TStoDateString(dates.pickUpDate), text(dates, R.id.pick_up_date));
		assertEquals(24 * HOUR, dates.dropOffDate - dates.pickUpDate);

		Calendar pickUp = at(10, 10, 0);
		choose(dates, "Bangkok Silom", "Pattaya Beach", pickUp, at(13, 10, 0));
		assertEquals("10:00", text(dates, R.id.pick_up_time));
		Intent fleet = shadowOf(dates).getNextStartedActivity();
		assertEquals(FleetGuide.class.getName(), fleet.getComponent().getClassName());
		// Day 10 to day 13 at the same hour gives 3 rental days in the intent extra.
		assertEquals(3f, fleet.getFloatExtra(DateAndLocation.DAYS_RENTAL, 0), 0);
		SharedPreferences chosen = prefs(dates);
		assertEquals("Bangkok Silom", chosen.getString(DateAndLocation.UPLOCATION, null));
		assertEquals("Pattaya Beach", chosen.getString(DateAndLocation.DROPLOCATION, null));
		// Compared in whole minutes, because at() keeps the seconds of now() while the pickers set
		// only the hour and minute.
		assertEquals(pickUp.getTimeInMillis() / 60000, chosen.getLong(DateAndLocation.UPDATE, 0) / 60000);
		// Both places are branches, so no location fee is stored (0); a custom place stores 1.
		assertEquals(0, chosen.getInt("extra_fees_location", -1));
	}

	@Test
	public void theSuggestedDatesPassTheChecksAfterTheClosingHour() {
		// Shifts the default zone so that local time at now() reads 20:00. minuteOfDay is the UTC
		// minute, since epoch milliseconds carry no zone. At 13:15 UTC it is 795, so the offset is
		// 1200 − 795 = 405 minutes and local time becomes 20:00.
		TimeZone zone = TimeZone.getDefault();
		long minuteOfDay = DateAndLocation.now() / 60000 % 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) (20 * 60 - minuteOfDay) * 60000, "20:00 now"));
		try {
			DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
			// After the closing hour the suggested pick-up is 18:00. next() fails if a dialog or
			// toast stopped the start, so reaching FleetGuide shows that the suggested dates pass
			// every check.
			assertEquals("18:00", text(dates, R.id.pick_up_time));
			tap(dates, R.id.select_car);
			next(dates, FleetGuide.class);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aCustomPlaceIsCheckedThenAcceptedThroughTheConditionsDialog() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		EditText custom = dates.findViewById(R.id.custom_pick_up);
		// The custom field stays hidden until "Other" is selected.
		assertEquals(View.GONE, custom.getVisibility());
		select((Spinner) dates.findViewById(R.id.pick_up_location), "Other");
		assertEquals(View.VISIBLE, custom.getVisibility());

		// "Soi 5" has 5 characters, under the 10 the toast asks for. choose() is given "Other",
		// which the spinner has, so place() leaves this text as it is.
		custom.setText("Soi 5");
		choose(dates, "Other", "Bangkok Silom", at(10, 10, 0), at(12, 10, 0));
		assertEquals("Pick-up place: at least 10 letters, digits or spaces", ShadowToast.getTextOfLatestToast());
		// A rejected place turns the field background red, and no conditions dialog appears.
		assertEquals(R.drawable.info_button_red, shadowOf(custom.getBackground()).getCreatedFromResId());
		assertNull(shownAlert());

		// A 17-character place passes and the background returns to the normal drawable. Nothing
		// starts until the conditions dialog is accepted.
		custom.setText("12 Sukhumvit Road");
		tap(dates, R.id.select_car);
		assertEquals(R.drawable.info_button, shadowOf(custom.getBackground()).getCreatedFromResId());
		assertNull(shadowOf(dates).getNextStartedActivity());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(FleetGuide.class.getName(), shadowOf(dates).getNextStartedActivity().getComponent().getClassName());
		assertEquals("12 Sukhumvit Road", prefs(dates).getString(DateAndLocation.UPLOCATION, null));
		// A custom place sets the location fee flag to 1.
		assertEquals(1, prefs(dates).getInt("extra_fees_location", 0));
	}

	@Test
	public void aLateHourAsksToAcceptTheNightSurcharge() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		// Both times are after 18:00: pick-up at 19:30 and drop-off at 22:00. Accepting the dialog
		// stores the 856 it quotes.
		choose(dates, "Bangkok Silom", "Pattaya Beach", at(10, 19, 30), at(13, 22, 0));
		assertEquals("A pick-up or drop-off after 18:00 costs an extra 856 baht.",
			shadowOf(shownAlert()).getMessage().toString());
		assertNull(shadowOf(dates).getNextStartedActivity());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(FleetGuide.class.getName(), shadowOf(dates).getNextStartedActivity().getComponent().getClassName());
		assertEquals(856, prefs(dates).getInt("extra_fees_time", 0));
	}

	@Test
	public void datesThatFailTheChecksToastTheirMessage() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		String rules = "The pick-up must be at least 3 days (72 hours) from now, at 08:00 or later, and the drop-off at least 24 hours after it.";
		// Four failing pairs: a pick-up yesterday; a pick-up only 1 day ahead; a drop-off 10 hours
		// after the pick-up; and a pick-up at 07:00.
		Calendar[][] wrong = {
			{at(-1, 10, 0), at(2, 10, 0)},
			{at(1, 10, 0), at(4, 10, 0)},
			{at(10, 10, 0), at(10, 20, 0)},
			{at(10, 7, 0), at(12, 10, 0)},
		};
		String[] messages = {"These dates are in the past", rules, rules, rules};
		for (int i = 0; i < wrong.length; i++) {
			// Resets the toasts so that each pair reads only its own message.
			ShadowToast.reset();
			choose(dates, "Bangkok Silom", "Bangkok Silom", wrong[i][0], wrong[i][1]);
			// A pair with a time after 18:00, such as the third, raises the surcharge dialog
			// first, and accepting it lets the date checks run.
			if (shownAlert() != null) answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(dates).getNextStartedActivity());
		}
	}

	@Test
	public void dateRulesRateDaysNightFeesAndChecks() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		// Here 49 h 59 min counts as 2 days, 50 h as 2.5 and 51 h as 3.
		long t = at(10, 10, 0).getTimeInMillis();
		assertEquals(2f, dates.rateDays(t, t + 49 * HOUR + 59 * 60000), 0);
		assertEquals(2.5f, dates.rateDays(t, t + 50 * HOUR), 0);
		assertEquals(3f, dates.rateDays(t, t + 51 * HOUR), 0);

		// computeExtraFees is called after choose so that the activity holds the chosen places.
		// With the first argument at 23:00, a second argument at 18:00 gives 0, 18:01 to 21:00
		// gives 321, and 21:01 gives 535.
		choose(dates, "Suvarnabhumi Airport", "Bangkok Silom", at(10, 10, 0), at(12, 10, 0));
		long day = at(12, 0, 0).getTimeInMillis();
		long late = day + 23 * HOUR;
		assertEquals(0, dates.computeExtraFees(late, day + 18 * HOUR));
		assertEquals(321, dates.computeExtraFees(late, day + 18 * HOUR + 60000));
		assertEquals(321, dates.computeExtraFees(late, day + 21 * HOUR));
		assertEquals(535, dates.computeExtraFees(late, day + 21 * HOUR + 60000));
		choose(dates, "Bangkok Silom", "Suvarnabhumi Airport", at(10, 10, 0), at(12, 10, 0));
		assertEquals(321, dates.computeExtraFees(day + 21 * HOUR, late));

		// The second argument works as a minimum lead in hours: now+2 h passes with 1, now+30 min
		// fails with 1, and a minute ago fails even with 0.
		long now = DateAndLocation.now();
		assertTrue(DateAndLocation.validFutur(now + 2 * HOUR, 1));
		assertFalse(DateAndLocation.validFutur(now + HOUR / 2, 1));
		assertFalse(DateAndLocation.validFutur(now - 60000, 0));
		// Exactly 24 hours passes a 24-hour minimum, and one minute less fails. A drop-off before
		// the pick-up fails even with 0.
		assertTrue(DateAndLocation.validTimeDifference(t, t + 24 * HOUR, 24));
		assertFalse(DateAndLocation.validTimeDifference(t, t + 24 * HOUR - 60000, 24));
		assertFalse(DateAndLocation.validTimeDifference(t, t - 60000, 0));
		// Opening hours start at 08:00, and a drop-off before the pick-up is rejected.
		assertTrue(dates.inServiceSchedules(day + 8 * HOUR, day + 23 * HOUR));
		assertFalse(dates.inServiceSchedules(day + 7 * HOUR + 59 * 60000, day + 10 * HOUR));
		assertFalse(dates.inServiceSchedules(day + 10 * HOUR, day + 7 * HOUR));

		// Ten days falls in the car's second price, 800. rate is days × daily rate plus the time
		// fee: 10 × 800 + 200 = 8200.
		Booking booking = new Booking();
		booking.setDays(10);
		booking.setExtraFeesTime(200);
		booking.initRate(new Car(0, 1, "Vios", "Toyota", "Sedan", "1.5 L", "Auto", 5, "2", 4, "CD", 1200, 800, 700, 600, "v.png", 0, 1, 1));
		assertEquals(800, booking.daily_rate, 0);
		assertEquals(8200, booking.rate, 0);
	}

	@Test
	public void selectShowsThePolicyThenLeadsOnByRegistrationAndDate() {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		choose(dates, "Bangkok Silom", "Pattaya Beach", at(10, 10, 0), at(13, 10, 0));
		FleetGuide guide = next(dates, FleetGuide.class);

		// The pick-up is 10 days away, so Select shows the 14-day policy. Accepting it stores the
		// car id of row 0, which is 1, and goes to Login because no contact details are saved yet.
		selectCar(guide, 0);
		assertEquals("Booked less than 14 days before the pick-up, the car may be replaced by one of the same class.",
			shadowOf(shownAlert()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs(guide).getInt(FleetAdapter.CARID, 0));
		next(guide, Login.class);

		// commit writes synchronously, so the next Select finds the contact details and skips
		// Login.
		prefs(guide).edit().putString("name", "Somchai").putString("city", "Bangkok").putString("country", "Thailand")
			.putString("tel", "+66812345678").putString("email", "somchai@mail.example").commit();
		selectCar(guide, 1);
		// Declining still marks the policy as known and leads on to ConfirmBooking.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs(guide).getBoolean(FleetGuide.POLICY_KNOWN, false));
		next(guide, ConfirmBooking.class);

		// A pick-up only an hour away sends the user back to DateAndLocation with no dialog, and
		// its button then reads "Validate".
		prefs(guide).edit().putLong(DateAndLocation.UPDATE, DateAndLocation.now() + HOUR).commit();
		selectCar(guide, 0);
		assertNull(shownAlert());
		DateAndLocation again = next(guide, DateAndLocation.class);
		assertEquals("Validate", text(again, R.id.select_car));
	}

	@Test
	public void contactFormMarksEachWrongFieldWithItsMessage() {
		Login login = tap(tap(startApp(), R.id.fleet_guide, FleetGuide.class), R.id.myinfo, Login.class);
		// Each field is under its minimum: 1 letter, a 3-letter city, 4 digits, and an email that
		// fails validation. The address, postcode and city share one label; an empty address or
		// postcode is not reported, as the three calls below show.
		fillContact(login, "S", "", "", "Bkk", "1234", "a@b.c");
		assertEquals("Name: at least 2 letters", text(login, R.id.name_label));
		assertEquals("City: at least 4 letters", text(login, R.id.address_label));
		assertEquals("Phone: at least 8 digits", text(login, R.id.tel_label));
		assertEquals("Email: enter a valid address", text(login, R.id.email_label));
		// Labels of wrong fields turn opaque red.
		assertEquals(0xFFFF0000, ((TextView) login.findViewById(R.id.name_label)).getCurrentTextColor());
		assertEquals("Please correct the fields in red", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		fillContact(login, "Somchai", "", "101", "Bangkok", "+66812345678", "somchai@mail.example");
		assertEquals("Postcode: at least 5 digits", text(login, R.id.address_label));
		// A corrected field's label returns to its name with an asterisk.
		assertEquals("Name *", text(login, R.id.name_label));
		fillContact(login, "Somchai", "Silom", "", "Bangkok", "+66812345678", "somchai@mail.example");
		assertEquals("Address: at least 10 letters, digits or spaces", text(login, R.id.address_label));
		assertNull(shadowOf(login).getNextStartedActivity());
		fillContact(login, "Somchai", "12/3 Silom Road, Bang Rak", "10500", "Bangkok", "+66812345678", "somchai@mail.co.th");
		next(login, ConfirmBooking.class);
	}

	/**
	 * A booking made through Login stores the contact details and a prospect id of 1. Later
	 * launches then show the home screen's info and bookings buttons, which start invisible.
	 */
	@Test
	public void contactInfoIsSavedForTheBookingOrFromHomeAndCleared() {
		MainActivity main = startApp();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.my_info_button).getVisibility());
		Login login = tap(tap(main, R.id.fleet_guide, FleetGuide.class), R.id.myinfo, Login.class);
		fillContact(login, "Somchai Jaidee", "88 Silom Road", "10500", "Bangkok", "+66812345678", "somchai@mail.example");
		next(login, ConfirmBooking.class);
		assertEquals("Somchai Jaidee", prefs(login).getString(Login.NAME, null));
		assertEquals(1, prefs(login).getInt(Login.PROSPECT_ID, 0));

		MainActivity home = startApp();
		assertEquals(View.VISIBLE, home.findViewById(R.id.my_info_button).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.my_bookings).getVisibility());
		Login myInfo = tap(home, R.id.my_info_button, Login.class);
		assertEquals("88 Silom Road", text(myInfo, R.id.address));
		((EditText) myInfo.findViewById(R.id.tel)).setText("+66899999999");
		tap(myInfo, R.id.register);
		// Opened from home, Register returns to MainActivity and saves the changed phone number.
		next(myInfo, MainActivity.class);
		assertEquals("+66899999999", prefs(myInfo).getString(Login.TEL, null));

		// Clear empties the form, but the stored country still reads Thailand.
		tap(myInfo, R.id.clear);
		assertEquals("", text(myInfo, R.id.name));
		assertEquals("", text(myInfo, R.id.email));
		assertEquals("Thailand", prefs(myInfo).getString(Login.COUNTRY, null));
	}

	@Test
	public void clientPairsLeaveOutAnIdNotYetGiven() {
		MainActivity main = startApp();
		Client client = new Client();
		client.init(main);
		List<NameValuePair> pairs = client.toNameValuePair();
		assertEquals("masterId", pairs.get(0).getName());
		assertFalse(pairs.stream().anyMatch(p -> p.getName().equals("id")));
		client.setId(7, main);
		assertEquals("7", client.toNameValuePair().get(0).getValue());
	}

	@Test
	public void confirmationShowsTheBookingWithItsPriceAndLinks() {
		// Row 0 is Jazz at 1000 a day for 3 days, and the 19:30 pick-up adds 321, so the total is
		// 3 × 1000 + 321 = 3321.
		ConfirmBooking confirm = bookUpToConfirmation("Bangkok Silom", "Pattaya Beach", at(10, 19, 30), at(13, 10, 0), 0);
		assertEquals("Jazz", text(confirm, R.id.model));
		assertEquals("Bangkok Silom", text(confirm, R.id.pickUpLocation));
		assertEquals("Somchai Jaidee", text(confirm, R.id.name));
		assertEquals("+66812345678", text(confirm, R.id.tel));
		assertEquals("3.0", text(confirm, R.id.days));
		assertEquals("฿1000.0", text(confirm, R.id.dailyRate));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.extra_fees_time).getVisibility());
		assertEquals("฿321", text(confirm, R.id.extra_fees_time));
		assertEquals("฿3321.0", text(confirm, R.id.total));
		assertEquals(View.GONE, confirm.findViewById(R.id.extra_info).getVisibility());

		// Each tap asserts the activity it starts, while the confirmation stays the screen being
		// tapped.
		tap(confirm, R.id.model, FleetGuide.class);
		tap(confirm, R.id.modify_user_info, Login.class);
		DateAndLocation dates = tap(confirm, R.id.date_and_location_title, DateAndLocation.class);
		// Opened from the confirmation, DateAndLocation shows the booking's pick-up date and
		// drop-off place.
		assertEquals(text(confirm, R.id.pickUpDate).substring(0, 10), text(dates, R.id.pick_up_date));
		assertEquals("Pattaya Beach", ((Spinner) dates.findViewById(R.id.drop_off_location)).getSelectedItem());
		choose(dates, "Bangkok Silom", "Bangkok Silom", at(10, 10, 0), at(15, 10, 0));
		// After re-choosing, the flow returns to ConfirmBooking instead of FleetGuide. Five days
		// with daytime hours hides the night fee.
		ConfirmBooking changed = next(dates, ConfirmBooking.class);
		assertEquals("5.0", text(changed, R.id.days));
		assertEquals(View.GONE, changed.findViewById(R.id.extra_fees_time).getVisibility());
	}

	@Test
	public void sendingRegistersClientAndBookingAndStoresTheRef() throws Exception {
		ConfirmBooking confirm = bookUpToConfirmation("Bangkok Silom", "Pattaya Beach", at(10, 10, 0), at(13, 10, 0), 1);
		SendBooking send = tap(confirm, R.id.confirm_booking, SendBooking.class);
		// Polls until the sent panel shows, running UI-thread posts in between, and fails after 10
		// seconds.
		waitFor(() -> send.findViewById(R.id.sendedInfo).getVisibility() == View.VISIBLE, 10000);
		String ref = text(send, R.id.bookingRef);
		assertEquals("Vios", text(send, R.id.sendedCarName));
		assertEquals("Your booking request has been sent", text(send, R.id.sending_state));

		int clientId = prefs(send).getInt(SendBooking.CLIENT_ID, -1);
		assertTrue(clientId > 0);
		// The server holds the booking under the returned ref, with the client id that sending
		// saved in the preferences.
		String held = get(SynchronizeData.webRoot + "getBooking/" + ref);
		assertTrue(held.contains("\"clientId\":\"" + clientId + "\""));
		assertTrue(held.contains("\"carName\":\"Vios\""));
		// The local table holds the same ref in state 1, and its rate of 3600 is 3 days at 1200.
		BookingDAO table = new BookingDAO(send);
		table.openRead();
		Booking stored = table.createBookingList().get(0);
		table.close();
		assertEquals(Integer.parseInt(ref), stored.ref);
		assertEquals(1, stored.state);
		assertEquals(3600f, stored.rate, 0);

		tap(send, R.id.home, MainActivity.class);
		// Once Home has been taken, pausing SendBooking starts nothing further.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(send);
		assertNull(shadowOf(send).getNextStartedActivity());
	}

	@Test
	public void aClientTheStandInDoesNotHoldGetsTheErrorAlert() throws Exception {
		ConfirmBooking confirm = bookUpToConfirmation("Bangkok Silom", "Pattaya Beach", at(10, 10, 0), at(13, 10, 0), 1);
		// An id of 999 is written in place of the registered client before sending.
		prefs(confirm).edit().putInt(SendBooking.CLIENT_ID, 999).commit();
		SendBooking send = tap(confirm, R.id.confirm_booking, SendBooking.class);
		waitFor(() -> shownAlert() != null, 10000);
		// On failure the alert shows, the sent panel stays invisible and nothing is stored
		// locally.
		assertEquals("An error occurred, please try again later", shadowOf(shownAlert()).getMessage().toString());
		assertEquals(View.INVISIBLE, send.findViewById(R.id.sendedInfo).getVisibility());
		BookingDAO table = new BookingDAO(send);
		table.openRead();
		assertTrue(table.createBookingList().isEmpty());
		table.close();
	}
}
