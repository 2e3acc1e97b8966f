package com.obvozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;

/**
 * README's start, kept out of the normal test run: launches the app from its launcher under
 * Robolectric, against the server stand-in, lets its loading finish and prints what the screen shows.
 */
public class AppRunner extends AppTest {

	@Test
	public void start() throws Exception {
		Activity main = MainScreenTest.launch();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		System.out.println("=== " + main.getTitle() + " (server stand-in at " + com.obvozo.utils.APIUtil.WEB + ") ===");
		System.out.print(screenText(main.getWindow().getDecorView()));
		System.out.println("===");
	}
}
