/*
 * Reaches MoreActivity from the launcher screen's more button and checks its entries against the
 * test server: the login state line, the update check, logging out, the unread notice marker, the
 * course intro and the posting guide. The update dialog appears only while
 * TucaoServer.VERSION_PROPERTY is set, and the property is cleared in finally so other tests see
 * no update. Each step clicks a view, then reads the result at once or polls the looper with
 * AppTest's helpers, since replies from the server come on other threads.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvozo.activity.ClassIntroActivity;
import com.obvozo.activity.MoreActivity;
import com.obvozo.activity.NoticeDetailActivity;
import com.obvozo.activity.NotificationActivity;
import com.obvozo.activity.PostBeforeActivity;
import com.obvozo.activity.R;
import com.obvozo.utils.APIUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tucaoserver.TucaoServer;

/** The more screen, notices, the course intro and the posting guide. */
public class MoreTest extends AppTest {

	/**
	 * follow waits for the intent the main screen starts and builds MoreActivity from it as the
	 * system would.
	 */
	static Activity more() throws Exception {
		Activity main = MainScreenTest.launch();
		main.findViewById(R.id.button_main_more).performClick();
		return follow(main, MoreActivity.class);
	}

	@Test
	public void moreShowsStateChecksUpdatesAndLogsOut() throws Exception {
		String name = newName();
		appLogin(name);
		final Activity more = more();
		final TextView state = (TextView) more.findViewById(R.id.textView_more_loginstate);
		// When logged in, the state line is the login name followed by >.
		assertEquals(name + ">", state.getText().toString());

		more.findViewById(R.id.textView_more_update).performClick();
		// Without the version property the check must end in a toast and no dialog.
		waitForToast("已是最新版本");
		// With 2.0.0 set, the same click must show a dialog; the check polls because the answer
		// comes on another thread.
		System.setProperty(TucaoServer.VERSION_PROPERTY, "2.0.0");
		try {
			more.findViewById(R.id.textView_more_update).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
				}
			});
		} finally {
			System.clearProperty(TucaoServer.VERSION_PROPERTY);
		}
		// The dialog's update button must start an activity whose data is the apk path under
		// APIUtil.WEB.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_update).performClick();
		Intent download = shadowOf(more).getNextStartedActivity();
		assertEquals(APIUtil.WEB + "/static/software/tucao.apk", download.getDataString());

		more.findViewById(R.id.relativeLayout_more_recomm).performClick();
		// Opening the recommendation entry hides its new marker.
		assertEquals(View.GONE, more.findViewById(R.id.iv_more_recomm_new).getVisibility());

		// Logging out goes through a confirm dialog; afterwards the state line resets, the login
		// flag is false, and AUTO_LOGIN is stored false, since its default of true would hide a
		// missing key.
		more.findViewById(R.id.button_more_quit).performClick();
		Dialog quit = ShadowDialog.getLatestDialog();
		quit.findViewById(R.id.dialog_quit_sure).performClick();
		waitForToast("已退出登录");
		assertEquals("未登录>", state.getText().toString());
		assertFalse(app().isLogin());
		assertFalse(userInfo().getBoolean("AUTO_LOGIN", true));
	}

	@Test
	public void noticeShowsUnreadAndIsReadOnceOpened() throws Exception {
		appLogin(newName());
		SharedPreferences other = otherUser(newName());
		// The tucao is posted with the app's own session, so the other user's reply must come back
		// as a notice for it.
		int mine = post(userInfo(), 0, "我的吐槽");
		post(other, mine, "别人的回复");
		final Activity more = more();
		// The unread marker shows only after the notice request returns, so it is polled.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return more.findViewById(R.id.iv_more_notice_new).getVisibility() == View.VISIBLE;
			}
		});
		more.findViewById(R.id.textView_more_notification).performClick();
		final Activity notices = follow(more, NotificationActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(notices.getWindow().getDecorView()).contains("别人的回复");
			}
		});
		// The unread notice carries its own new marker in the notification list.
		assertEquals(View.VISIBLE, notices.findViewById(R.id.imageView_notification_new).getVisibility());
		notices.findViewById(R.id.linearLayout_notification_1).performClick();
		follow(notices, NoticeDetailActivity.class);
		// Opening the notice marks it read on the server, which is polled until the notice list
		// reports status 1.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api(APIUtil.NOTICE, userInfo(), "page_num", "1", "page_size", "5").contains("\"status\":1");
			}
		});
	}

	@Test
	public void courseIntroShowsTextAndGoesBack() throws Exception {
		Activity more = more();
		more.findViewById(R.id.textView_more_intro).performClick();
		Activity intro = follow(more, ClassIntroActivity.class);
		// The intro screen must show the whole class_intro string resource, and its back button
		// finishes it.
		assertTrue(screenText(intro.getWindow().getDecorView()).contains(intro.getString(R.string.class_intro)));
		intro.findViewById(R.id.button_classintro_back).performClick();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void postingGuideStartsFromItsLauncherEntry() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		Intent guide = null;
		// The guide is built from the launcher intent that its own manifest entry resolves to, as
		// a launcher would start it.
		for (ResolveInfo info : app().getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.equals(PostBeforeActivity.class.getName())) {
				guide = new Intent(launcher).setClassName(app(), info.activityInfo.name);
			}
		}
		Activity steps = Robolectric.buildActivity(PostBeforeActivity.class, guide).setup().get();
		ListView list = (ListView) steps.findViewById(R.id.listview_post_before);
		// The guide lists four steps; only the first two are checked, in order, at the start of
		// the list text.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(screenText(list).startsWith("第一步：登录\n第二步：在热门页点击“吐槽”\n"));
		steps.findViewById(R.id.button_postbefore_back).performClick();
		assertTrue(steps.isFinishing());
	}
}
