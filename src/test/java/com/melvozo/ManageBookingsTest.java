/*
 * Tests the My bookings list and the changes a user can make to a stored booking. Each case books
 * cars through the full app flow and opens the list, the details screen and the change screens. It
 * then checks both the local booking table and the copy the data server returns under the
 * booking's ref. Posting runs in the background, so waitFor polls for a visible result before the
 * table is read. stored reads the table newest first, so position 0 is the latest row.
 */
package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ManageBookingsTest extends AppTest {

	/** Books a car through the app and sends it to the stand-in; returns the local row. */
	private static Booking book(int row, int pickUpDays) throws Exception {
		// Pattaya Beach is a named branch, so the drop-off spinner later selects it instead of
		// Other.
		return book(row, pickUpDays, "Pattaya Beach");
	}

	private static Booking book(int row, int pickUpDays, String dropOff) throws Exception {
		// The pick-up is from Bangkok Silom, pickUpDays days ahead at 10:00, and the drop-off is
		// three days later at the same hour, so each booking runs three days; row selects the car.
		ConfirmBooking confirm = bookUpToConfirmation("Bangkok Silom", dropOff, at(pickUpDays, 10, 0), at(pickUpDays + 3, 10, 0), row);
		SendBooking send = tap(confirm, R.id.confirm_booking, SendBooking.class);
		// The send runs in the background, so this waits up to 10000 ms for the sent-info view
		// before the stored row is read.
		waitFor(() -> send.findViewById(R.id.sendedInfo).getVisibility() == View.VISIBLE, 10000);
		return stored(send, 0);
	}

	/** The stored booking at a position of the list, newest first. */
	private static Booking stored(Activity on, int position) {
		// Each call opens and closes its own BookingDAO, so it sees the table as the preceding
		// step left it.
		BookingDAO table = new BookingDAO(on);
		table.openRead();
		Booking booking = table.createBookingList().get(position);
		table.close();
		return booking;
	}

	private static String held(Booking booking) {
		// The tests search this JSON text for pairs such as "type":"0" to see what the server last
		// received for the ref.
		return get(SynchronizeData.webRoot + "getBooking/" + booking.ref);
	}

	private static View row(Bookings bookings, int position) {
		return row((ListView) bookings.findViewById(R.id.listViewBookings), position);
	}

	private static BookingDetails details(int position) {
		// Starts the app again before opening My bookings, so the list is rebuilt from the table
		// on each call.
		Bookings bookings = tap(startApp(), R.id.my_bookings, Bookings.class);
		row(bookings, position).findViewById(R.id.modify_booking).performClick();
		return next(bookings, BookingDetails.class);
	}

	private static <T extends Activity> T sentThen(Activity from, Class<T> opens) throws Exception {
		// The next screen opens only after the server replies, so this polls up to 10000 ms for a
		// started activity before taking it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		return next(from, opens);
	}

	@Test
	public void myBookingsListsStoredBookingsNewestFirst() throws Exception {
		Booking first = book(0, 10);
		Booking second = book(2, 12);
		Bookings bookings = tap(startApp(), R.id.my_bookings, Bookings.class);
		ListView list = bookings.findViewById(R.id.listViewBookings);
		// The adapter also counts header views, so they are subtracted to leave only the booking
		// rows.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

		View newest = row(bookings, 0);
		assertEquals(String.valueOf(second.ref), text(newest, R.id.booking_id));
		assertEquals("Fortuner", text(newest, R.id.booking_car));
		assertEquals("฿7500.0", text(newest, R.id.booking_rate));
		assertEquals("Pattaya Beach", text(newest, R.id.booking_drop_off_location));
		// "Sent" followed by the modification time is the state label of a booking that has not
		// been changed since it was sent.
		assertEquals("Sent " + DateAndLocation.TStoDatetimeString(second.modif_date), text(newest, R.id.booking_state));
		assertTrue(((ImageView) newest.findViewById(R.id.booking_car_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(String.valueOf(first.ref), text(row(bookings, 1), R.id.booking_id));
	}

	@Test
	public void aRecycledRowShowsOnlyWhatItsNewBookingHas() {
		MainActivity main = startApp();
		prefs(main).edit().putInt(Login.PROSPECT_ID, 1).commit();
		BookingDAO table = new BookingDAO(main);
		table.open();
		// The fourth argument is 0 here and 1 below, and the last argument is 1 here and 0 below.
		// Position 1 holds booking 1001, whose values make its extra info visible.
		table.add(new Booking(1L, 4, 1001, 0, 1L, 1, "Jazz", 1000, 3000, 3, 10L, "Bangkok Silom", 20L, "Kata Beach Resort", 0, 1));
		table.add(new Booking(2L, 4, 1002, 1, 2L, 0, "Vios", 1200, 3600, 3, 10L, "Bangkok Silom", 20L, "Pattaya Beach", 0, 0));
		table.close();
		Bookings bookings = tap(startApp(), R.id.my_bookings, Bookings.class);
		ListView list = bookings.findViewById(R.id.listViewBookings);
		View row = row(bookings, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.extra_info).getVisibility());

		// The existing row view is passed as convertView, as a recycling ListView does. The
		// position is the header count, which is the first booking row, 1002. The adapter must
		// therefore undo what it set for 1001.
		list.getAdapter().getView(list.getHeaderViewsCount(), row, list);
		assertEquals("1002", text(row, R.id.booking_id));
		// The state background is reset to transparent instead of keeping the earlier booking's
		// colour.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.booking_state).getBackground()).getColor());
		assertEquals(View.GONE, row.findViewById(R.id.extra_info).getVisibility());
	}

	@Test
	public void modifyOpensTheDetailsOfThatBooking() throws Exception {
		Booking booking = book(1, 10);
		// Position 0 is the booking just made.
		BookingDetails details = details(0);
		assertEquals("Booking ref. " + booking.ref, text(details, R.id.booking_title));
				assertEquals("Vios", text(details, R.id.model_label));
		assertEquals("฿1200.0", text(details, R.id.daily_rate));
		// Days are shown as a float, so three days reads 3.0, and 1200 × 3 gives the 3600.0 total.
		assertEquals("3.0", text(details, R.id.days));
		assertEquals("฿3600.0", text(details, R.id.total));
		assertEquals(DateAndLocation.TStoDatetimeString(booking.pick_up_date), text(details, R.id.pickUpDate));
		assertEquals(View.GONE, details.findViewById(R.id.extra_fees_time).getVisibility());
	}

	@Test
	public void cancelThenAnnulReachTheStandInAndTheList() throws Exception {
		Booking booking = book(0, 10);
		BookingDetails details = details(0);
		tap(details, R.id.cancelBooking);
		assertEquals("Do you really want to cancel this booking?", shadowOf(shownAlert()).getMessage().toString());
		// The positive button confirms the cancellation, which is then posted.
		answer(DialogInterface.BUTTON_POSITIVE);
		Bookings bookings = sentThen(details, Bookings.class);
		// Type 0 in the server's copy and state 0 in the local row both mark the cancellation;
		// annulling later gives 3 in both.
		assertTrue(held(booking).contains("\"type\":\"0\""));
		assertEquals(0, stored(bookings, 0).state);
		View row = row(bookings, 0);
		assertTrue(text(row, R.id.booking_state).startsWith("Cancelled "));
		// A cancelled row's state label is drawn on the red colour resource.
		assertEquals(bookings.getColor(R.color.red), ((ColorDrawable) row.findViewById(R.id.booking_state).getBackground()).getColor());

		BookingDetails cancelled = details(0);
		// After a cancellation the same button offers to annul it.
		assertEquals("Annul the cancellation", text(cancelled, R.id.cancelBooking));
		tap(cancelled, R.id.cancelBooking);
		answer(DialogInterface.BUTTON_POSITIVE);
		Bookings annulled = sentThen(cancelled, Bookings.class);
		assertTrue(held(booking).contains("\"type\":\"3\""));
		assertEquals(3, stored(annulled, 0).state);
		// After the annulment the label reads Modified, not Sent.
		assertTrue(text(row(annulled, 0), R.id.booking_state).startsWith("Modified "));
	}

	@Test
	public void noChangeInsideTheMarginHours() throws Exception {
		book(0, 10);
		// A margin of 480 hours is 20 days. The booking is 10 days ahead, so its pick-up falls
		// inside the margin, and the message states the margin in days.
		prefs(RuntimeEnvironment.getApplication()).edit().putInt("marginHours", 20 * 24).commit();
		BookingDetails details = details(0);
		// Each of the three change buttons must give the same refusal and start no activity.
		for (int button : new int[] {R.id.cancelBooking, R.id.changeDateAndLocation, R.id.changeCarModel}) {
			tap(details, button);
			assertEquals("Changes are not allowed less than 20 days before the pick-up. Please contact us.",
				shadowOf(shownAlert()).getMessage().toString());
			// Dismissed so the next button's alert is the one inspected.
			shownAlert().dismiss();
			assertNull(shadowOf(details).getNextStartedActivity());
		}
	}

	@Test
	public void changedDatesAndPlacesAreSentThenStored() throws Exception {
		Booking booking = book(1, 10);
		BookingDetails details = details(0);
		DateAndLocation dates = tap(details, R.id.changeDateAndLocation, DateAndLocation.class);
		// Opened from the details, the date screen relabels its button Modify and is prefilled
		// with the booking's date and drop-off.
		assertEquals("Modify", text(dates, R.id.select_car));
		assertEquals(DateAndLocation.TStoDateString(booking.pick_up_date), text(dates, R.id.pick_up_date));
		assertEquals("Pattaya Beach", ((Spinner) dates.findViewById(R.id.drop_off_location)).getSelectedItem());

		// The first place is the new pick-up and the second the new drop-off. The dates run eight
		// days, from day 11 to day 19.
		choose(dates, "Pattaya Beach", "Bangkok Silom", at(11, 10, 0), at(19, 10, 0));
		// Eight days at the daily rate of 1000 give 8000.0, a lower daily rate than the 1200 of
		// the three-day booking.
		assertTrue(shadowOf(shownAlert()).getMessage().toString().startsWith("Total price ฿8000.0\n"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Bookings bookings = sentThen(dates, Bookings.class);
		Booking changed = stored(bookings, 0);
		assertEquals(8f, changed.days, 0);
		assertEquals(1000f, changed.daily_rate, 0);
		assertEquals("Pattaya Beach", changed.pick_up_location);
		// State 1 marks a date and location change; a car change stores 2.
		assertEquals(1, changed.state);
		assertTrue(held(booking).contains("\"pickUpLocation\":\"Pattaya Beach\""));
		assertTrue(held(booking).contains("\"pickUpDateJSON\":\"" + DateAndLocation.TStoJsonFormat(changed.pick_up_date) + "\""));
	}

	@Test
	public void newDatesKeepTheCustomDropOffPlace() throws Exception {
		Booking booking = book(1, 10, "Kata Beach Resort");
		DateAndLocation dates = tap(details(0), R.id.changeDateAndLocation, DateAndLocation.class);
		// A drop-off that matches no branch selects Other and shows the custom field filled with
		// the stored name.
		assertEquals("Other", ((Spinner) dates.findViewById(R.id.drop_off_location)).getSelectedItem());
		EditText custom = dates.findViewById(R.id.custom_drop_off);
		assertEquals(View.VISIBLE, custom.getVisibility());
		assertEquals("Kata Beach Resort", custom.getText().toString());

		pick(dates, R.id.pick_up_date, R.id.pick_up_time, at(12, 10, 0));
		pick(dates, R.id.drop_off_date, R.id.drop_off_time, at(16, 10, 0));
		// Two alerts follow this tap. The first is confirmed unread, and the second shows four
		// days (day 12 to 16) at 1200, or 4800.0.
		tap(dates, R.id.select_car);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(shownAlert()).getMessage().toString().startsWith("Total price ฿4800.0\n"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Booking changed = stored(sentThen(dates, Bookings.class), 0);
		assertEquals(4f, changed.days, 0);
		assertEquals("Kata Beach Resort", changed.drop_off_location);
		assertTrue(held(booking).contains("\"dropOffLocation\":\"Kata Beach Resort\""));
		assertTrue(held(booking).contains("\"pickUpDateJSON\":\"" + DateAndLocation.TStoJsonFormat(changed.pick_up_date) + "\""));
	}

	@Test
	public void anotherCarIsSentThenStored() throws Exception {
		Booking booking = book(1, 10);
		BookingDetails details = details(0);
		FleetGuide guide = tap(details, R.id.changeCarModel, FleetGuide.class);
		// The guide takes the booking's three days as its rental length for pricing.
		assertEquals(3f, FleetGuide.daysRental, 0);
		selectCar(guide, 2);
		// An alert starting with "Booked" may come first; it is confirmed so that the total alert
		// can be read.
		if (shadowOf(shownAlert()).getMessage().toString().startsWith("Booked")) answer(DialogInterface.BUTTON_POSITIVE);
		// The Fortuner for the same three days totals 7500.0, which is 2500 a day.
		assertTrue(shadowOf(shownAlert()).getMessage().toString().startsWith("Total price ฿7500.0\n"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Bookings bookings = sentThen(guide, Bookings.class);
		Booking changed = stored(bookings, 0);
		assertEquals("Fortuner", changed.car);
		assertEquals(2, changed.carId);
		assertEquals(7500f, changed.rate, 0);
		assertEquals(2, changed.state);
		assertTrue(held(booking).contains("\"carName\":\"Fortuner\""));
	}

	@Test
	public void aChangeTheStandInRefusesLeavesTheRowAsItWas() throws Exception {
		Booking booking = book(1, 10);
		DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
		// Rewrites booking_id on every stored row, so the ref posted with each change matches no
		// booking the server holds and the server replies registered 0.
		db.getWritableDatabase().execSQL("UPDATE booking SET booking_id = 99999");
		db.close();

		BookingDetails details = details(0);
		tap(details, R.id.cancelBooking);
		answer(DialogInterface.BUTTON_POSITIVE);
		// After the refused cancellation the dialog closes and no screen opens.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertNull(shadowOf(details).getNextStartedActivity());

		FleetGuide guide = tap(details(0), R.id.changeCarModel, FleetGuide.class);
		selectCar(guide, 2);
		if (shadowOf(shownAlert()).getMessage().toString().startsWith("Booked")) answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The refused car change ends on the error alert.
		waitFor(() -> shownAlert() != null && "An error occurred, please try again later".equals(shadowOf(shownAlert()).getMessage().toString()), 10000);

		Booking row = stored(guide, 0);
		// The row keeps state 1, the Vios car and its rate, and the server's copy still shows type
		// 1, so neither change took effect.
		assertEquals(1, row.state);
		assertEquals("Vios", row.car);
		assertEquals(booking.rate, row.rate, 0);
		assertTrue(held(booking).contains("\"type\":\"1\""));
	}

	@Test
	public void bookingTableUpdatesChangeTheirOwnColumns() {
		MainActivity main = startApp();
		BookingDAO table = new BookingDAO(main);
		table.open();
		table.add(new Booking(1L, 4, 1001, 1, 1L, 0, "Vios", 1200, 3600, 3, 10L, "Bangkok Silom", 20L, "Pattaya Beach", 0, 0));
		Booking booking = table.getOneBooking(1);
		booking.setDays(8);
		booking.setPickUpLocation("Pattaya Beach");
		booking.setExtraFeesTime(321);
		booking.setCarName("Fortuner");
		// The car name set above is not written, and the state stays at 1.
		table.updateDateAndLocation(booking);
		Booking moved = table.getOneBooking(1);
		assertEquals(8f, moved.days, 0);
		assertEquals("Pattaya Beach", moved.pick_up_location);
		assertEquals(321, moved.extraFeesTime);
		assertEquals("Vios", moved.car);
		assertEquals(1, moved.state);

		booking.setCarId(2);
		booking.setState(0);
		// The state is stored as 2 even though the object's state was set to 0.
		table.updateCarModel(booking);
		Booking recarred = table.getOneBooking(1);
		assertEquals("Fortuner", recarred.car);
		assertEquals(2, recarred.carId);
		assertEquals(2, recarred.state);

		booking.setState(0);
		// Only the state changes to 0; the car and ref stay as stored.
		table.cancelBooking(booking);
		Booking cancelled = table.getOneBooking(1);
		assertEquals(0, cancelled.state);
		assertEquals("Fortuner", cancelled.car);
		assertEquals(1001, cancelled.ref);

		table.add(new Booking(2L, 4, 1002, 1, 2L, 0, "Vios", 1200, 3600, 3, 10L, "Bangkok Silom", 20L, "Pattaya Beach", 0, 0));
		// Deleting _id 1 shows that getOneBooking looks rows up by _id: row 2 is still found, and
		// the missing id gives null.
		table.mDb.delete("booking", "_id = 1", null);
		assertEquals(1002, table.getOneBooking(2).ref);
		assertNull(table.getOneBooking(1));
		table.close();
	}
}
