package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tucaoserver.TucaoServer;

/** What the tests share: the server stand-in on 127.0.0.1, and steps a user or another user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final TucaoServer SERVER = startServer();
	private static int count;

	private static TucaoServer startServer() {
		try {
			TucaoServer server = new TucaoServer(0);
			server.start();
			System.setProperty("obvozo.web", "http://127.0.0.1:" + server.getPort());
			return server;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static String newName() {
		return "user" + (++count) + "x" + (System.nanoTime() % 100000);
	}

	protected static ApplicationUtils app() {
		return (ApplicationUtils) RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences userInfo() {
		return app().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** Registers a user and logs it in with its own preferences, as another phone would. */
	protected static SharedPreferences otherUser(String name) throws Exception {
		SharedPreferences sp = app().getSharedPreferences("other_" + name, Context.MODE_PRIVATE);
		register(name, "pw");
		login(name, "pw", sp);
		return sp;
	}

	/** Registers a user and logs the app in as it, the way LoginActivity does. */
	protected static void appLogin(String name) throws Exception {
		register(name, "pw");
		login(name, "pw", userInfo());
		app().setLoginFlag(true);
		app().setLoginName(name);
		userInfo().edit().putString("default_name", name).putString("default_password", "pw").commit();
	}

	protected static String register(String name, String password) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("password", password);
		map.put("source", "tucao");
		return NetTool.sendPostRequest(APIUtil.REGISTER, map, "utf-8");
	}

	private static void login(String name, String password, SharedPreferences sp) throws Exception {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("source", "tucao"));
		NetTool.doLoginPost(APIUtil.LOGIN, params, app(), sp);
	}

	/** Posts a tucao (tucaoId 0) or a reply; answers its id. */
	protected static int post(SharedPreferences sp, int tucaoId, String content) throws Exception {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("tucaoid", "" + tucaoId));
		String ret = NetTool.doCookiePost(tucaoId == 0 ? APIUtil.MESSAGE_WRITE : APIUtil.MESSAGE_REPLY, params, sp);
		return new JSONObject(ret).getInt("tucaoid");
	}

	protected static String api(String url, SharedPreferences sp, String... fields) throws Exception {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		return NetTool.doCookiePost(url, params, sp);
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Fails while a thread that the screen started still waits in a message loop of its own. */
	protected static void assertNoThreadLoopsIn(Class<? extends Activity> screen) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			String trace = java.util.Arrays.toString(thread.getValue());
			if (trace.contains("android.os.Looper.loop") && trace.contains(screen.getName())) {
				fail(thread.getKey() + " still loops in " + screen.getSimpleName());
			}
		}
	}

	/** Waits for a like or bomb box to show the server's answer. */
	protected static void waitChecked(final CheckBox box, final boolean checked, final String count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return box.isChecked() == checked && box.getText().toString().equals(count);
			}
		});
	}

	/** Builds the activity that the given one started last, as the system would. */
	protected static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The texts of the visible views under root, one a line. */
	protected static String screenText(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
