package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
