/*
 * Robolectric tests that drive the account screens: login, registration, QQ and Weibo sign-in, and
 * showing and editing the profile. Each test reaches a screen by clicking through the more screen,
 * types into fields and clicks buttons. It then checks the latest toast, the login state held by
 * the application, the userInfo preferences, and the user's profile as the server returns it.
 * Several tests end by checking that the screen under test left no looping threads behind.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvozo.activity.LoginActivity;
import com.obvozo.activity.R;
import com.obvozo.activity.RegisterActivity;
import com.obvozo.activity.UserInfoEditActivity;
import com.obvozo.activity.UserInfoShowActivity;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.NetTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering, QQ and Weibo, and the user's profile. */
public class AccountTest extends AppTest {

	/**
	 * Opens the login screen the way a user would, by tapping the login-state text on the more
	 * screen.
	 */
	private static Activity loginScreen() throws Exception {
		Activity more = MoreTest.more();
		more.findViewById(R.id.textView_more_loginstate).performClick();
		return follow(more, LoginActivity.class);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void loginChecksNameAndPasswordAndKeepsThem() throws Exception {
		String name = newName();
		register(name, "right");
		Activity login = loginScreen();
		// With both fields empty, the refusal is shown at once, so the toast is read without
		// waiting.
		login.findViewById(R.id.button_login_login).performClick();
		assertEquals("请填写用户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText_login_username, name);
		// A wrong password for a registered name must fail on the server and leave the app logged
		// out.
		type(login, R.id.editText_login_password, "wrong");
		login.findViewById(R.id.button_login_login).performClick();
		waitForToast("用户名或者密码错误");
		assertFalse(app().isLogin());

		type(login, R.id.editText_login_password, "right");
		login.findViewById(R.id.button_login_login).performClick();
		waitForToast("登录成功");
		assertTrue(app().isLogin());
		assertEquals(name, app().getLoginName());
		// A successful login saves the name and password as defaults in userInfo and closes the
		// login screen.
		assertEquals(name, userInfo().getString("default_name", ""));
		assertEquals("right", userInfo().getString("default_password", ""));
		assertTrue(login.isFinishing());
		// The saved session must work: a profile request sent with userInfo returns the same name.
		assertEquals(name, new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo())).getString("name"));
		assertNoThreadLoopsIn(LoginActivity.class);
	}

	@Test
	public void registerRefusesEmptyMismatchAndTakenNames() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.textView_login_register).performClick();
		Activity reg = follow(login, RegisterActivity.class);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // offline: the fields are checked first, then the network
		reg.findViewById(R.id.button_register_register).performClick();
		// Empty fields are reported before the network is checked, even while offline.
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		String name = newName();
		type(reg, R.id.editText_register_username, name);
		type(reg, R.id.editText_register_password1, "pw");
		type(reg, R.id.editText_register_password2, "pw");
		reg.findViewById(R.id.button_register_register).performClick();
		// Filled fields with no active network produce the connection message without sending a
		// request.
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		type(reg, R.id.editText_register_username, name);
		type(reg, R.id.editText_register_password1, "a");
		type(reg, R.id.editText_register_password2, "b");
		reg.findViewById(R.id.button_register_register).performClick();
		// Mismatched passwords are refused locally, and the first password field is cleared.
		assertEquals("两次输入的密码不相同", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) reg.findViewById(R.id.editText_register_password1)).getText().toString());

		type(reg, R.id.editText_register_password1, "pw");
		type(reg, R.id.editText_register_password2, "pw");
		reg.findViewById(R.id.button_register_register).performClick();
		waitForToast("注册成功");
		assertTrue(reg.isFinishing());
		// The finishing screen still takes clicks, so sending the same name again exercises the
		// taken-name reply.
		reg.findViewById(R.id.button_register_register).performClick();
		waitForToast("用户名已注册");
		SERVER.failing.put("/apis/user/register", ""); // the server drops the connection
		try {
			// A fresh name makes sure the failure comes from the dropped connection, not from the
			// taken-name check.
			type(reg, R.id.editText_register_username, newName());
			reg.findViewById(R.id.button_register_register).performClick();
			waitForToast("注册失败");
		} finally {
			// Cleared in finally so that a failed assertion does not leave the register endpoint
			// failing for later tests.
			SERVER.failing.clear();
		}
		assertNoThreadLoopsIn(RegisterActivity.class);
	}

	/** Waits for the log-in thread alone, since the SDK's profile answer comes after a round trip, then for the alias. */
	private static JSONObject waitForSignIn(final String alias) throws Exception {
		// Polls every 20 ms for up to 15 s. If the login flag never turns on, the loop just ends
		// and the alias wait follows.
		for (long end = System.currentTimeMillis() + 15000; !app().isLogin() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// The alias is checked through the server, so this also waits until the profile update has
		// reached it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return alias.equals(new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo())).optString("alias"));
			}
		});
		assertEquals(alias, app().getLoginName());
		// Returns a fresh copy of the server's profile for the caller to check.
		return new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo()));
	}

	@Test
	public void qqAndWeiboSignInLogInToTheServer() throws Exception {
		SharedPreferences other = otherUser(newName());
		// A second user uploads an 8x8 PNG, so the server holds a real image URL to hand to both
		// sign-in flows as the profile picture.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		NetTool.sendDrawable(APIUtil.USER_HEAD_PHOTO, new ByteArrayInputStream(png.toByteArray()), "p.jpg", other);
		// The avatar field is relative to APIUtil.WEB, so the base is prefixed to make a full URL.
		String photo = APIUtil.WEB + new JSONObject(api(APIUtil.USERINFO_SHOW, other)).getString("avatar");

		Activity login = loginScreen();
		login.findViewById(R.id.imageButton_login_qq).performClick();
		// The QQ button starts an activity for result; its intent is answered below with a made-up
		// reply.
		Intent qq = shadowOf(login).getNextStartedActivityForResult().intent;
		// The openid is unique per run, so the server sees a new user each time.
		String openId = "qq" + newName();
		// The key_response extra carries the reply JSON: token, expiry, openid, nickname and
		// avatar URL.
		shadowOf(login).receiveResult(qq, 10101, new Intent().putExtra("key_response", "{\"access_token\":\"tok\",\"expires_in\":\"3600\",\"openid\":\""
				+ openId + "\",\"nickname\":\"小明\",\"figureurl_qq_2\":\"" + photo + "\"}"));
		JSONObject user = waitForSignIn("小明");
		// The server account is named after the openid, the nickname becomes the alias, and the
		// source is recorded as qq.
		assertEquals(openId, user.getString("name"));
		assertEquals("qq", userInfo().getString("source", ""));
		// The avatar reaches the server after login completes, so the test waits until the
		// server's avatar is no longer null.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo())).isNull("avatar");
			}
		});

		// Clears the login flag so the login screen can be used again for Weibo.
		app().setLoginFlag(false);
		login = loginScreen();
		login.findViewById(R.id.imageButton_login_sina).performClick();
		Intent weibo = shadowOf(login).getNextStartedActivityForResult().intent;
		String uid = "" + System.nanoTime();
		shadowOf(login).receiveResult(weibo, Activity.RESULT_OK, new Intent().putExtra("uid", uid)
				.putExtra("access_token", "tok").putExtra("expires_in", "3600").putExtra("name", "小红").putExtra("avatar_hd", photo));
		// The authorization toast is checked right away, before the sign-in finishes.
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		// The Weibo uid becomes the server account name, and the screen name becomes the alias.
		assertEquals(uid, waitForSignIn("小红").getString("name"));
		assertEquals("weibo", userInfo().getString("source", ""));
		assertNoThreadLoopsIn(LoginActivity.class);
	}

	@Test
	public void profileShowsWhatTheServerHolds() throws Exception {
		String name = newName();
		appLogin(name);
		// Sets alias and email directly on the server and leaves phone unset.
		api(APIUtil.USERINFO_EDIT, userInfo(), "alias", "小吐", "email", "a@b.cn");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		NetTool.sendDrawable(APIUtil.USER_HEAD_PHOTO, new ByteArrayInputStream(png.toByteArray()), "p.jpg", userInfo());
		Activity more = MoreTest.more();
		more.findViewById(R.id.textView_more_usershow).performClick();
		final Activity show = follow(more, UserInfoShowActivity.class);
		// The show screen fills its fields after a request, so a non-empty level is taken as the
		// sign that loading is done.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) show.findViewById(R.id.TextView_userinfo_show_level)).getText().length() > 0;
			}
		});
		assertEquals(name, text(show, R.id.TextView_userinfo_show_username));
		assertEquals("小吐", text(show, R.id.TextView_userinfo_show_alias));
		assertEquals("a@b.cn", text(show, R.id.TextView_userinfo_show_email));
		// An unset phone is shown as the not-set text.
		assertEquals("未设置", text(show, R.id.TextView_userinfo_show_phone));
		assertEquals("普通", text(show, R.id.TextView_userinfo_show_level));
		// The downloaded avatar is set as the image view's background, not as its image source.
		assertNotNull(show.findViewById(R.id.imageView_userinfo_show_headphoto).getBackground());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void editChangesProfileAndChecksPasswords() throws Exception {
		String name = newName();
		appLogin(name);
		Activity more = MoreTest.more();
		more.findViewById(R.id.textView_more_useredit).performClick();
		Activity edit = follow(more, UserInfoEditActivity.class);
		// The same complete button is clicked for every case, and each check is answered by its
		// own toast.
		View done = edit.findViewById(R.id.button_userInfo_edit_complete);

		// The checks run in this order: wrong old password, new equal to old, empty new, and
		// mismatched new pair. Each step fixes only the previous failure, so the next check is the
		// one that fails.
		type(edit, R.id.editText_userInfo_edit_oldpassword, "bad");
		done.performClick();
		waitForToast("原密码不正确");
		type(edit, R.id.editText_userInfo_edit_oldpassword, "pw");
		type(edit, R.id.editText_userInfo_edit_newpassword1, "pw");
		done.performClick();
		waitForToast("新密码和原密码相同");
		type(edit, R.id.editText_userInfo_edit_newpassword1, "");
		done.performClick();
		waitForToast("请输入新密码");
		type(edit, R.id.editText_userInfo_edit_newpassword1, "n1");
		type(edit, R.id.editText_userInfo_edit_newpassword2, "n2");
		done.performClick();
		waitForToast("两次输入的密码不相同");
		type(edit, R.id.editText_userInfo_edit_newpassword2, "n1");
		// With valid passwords in place, the alias and phone are changed in the same submit.
		type(edit, R.id.editText_userInfo_edit_username, "新昵称");
		type(edit, R.id.editText_userInfo_edit_phone, "13800000000");
		done.performClick();
		waitForToast("修改成功");
		assertTrue(edit.isFinishing());
		JSONObject user = new JSONObject(api(APIUtil.USERINFO_SHOW, userInfo()));
		assertEquals("新昵称", user.getString("alias"));
		assertEquals("13800000000", user.getString("phone"));
		// Logs in directly with the new password to show the server accepted it. sendPostRequest
		// sends no cookie, so only the password decides the result.
		Map<String, String> newLogin = new HashMap<String, String>();
		newLogin.put("name", name);
		newLogin.put("password", "n1");
		assertTrue(NetTool.sendPostRequest(APIUtil.LOGIN, newLogin, "utf-8").contains("success"));
		assertNoThreadLoopsIn(UserInfoEditActivity.class);
	}
}
