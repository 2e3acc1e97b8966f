/*
 * Opens MessageInfoActivity and PostActivity the way a user would, from the launcher screen, and
 * checks paging of replies, sending replies and comments, and the like and bomb rules against the
 * test server. openDetails seeds a tucao with replies by a second user and follows the item click
 * into the details screen. Actions that need a session send the user to LoginActivity until
 * appLogin has run. The topic test first stores a kind 0 local record and holds SERVER's lock, so
 * the stored topic shows before the server's topic replaces it, and its SERVER.failing entries are
 * cleared in finally blocks.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obvozo.activity.LoginActivity;
import com.obvozo.activity.MessageInfoActivity;
import com.obvozo.activity.PostActivity;
import com.obvozo.activity.PostCommentActivity;
import com.obvozo.activity.R;
import com.obvozo.entity.TuCao;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.LocalRecordsDBHelper;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A tucao's details, the topic and a comment on it, with like and bomb on replies. */
public class TucaoDetailTest extends AppTest {

	/**
	 * Polls until the visible text under view contains text.
	 */
	private static void waitForText(final View view, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(view).contains(text);
			}
		});
	}

	/** A tucao by another user with the given number of replies, opened from the latest list. */
	private static Activity openDetails(String content, int replies) throws Exception {
		// The tucao and its replies come from a second user, so the app's own login is left to the
		// caller.
		SharedPreferences other = otherUser(newName());
		int id = post(other, 0, content);
		for (int i = 1; i <= replies; i++) {
			post(other, id, "回复" + i + "号");
		}
		Activity main = MainScreenTest.launch();
		ListView list = MainScreenTest.loadedList(main, content);
		View row = MainScreenTest.row(list, content);
		// The row is clicked as the user would, and follow builds the details screen from the
		// intent this starts.
		list.performItemClick(row, list.getPositionForView(row), 0);
		return follow(main, MessageInfoActivity.class);
	}

	@Test
	public void detailsShowRepliesPageByPageAndSendAReply() throws Exception {
		String content = "details " + newName();
		Activity info = openDetails(content, 12);
		final ListView list = (ListView) info.findViewById(R.id.listView_messageinfo);
		waitForText(list, "回复1号");
		assertTrue(screenText(list).contains(content));
		// The adapter holds the first 10 replies plus two further entries; after load more it must
		// hold all 12 plus two.
		assertEquals(10 + 2, list.getAdapter().getCount());
		info.findViewById(R.id.btnLoadMore).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 12 + 2;
			}
		});
		// Once every reply is in, the load more button is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.btnLoadMore).getVisibility());

		info.findViewById(R.id.radioButton_message_comment).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.editText_message_writecomment).getVisibility());
		// Logged out, sending from the details screen opens LoginActivity.
		info.findViewById(R.id.button_message_send).performClick();
		follow(info, LoginActivity.class);

		appLogin(newName());
		info.findViewById(R.id.radioButton_message_comment).performClick();
		((EditText) info.findViewById(R.id.editText_message_writecomment)).setText("详情页的回复");
		info.findViewById(R.id.button_message_send).performClick();
		waitForToast("回复成功");
		// After sending, no thread started by the details screen may still wait in a message loop
		// of its own.
		assertNoThreadLoopsIn(MessageInfoActivity.class);
		String tucaoId = info.getIntent().getStringExtra("tucaoid");
		// The 12 earlier replies plus this one make 13, so with page size 10 it lands on page 2.
		assertTrue(api(APIUtil.MESSAGE_COMMENT, userInfo(), "tucaoid", tucaoId, "page_num", "2", "page_size", "10").contains("详情页的回复"));
	}

	@Test
	public void likeAndBombFollowTheirRules() throws Exception {
		appLogin(newName());
		Activity info = openDetails("rules " + newName(), 2);
		ListView list = (ListView) info.findViewById(R.id.listView_messageinfo);
		waitForText(list, "回复2号");
		View first = MainScreenTest.row(list, "回复1号");
		CheckBox like = (CheckBox) first.findViewById(R.id.chbLike);
		CheckBox bomb = (CheckBox) first.findViewById(R.id.chbUnlike);

		// Like and bomb exclude each other: while one is on, clicking the other gives a toast at
		// once and leaves its box unchecked.
		like.performClick();
		waitChecked(like, true, "1");
		bomb.performClick();
		assertEquals("您已经赞过，不能扔炸弹", ShadowToast.getTextOfLatestToast());
		assertFalse(bomb.isChecked());
		like.performClick(); // take the like back
		// Clicking the like again takes it back, and the count returns to 0.
		waitChecked(like, false, "0");

		bomb.performClick();
		waitChecked(bomb, true, "1");
		like.performClick();
		assertEquals("您已经扔过炸弹，不能赞", ShadowToast.getTextOfLatestToast());
		assertFalse(like.isChecked());
		// The server's comment list must then show one bomb and this user's mark as -1.
		assertTrue(api(APIUtil.MESSAGE_COMMENT, userInfo(), "tucaoid", info.getIntent().getStringExtra("tucaoid"),
				"page_num", "1", "page_size", "10").contains("\"unlike\":1,\"user_like\":-1"));

		// a like the server refuses (the session is gone) asks the user to log in
		userInfo().edit().remove("cookie").commit();
		// With the stored cookie removed the like is refused, the user is sent to log in, and the
		// box does not stay checked.
		CheckBox likeSecond = (CheckBox) MainScreenTest.row(list, "回复2号").findViewById(R.id.chbLike);
		likeSecond.performClick();
		follow(info, LoginActivity.class);
		assertFalse(likeSecond.isChecked());
	}

	@Test
	public void unknownTucaoShowsNoReplies() throws Exception {
		// 987654 is an id no test posts, so the comment request fails with a toast and the list
		// shows its empty text.
		Intent intent = new Intent(app(), MessageInfoActivity.class).putExtra("tucaoid", "987654")
				.putExtra("content", "gone");
		Activity info = org.robolectric.Robolectric.buildActivity(MessageInfoActivity.class, intent).setup().get();
		waitForToast("获取评论失败");
		shadowOf(Looper.getMainLooper()).idle();
		waitForText(info.findViewById(R.id.listView_messageinfo), "暂无吐槽");
	}

	@Test
	public void topicShowsLocalThenServerRepliesAndTakesComments() throws Exception {
		TuCao local = TuCao.jsonStrToObj("{\"tucaoid\":900003,\"content\":\"本地话题\",\"pub_time\":\"2099-01-01 00:00:00\",\"user\":{\"name\":\"old\"},"
				+ "\"comments\":[{\"tucaoid\":900004,\"content\":\"本地评论\",\"image\":\"\",\"user\":{\"name\":\"old\"}}]}");
		// Kind 0 is the kind queryLastSubject reads in RecordsTest, so the topic screen has this
		// stored topic and comment to show first.
		new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1).addTucao(Collections.singletonList(local), 0);
		SharedPreferences other = otherUser(newName());
		String topic = "topic " + newName();
		int id = post(other, 0, topic);
		for (int i = 1; i <= 12; i++) {
			post(other, id, "评论" + i + "号");
		}
		Activity main = MainScreenTest.launch();
		Activity postScreen;
		// Inside the lock the topic screen must show the stored topic and comment before the
		// server can answer.
		synchronized (SERVER) {
			main.findViewById(R.id.button_main_post).performClick();
			postScreen = follow(main, PostActivity.class);
			waitForText(postScreen.findViewById(R.id.lvPost), "本地评论");
			assertTrue(screenText(postScreen.findViewById(R.id.lvPost)).contains("本地话题"));
		}
		final ListView list = (ListView) postScreen.findViewById(R.id.lvPost);
		waitForText(list, topic);
		waitForText(list, "评论1号");
		// The server's topic replaces the stored one, comment included.
		assertFalse(screenText(list).contains("本地评论"));
		// The first 10 comments plus five further entries; after a successful load more, 12 plus
		// five.
		assertEquals(10 + 5, list.getAdapter().getCount());
		final View more = postScreen.findViewById(R.id.btnLoadMore);
		// With the comment path failing, the load more button must become visible again so the
		// user can retry.
		SERVER.failing.put("/apis/tucao/view_comment", "busy");
		try { // a failing next page gives the button back
			more.performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return more.getVisibility() == View.VISIBLE;
				}
			});
		} finally {
			SERVER.failing.clear();
		}
		postScreen.findViewById(R.id.btnLoadMore).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 12 + 5;
			}
		});
		CheckBox heart = (CheckBox) MainScreenTest.row(list, "评论1号").findViewById(R.id.checkBox_postComment_heart);
		heart.performClick();
		// Logged out, the heart is refused and the user is sent to log in.
		follow(postScreen, LoginActivity.class); // the server wants a log-in first

		postScreen.findViewById(R.id.button_post_comment).performClick();
		follow(postScreen, LoginActivity.class);
		appLogin(newName());
		// After appLogin the heart takes and shows the server's count of 1.
		heart.performClick();
		waitChecked(heart, true, "1");
		postScreen.findViewById(R.id.button_post_comment).performClick();
		Activity comment = follow(postScreen, PostCommentActivity.class);

		// An empty comment is refused with a toast at once; a filled one is published and closes
		// the screen.
		comment.findViewById(R.id.button_postComment_send).performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.editText_postComment)).setText("我对话题的评论");
		comment.findViewById(R.id.button_postComment_send).performClick();
		waitForToast("发布成功");
		assertTrue(comment.isFinishing());
		assertNoThreadLoopsIn(PostCommentActivity.class);
		// 12 earlier comments plus this one make 13, so with page size 10 it is on page 2.
		assertTrue(api(APIUtil.MESSAGE_COMMENT, other, "tucaoid", "" + id, "page_num", "2", "page_size", "10").contains("我对话题的评论"));

		// a newer topic without replies: the local record's replies go, （暂无） shows
		String quiet = "quiet " + newName();
		// This newer tucao has no replies, so the topic screen opened next must show it with （暂无）
		// and none of the stored comments.
		post(other, 0, quiet);
		synchronized (SERVER) {
			main.findViewById(R.id.button_main_post).performClick();
			postScreen = follow(main, PostActivity.class);
			waitForText(postScreen.findViewById(R.id.lvPost), "本地评论");
		}
		ListView again = (ListView) postScreen.findViewById(R.id.lvPost);
		waitForText(again, quiet);
		assertTrue(screenText(again).contains("（暂无）"));
		assertFalse(screenText(again).contains("本地评论"));
		SERVER.failing.put("/apis/tucao/view", "busy");
		try { // a failing refresh stops the pull
			MainScreenTest.drag(again, 20, 400);
			MainScreenTest.settled(again, quiet);
		} finally {
			SERVER.failing.clear();
		}
	}
}
