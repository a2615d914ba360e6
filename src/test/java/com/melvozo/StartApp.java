/*
 * Prints MainActivity's start screen as text. start launches the app, and print walks the view
 * tree depth first, writing one line for each leaf view that has something to show.
 */
package com.melvozo;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app at MainActivity under Robolectric, its host here, and prints what the start
 * screen shows. Run through the README's start command; `mvn test` leaves it out.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		MainActivity main = startApp();
		System.out.println("\n--- MainActivity, data server " + SynchronizeData.webRoot + " ---");
		print(main.findViewById(android.R.id.content));
		System.out.println("---");
	}

	private static void print(View view) {
		// Groups print nothing themselves; their leaves are written in child order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
			return;
		}
		// A view without an id gets an empty name, so a view with neither id nor text prints
		// nothing.
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String shown = view.isShown() ? "" : " (hidden)";
		if (view instanceof ImageButton) {
			// Image buttons print the entry name of their drawable, for example th or th_t70 for a
			// flag.
			int image = shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
			System.out.println("[" + name + ": " + view.getResources().getResourceEntryName(image) + "]" + shown);
		} else if (view instanceof Button) {
			System.out.println("[ " + ((Button) view).getText() + " ]" + shown);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText() + shown);
		} else if (!name.isEmpty()) {
			System.out.println("<" + name + ">" + shown);
		}
	}
}
