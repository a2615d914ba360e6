package com.melvozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(deviceLocale);
	}

	@Test
	public void startsOnTheStartScreenInTheDeviceLanguageAndRefusesTapsBeforeTheData() {
		Locale.setDefault(new Locale("th"));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);

		MainActivity main = startApp();

		assertEquals("เช่ารถ", ((Button) main.findViewById(R.id.rent_a_car)).getText().toString());
		assertEquals("ข้อกำหนดและเงื่อนไข", ((Button) main.findViewById(R.id.conditions)).getText().toString());
		assertEquals("กำลังโหลดข้อมูล...", ((TextView) main.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.updating_box).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.my_bookings).getVisibility());

		ShadowToast.reset();
		tap(main, R.id.rent_a_car);
		assertEquals("โหลดข้อมูลไม่ได้ กรุณาเชื่อมต่อเครือข่ายแล้วเริ่มใหม่", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
