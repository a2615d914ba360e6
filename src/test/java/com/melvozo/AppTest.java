package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the stand-in data server of stubs/, started once for the
 * test JVM on a copy of stubs/data, unless -Dmelvozo.webRoot already names a running one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String WEB_ROOT = "melvozo.webRoot";
	static final String STUB_DATA = "melvozo.stubData";

	@Before
	public void startStandIn() throws Exception {
		if (System.getProperty(WEB_ROOT) == null) {
			Path data = Files.createTempDirectory("stub-data");
			try (var files = Files.list(Path.of("stubs/data"))) {
				for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
			}
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/DataServer.java", String.valueOf(port), data.toString()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String root = "http://127.0.0.1:" + port + "/";
			waitFor(() -> get(root + "getVersion") != null, 30000);
			System.setProperty(STUB_DATA, data.toString());
			System.setProperty(WEB_ROOT, root);
		}
		// AsyncTasks run at once on the calling thread; their UI steps wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the app as Android does, at its launcher activity, and lets the start-up sync end. */
	static MainActivity startApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** A day some days ahead of now, at a given time. */
	static Calendar at(int daysAhead, int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(DateAndLocation.now());
		day.add(Calendar.DAY_OF_MONTH, daysAhead);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		return day;
	}

	static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i, false);
		}
		idle();
	}

	/**
	 * Chooses places, dates and times on DateAndLocation with its spinners and pickers, then taps its
	 * button. A place that no branch has is typed into the custom field of "Other".
	 */
	static void choose(DateAndLocation on, String from, String to, Calendar pickUp, Calendar dropOff) {
		place(on, R.id.pick_up_location, R.id.custom_pick_up, from);
		place(on, R.id.drop_off_location, R.id.custom_drop_off, to);
		pick(on, R.id.pick_up_date, R.id.pick_up_time, pickUp);
		pick(on, R.id.drop_off_date, R.id.drop_off_time, dropOff);
		tap(on, R.id.select_car);
	}

	private static void place(DateAndLocation on, int spinner, int custom, String place) {
		Spinner places = on.findViewById(spinner);
		select(places, place);
		if (!place.equals(places.getSelectedItem())) {
			select(places, "Other");
			((EditText) on.findViewById(custom)).setText(place);
		}
	}

	static void pick(DateAndLocation on, int dateButton, int timeButton, Calendar when) {
		tap(on, dateButton);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(on, timeButton);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The alert dialog on screen, or null. */
	static AlertDialog shownAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static void answer(int button) {
		shownAlert().getButton(button).performClick();
		idle();
	}

	static void fillContact(Login login, String name, String address, String postcode, String city, String tel, String email) {
		((EditText) login.findViewById(R.id.name)).setText(name);
		((EditText) login.findViewById(R.id.address)).setText(address);
		((EditText) login.findViewById(R.id.postcode)).setText(postcode);
		((EditText) login.findViewById(R.id.city)).setText(city);
		((EditText) login.findViewById(R.id.tel)).setText(tel);
		((EditText) login.findViewById(R.id.email)).setText(email);
		tap(login, R.id.register);
	}

	/**
	 * Books from MainActivity up to the confirmation, as a user goes: places and times on
	 * DateAndLocation (night surcharge accepted), the car at `row` of the fleet guide (policy
	 * accepted), and the contact form for a new client.
	 */
	static ConfirmBooking bookUpToConfirmation(String from, String to, Calendar pickUp, Calendar dropOff, int row) {
		DateAndLocation dates = tap(startApp(), R.id.rent_a_car, DateAndLocation.class);
		choose(dates, from, to, pickUp, dropOff);
		if (shownAlert() != null) answer(DialogInterface.BUTTON_POSITIVE);
		FleetGuide guide = next(dates, FleetGuide.class);
		selectCar(guide, row);
		if (shownAlert() != null) answer(DialogInterface.BUTTON_POSITIVE);
		if (Login.class.getName().equals(shadowOf(guide).peekNextStartedActivity().getComponent().getClassName())) {
			Login login = next(guide, Login.class);
			fillContact(login, "Somchai Jaidee", "", "10110", "Bangkok", "+66812345678", "somchai@mail.example");
			return next(login, ConfirmBooking.class);
		}
		return next(guide, ConfirmBooking.class);
	}

	/** Taps Select on the car at a position of the fleet guide's list. */
	static void selectCar(FleetGuide guide, int position) {
		row(guide.findViewById(R.id.listView1), position).findViewById(R.id.select).performClick();
		idle();
	}

	/** The row that a list shows at a position below its header. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	static String text(View on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	static String text(Activity on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Opens the activity that `from` has just started, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static <T extends Activity> T tap(Activity on, int id, Class<T> opens) {
		tap(on, id);
		return next(on, opens);
	}

	static void tap(Activity on, int id) {
		View view = on.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		idle();
	}

	/** Runs what the UI thread has due, layout passes included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits for a worker thread's result, running what it posts to the UI thread meanwhile. */
	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
			if (Looper.myLooper() == Looper.getMainLooper()) idle();
		}
	}

	/** Replaces a data file of the stand-in, which reads it again on each request; returns the old text. */
	static String replaceStubData(String file, String text) throws IOException {
		Path path = Path.of(System.getProperty(STUB_DATA), file);
		String old = Files.readString(path);
		Files.writeString(path, text);
		return old;
	}

	/** A plain GET on the stand-in, or null when it does not answer 200. */
	static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (c.getResponseCode() != 200) return null;
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}
}
