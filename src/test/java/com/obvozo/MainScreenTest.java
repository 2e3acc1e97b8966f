package com.obvozo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obvozo.activity.MainActivity;
import com.obvozo.activity.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {

	private static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void startShowsLatestTucaos() throws Exception {
		String content = "start " + newName();
		post(otherUser(newName()), 0, content);
		final Activity main = launch();
		final ListView list = (ListView) main.findViewById(R.id.lvMsgs);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		assertTrue(screenText(main.getWindow().getDecorView()), screenText(list).contains(content));
	}
}
