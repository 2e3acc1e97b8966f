/*
 * Drives MainActivity, launched through the package's launcher intent, against the shared
 * TucaoServer that AppTest starts. Each test seeds users and tucaos over HTTP with AppTest's
 * helpers, launches the screen, then polls the main looper with loadedList, settled or waitChecked
 * until the view shows what the server holds. launch, loadedList, row, drag, settled and sendReply
 * are package-level so that MoreTest and TucaoDetailTest reuse them. Pull down and pull up are
 * driven by synthetic drags, and every entry a test puts in SERVER.failing is removed in a finally
 * block so later tests see a working server.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obvozo.activity.LoginActivity;
import com.obvozo.activity.MainActivity;
import com.obvozo.activity.MessageInfoActivity;
import com.obvozo.activity.MessageWriteActivity;
import com.obvozo.activity.R;
import com.obvozo.entity.TuCao;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.LocalRecordsDBHelper;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The launcher's screen with the latest and hot lists. */
public class MainScreenTest extends AppTest {

	/**
	 * Builds MainActivity with the intent the package manager resolves for the launcher, and
	 * setup() takes it through create, start and resume before it is returned.
	 */
	static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Fails through waitUntil's 15 second limit if lvMsgs never shows content, since screenText
	 * only reads visible views.
	 */
	static ListView loadedList(Activity main, final String content) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.lvMsgs);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(list).contains(content);
			}
		});
		return list;
	}

	/** The row of the list that shows the given text, laid out as the user sees it. */
	static View row(ListView list, String content) {
		// Only the list's current child views are searched, so the row must be laid out; the first
		// child whose text contains content wins, and the error carries the whole list text to
		// show what was there instead.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (screenText(list.getChildAt(i)).contains(content)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + content + " in\n" + screenText(list));
	}

	static void drag(View view, float fromY, float toY) {
		// Sends one down, five evenly spaced moves and one up at x 10, 10 ms apart; for example 20
		// to 400 moves through y 96, 172, 248, 324 and 400, a pull down, while 400 to 20 is a pull
		// up.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10,
					fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	@Test
	public void startShowsLocalRecordsThenServerAndLogsInAgain() throws Exception {
		String name = newName();
		// The user is only registered and its name and password saved as the defaults, so the
		// login this test waits for must be done by the app itself.
		register(name, "secret");
		userInfo().edit().putString("default_name", name).putString("default_password", "secret").commit();
		TuCao local = TuCao.jsonStrToObj("{\"tucaoid\":900001,\"content\":\"本地记录\",\"pub_time\":\"2013-01-01 00:00:00\",\"user\":{\"name\":\"old\"}}");
		// Kind 1 is the one queryLatestTucao reads in RecordsTest, so the list has a record to
		// show before any server answer.
		new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1).addTucao(Collections.singletonList(local), 1);
		String content = "start " + newName();
		post(otherUser(newName()), 0, content);

		Activity main;
		// Once the lock is released the server's page arrives, and the local record must then be
		// gone, so the answer replaces the stored list instead of adding to it.
		synchronized (SERVER) { // the server answers once the local records show
			main = launch();
			loadedList(main, "本地记录");
		}
		ListView list = loadedList(main, content);
		assertFalse(screenText(list).contains("本地记录"));
		// The app logs in on its own threads, so isLogin is polled rather than read once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app().isLogin();
			}
		});
		assertEquals(name, app().getLoginName());
	}

	@Test
	public void latestListRefreshesAndLoadsMore() throws Exception {
		SharedPreferences other = otherUser(newName());
		for (int i = 0; i < 21; i++) { // three pages at least
			post(other, 0, "page " + i);
		}
		Activity main = launch();
		// page 20 is the newest post, so it shows near the top once the first page is in.
		final ListView list = loadedList(main, "page 20");
		final String fresh = "fresh " + newName();
		post(other, 0, fresh);
		drag(list, 20, 400);
		loadedList(main, fresh);
		// The adapter count includes the pull header at 0 and the load-more footer at the end, as
		// settled reads them, so count minus 2 is the last tucao.
		final int firstPage = list.getAdapter().getCount();
		list.setSelection(firstPage - 2); // the user scrolls to the last tucao
		// Lays the selection out before the drag, so the pull up starts with the end of the list
		// on screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		drag(list, 400, 20);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > firstPage;
			}
		});

		// The path the latest list reads gets an error body until the finally block clears it; a
		// pull up must then leave the count unchanged and a pull down must stop with fresh still
		// shown.
		SERVER.failing.put("/apis/tucao/view", "{\"error\":\"busy\"}");
		try { // a failing server stops the pull and leaves the list, or the local records, shown
			list.setSelection(list.getAdapter().getCount() - 2);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			final int shown = list.getAdapter().getCount();
			drag(list, 400, 20);
			// Every text contains the empty string, so this only waits for header and footer to
			// stop.
			settled(list, "");
			assertEquals(shown, list.getAdapter().getCount());
			list.setSelection(0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			drag(list, 20, 400);
			settled(list, fresh);
		} finally {
			SERVER.failing.clear();
		}
	}

	/** Waits until the list's pull down (its header) and pull up (its footer) have stopped and it shows the text. */
	static void settled(final ListView list, final String content) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				int last = list.getAdapter().getCount() - 1;
				// Header and footer are built fresh through the adapter rather than read from
				// laid-out children, so they are checked even when scrolled away; the pulls count
				// as stopped once neither contains 正在.
				String pulls = screenText(list.getAdapter().getView(0, null, list)) + screenText(list.getAdapter().getView(last, null, list));
				return !pulls.contains("正在") && screenText(list).contains(content);
			}
		});
	}

	@Test
	public void latestListOpensDetailsRepliesAndLikes() throws Exception {
		SharedPreferences other = otherUser(newName());
		String content = "reply to me " + newName();
		int tucaoId = post(other, 0, content);
		post(other, tucaoId, "first reply");
		appLogin(newName());
		Activity main = launch();
		ListView list = loadedList(main, content);

		View row = row(list, content);
		// Clicking the reply count opens the reply box on the main screen; the empty send right
		// after must be refused with a toast.
		row.findViewById(R.id.txvCommentNum).performClick();
		EditText write = (EditText) main.findViewById(R.id.editText_message_writecomment);
		assertEquals(View.VISIBLE, write.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.button_message_send).performClick();
		waitForToast("请输入回复内容");

		sendReply(main, row.findViewById(R.id.txvCommentNum), "我的回复");
		// Read through the other user's session, the reply must be on page 1 of size 10, as the
		// tucao then has 2 replies.
		assertTrue(api(APIUtil.MESSAGE_COMMENT, other, "tucaoid", "" + tucaoId, "page_num", "1", "page_size", "10").contains("我的回复"));
		CheckBox like = (CheckBox) row.findViewById(R.id.chbLike);
		like.performClick();
		// The box counts as done only when it is checked and its text is the count the server
		// returned, here 1.
		waitChecked(like, true, "1");

		// The item click must start MessageInfoActivity with the tucao's id as a string extra.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Activity info = follow(main, MessageInfoActivity.class);
		assertEquals("" + tucaoId, info.getIntent().getStringExtra("tucaoid"));
	}

	/** Opens a row's reply box with its reply count, and sends the text. */
	static void sendReply(Activity main, View replyCount, String text) throws Exception {
		// The looper is run after opening the box so it is shown before the text is set; success
		// is known only from the toast.
		replyCount.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) main.findViewById(R.id.editText_message_writecomment)).setText(text);
		main.findViewById(R.id.button_message_send).performClick();
		waitForToast("回复成功");
	}

	/** Posts a tucao with ten replies, then opens the hot list from the launcher. */
	static Activity hotList(SharedPreferences other, String busy) throws Exception {
		// Ten replies make this tucao busy enough for the hot list, which the test with a quiet
		// tucao relies on.
		int id = post(other, 0, busy);
		for (int i = 0; i < 10; i++) {
			post(other, id, "热门回复" + i);
		}
		Activity main = launch();
		main.findViewById(R.id.button_main_hot).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void hotListShowsBusyTucaosAndWriteButtonNeedsLogin() throws Exception {
		SharedPreferences other = otherUser(newName());
		String busy = "busy " + newName(), quiet = "quiet " + newName();
		post(other, 0, quiet);
		Activity main = hotList(other, busy);
		ListView list = loadedList(main, busy);
		// The quiet tucao has no replies and must not be in the hot list.
		assertFalse(screenText(list).contains(quiet));
		// A non-JSON answer for the hot list's path; the pull down must stop and the busy tucao
		// stay shown.
		SERVER.failing.put("/apis/tucao/view_hot", "busy");
		try {
			drag(list, 20, 400);
			settled(list, busy);
		} finally {
			SERVER.failing.clear();
		}

		// Logged out, the write button opens LoginActivity; setting only the login flag is enough
		// for it to open MessageWriteActivity.
		main.findViewById(R.id.button_message_write).performClick();
		follow(main, LoginActivity.class);
		app().setLoginFlag(true);
		main.findViewById(R.id.button_message_write).performClick();
		follow(main, MessageWriteActivity.class);
	}

	@Test
	public void hotListRepliesAndLikes() throws Exception {
		SharedPreferences other = otherUser(newName());
		String busy = "hot reply " + newName();
		appLogin(newName());
		Activity main = hotList(other, busy);
		ListView list = loadedList(main, busy);
		// Position 0 is the pull header, so item 1 is the first tucao, which the test takes to be
		// the busy one.
		int id = ((TuCao) list.getAdapter().getItem(1)).getId();
		View row = row(list, busy);
		// This time the reply box is opened through the image beside the count.
		sendReply(main, row.findViewById(R.id.imvCommentNum), "热门里的回复");
		// Ten earlier replies plus this one make 11, so with page size 10 it lands on page 2.
		assertTrue(api(APIUtil.MESSAGE_COMMENT, other, "tucaoid", "" + id, "page_num", "2", "page_size", "10").contains("热门里的回复"));
		CheckBox bomb = (CheckBox) row.findViewById(R.id.chbUnlike);
		bomb.performClick();
		waitChecked(bomb, true, "1");
	}

	@Test
	public void writtenTucaoIsPublishedAndShowsInLatest() throws Exception {
		appLogin(newName());
		Activity main = launch();
		main.findViewById(R.id.button_main_hot).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.button_message_write).performClick();
		Activity write = follow(main, MessageWriteActivity.class);

		write.findViewById(R.id.button_messageWrite_send).performClick();
		// The empty-text check is synchronous: the toast is read at once, without waiting.
		assertEquals("吐槽内容不能为空", ShadowToast.getTextOfLatestToast());
		String content = "我的吐槽 " + newName();
		((EditText) write.findViewById(R.id.editText_messageWrite)).setText(content);
		write.findViewById(R.id.button_messageWrite_send).performClick();
		waitForToast("发布成功");
		// A published tucao closes the write screen, and the latest list must then show it.
		assertTrue(write.isFinishing());

		main.findViewById(R.id.button_main_latest).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		loadedList(main, content);
	}

	@Test
	public void withoutNetworkTheListShowsLocalRecords() throws Exception {
		TuCao local = TuCao.jsonStrToObj("{\"tucaoid\":900002,\"content\":\"离线记录\",\"pub_time\":\"2013-01-01 00:00:00\",\"user\":{\"name\":\"old\"}}");
		new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1).addTucao(Collections.singletonList(local), 1);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network the launch must toast at once, and the pull down adds a second
		// toast, giving 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		final ListView list;
		// Holding the lock keeps the requests the screen sent unanswered until the local record
		// has been shown and both toasts counted.
		synchronized (SERVER) { // no answer comes while the network is down
			Activity main = launch();
			assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
			list = loadedList(main, "离线记录");
			drag(list, 20, 400);
			assertEquals(2, ShadowToast.shownToastCount());
		}
		waitUntil(new Callable<Boolean>() { // the requests it had sent are answered
			public Boolean call() {
				return !screenText(list).contains("离线记录");
			}
		});
	}
}
