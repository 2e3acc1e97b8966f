/*
 * Robolectric tests of the user screen, which is reached from the main screen's user button. The
 * first test pages through the signed-in user's replies, opens the tucao behind one reply and
 * deletes another. The second test checks that a signed-out user is sent to login, and the third
 * sets a profile photo first through the camera and then through the gallery, each followed by a
 * crop. `comeBack` plays the lifecycle of leaving and returning, which the first test needs so the
 * screen reloads. `MediaScanner` answers the content-provider call that the camera path makes.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obvozo.activity.LoginActivity;
import com.obvozo.activity.MessageInfoActivity;
import com.obvozo.activity.R;
import com.obvozo.activity.UserActivity;
import com.obvozo.utils.APIUtil;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The user's own replies, and a new photo. */
public class UserTest extends AppTest {

	/**
	 * Each call launches a fresh main screen and returns the `UserActivity` that `follow` finds
	 * after the user button is tapped.
	 */
	private static Activity userScreen() throws Exception {
		Activity main = MainScreenTest.launch();
		main.findViewById(R.id.button_main_user).performClick();
		return follow(main, UserActivity.class);
	}

	@Test
	public void myRepliesPageOpenTheirTucaoAndDeleteTheTappedOne() throws Exception {
		SharedPreferences other = otherUser(newName());
		int tucao = post(other, 0, "被回复的吐槽");
		String me = newName();
		SharedPreferences mine = otherUser(me);
		// Six replies are one more than the first page holds, so the sixth needs load more: five
		// rows first, six after.
		for (int i = 1; i <= 6; i++) {
			post(mine, tucao, "我的第" + i + "条");
		}
		final Activity user = userScreen();
		final ListView list = (ListView) user.findViewById(R.id.lvUser);
		// The login happens after the screen is already open, so the replies only appear once the
		// screen comes back in the foreground.
		appLogin(me);
		comeBack(user); // back from logging in, 我的 loads the replies
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(list).contains("我的第6条");
			}
		});
		// The adapter count includes the header and footer views, so both are subtracted to count
		// only reply rows.
		assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		user.findViewById(R.id.btnLoadMore).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 6;
			}
		});

		// Tapping the replied-tucao text of one row must open the details screen, with the tucao's
		// id passed as a string extra.
		View row = MainScreenTest.row(list, "我的第5条");
		row.findViewById(R.id.textView_userReply_tucao).performClick();
		Activity info = follow(user, MessageInfoActivity.class);
		assertEquals("" + tucao, info.getIntent().getStringExtra("tucaoid"));
		comeBack(user); // back from the details, 我的 loads its first page again
		// Seeing five rows again shows that the reload dropped the second page instead of keeping
		// it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 5
						&& screenText(list).contains("我的第6条");
			}
		});

		SERVER.failing.put("/apis/tucao/user_comment", "{\"error\":\"busy\"}");
		try { // a next page without replies leaves the list as it is
			user.findViewById(R.id.btnLoadMore).performClick();
			// The footer is the adapter's last position; it is taken before the answer arrives,
			// and its view is built anew on each poll.
			final int footer = list.getAdapter().getCount() - 1;
			waitUntil(new Callable<Boolean>() { // answered: the pull up is off
				public Boolean call() {
					return list.getAdapter().getView(footer, null, list).getVisibility() == View.GONE;
				}
			});
		} finally {
			// Clearing in finally keeps the failure away from the delete and the check that
			// follow, even if the wait fails.
			SERVER.failing.clear();
		}
		list.performItemClick(null, 0, 0); // the list's header is no reply
		// No dialog may have opened from tapping the header.
		assertNull(ShadowDialog.getLatestDialog());
		row = MainScreenTest.row(list, "我的第6条");
		// Tapping a real row with its own position opens the delete dialog for that reply.
		list.performItemClick(row, list.getPositionForView(row), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_delete).performClick();
		waitForToast("已删除");
		// The server is asked directly, page 1 of size 10, which is room enough for all five
		// replies that should remain.
		String left = api(APIUtil.USER_COMMENT, userInfo(), "page_num", "1", "page_size", "10");
		assertFalse(left.contains("我的第6条"));
		assertTrue(left.contains("我的第5条") && left.contains("我的第1条"));
	}

	@Test
	public void notLoggedInTheButtonLeadsToLogin() throws Exception {
		Activity user = userScreen();
		View button = user.findViewById(R.id.button_user_notlogin);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// `follow` must find the login screen started from the user screen; its return value isn't
		// needed.
		follow(user, LoginActivity.class);
	}

	/** The user leaves for another screen and comes back, as the system runs it. */
	private static void comeBack(Activity activity) {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause, stop, restart, start, resume is the order the system uses when an activity comes
		// back to the foreground.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
	}

	/** The system's media provider, another app, as far as starting the camera with a file asks it: the file scanned gets a content uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The id is the absolute value of the path's hash, so the same path always gives the
			// same uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(path.hashCode())));
			return out;
		}

		/**
		 * Only `call` is used; the other operations do nothing and answer null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void croppedPhotoShowsAndIsUploaded() throws Exception {
		// The test logs in first, so that the upload at the end belongs to a user.
		appLogin(newName());
		Activity user = userScreen();
		ImageView photo = (ImageView) user.findViewById(R.id.imageView_headeruser_usercamera);
		ShadowActivity shadow = shadowOf(user);
		// The provider is registered under authority media before the camera item is tapped.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		photo.performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		// The captured intent is handed back below, so that the result matches the request the
		// screen made.
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertTrue(new File(Environment.getExternalStorageDirectory(), "obvoZo").isDirectory()); // the camera can write there
		shadow.receiveResult(camera, Activity.RESULT_OK, null); // a camera given an output file hands back no data
		// Even without result data, the screen goes on to crop.
		assertEquals("com.android.camera.action.CROP", shadow.getNextStartedActivityForResult().intent.getAction());

		photo.performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A gallery result carries the picked image as a content uri in its data.
		shadow.receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 32×32 bitmap stands for the cropped image and is returned in the data extra.
		Bitmap cropped = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertNotNull(photo.getDrawable());
		waitForToast("头像设定成功");
		// An avatar path under the avatars folder shows that the photo reached the server and was
		// stored.
		String avatar = new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo())).getString("avatar");
		assertTrue(avatar, avatar.startsWith("/static/images/avatars/"));
	}
}
