/*
 * Shows the logged-in user's profile. `onCreate` first shows a head photo cached as Base64 in the
 * "userInfo" preferences. It then starts a worker thread that posts to the user-info endpoint,
 * parses the JSON reply into a `User` and downloads the avatar bitmap. When that succeeds, it
 * sends message 1 to a `Handler` that fills the text views and photo on the UI thread. The fields
 * `user` and `bpHeadPhoto` are written by the worker before the message is sent and read only
 * inside the handler. The back button finishes the activity.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvozo.entity.User;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.NetTool;
import com.obvozo.utils.PhotoUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserInfoShowActivity extends Activity implements View.OnClickListener {
	private Button btnBack;
	private ApplicationUtils app;
	private TextView tvUserName;
	private TextView tvUserAlias;
	private TextView tvPhone;
	private TextView tvEmail;
	private TextView tvLevel;
	private ImageView ivUserPhoto;

	/**
	 * Set by the worker thread before message 1 is sent, so the handler sees them filled in; they
	 * stay null if the request throws.
	 */
	private User user;
	private SharedPreferences sp;
	private Handler handler;
	private Bitmap bpHeadPhoto;
	private String headPhotoBase64;

	/**
	 * Display labels: NOT_LOGIN when name or alias is null, NOT_SET when phone or email is the
	 * text "null", and a level label chosen by comparing the level with STAR_LEVEL.
	 */
	public static final String STAR_USER="星级";
	public static final String NORMAL_USER="普通";
	public static final String NOT_LOGIN="未登录";
	public static final String NOT_SET="未设置";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_userinfo_show);
		app = (ApplicationUtils) getApplication();
		sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		btnBack = (Button) findViewById(R.id.button_userinfo_show_back);
		ivUserPhoto = (ImageView) findViewById(R.id.imageView_userinfo_show_headphoto);
		tvUserName = (TextView) findViewById(R.id.TextView_userinfo_show_username);
		tvUserAlias = (TextView) findViewById(R.id.TextView_userinfo_show_alias);
		tvPhone = (TextView) findViewById(R.id.TextView_userinfo_show_phone);
		tvEmail = (TextView) findViewById(R.id.TextView_userinfo_show_email);
		tvLevel = (TextView) findViewById(R.id.TextView_userinfo_show_level);

		if (app.isLogin()) {

			// The empty-string default stands for "nothing cached", so decoding is skipped and the
			// view keeps its layout background until the server avatar arrives.
			headPhotoBase64 = sp.getString("user_head_photo", "");
            if(!headPhotoBase64.equals("")){
            	byte[] imgByte = Base64.decode(headPhotoBase64.getBytes(), Base64.DEFAULT);
                Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(imgByte), "user_head_photo");
                ivUserPhoto.setBackground(drawable);
			}
		}

		// Created on the main thread during onCreate, so handleMessage runs on the UI thread and
		// may touch views; login is checked again when the message is delivered.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1 && app.isLogin()) {
					// Android's org.json returns the text "null" from getString for a JSON null.
					// So a real null name shows NOT_LOGIN, the text "null" shows an empty field,
					// and anything else shows as is.
					if(user.getName()==null)
						tvUserName.setText(NOT_LOGIN);
					else if("null".equals(user.getName()))
						tvUserName.setText("");
					else
						tvUserName.setText(user.getName());
					tvUserAlias.setText(user.getAlias()==null?NOT_LOGIN:user.getAlias());
					tvPhone.setText(user.getPhone().equals("null")?NOT_SET:user.getPhone());
					tvEmail.setText(user.getEmail().equals("null")?NOT_SET:user.getEmail());
					// Any level other than STAR_LEVEL, including unknown values, shows
					// NORMAL_USER.
					if(user.getLevel()==ApplicationUtils.STAR_LEVEL){
						tvLevel.setText(STAR_USER);
					}else{
						tvLevel.setText(NORMAL_USER);
					}
					// The downloaded avatar replaces the cached photo only when a bitmap came
					// back.
					if(bpHeadPhoto!=null){
						Drawable drawable = new BitmapDrawable(bpHeadPhoto);
						ivUserPhoto.setBackground(drawable);
						
					}
				}
			}
		};
		// The request and image download run off the main thread; results reach the views only
		// through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("", ""));
					String retStr = NetTool.doCookiePost(APIUtil.USERINFO_SHOW,
							params, sp);
					// A non-JSON reply or a missing key throws here. The catch below then sends no
					// message, and the views keep whatever onCreate showed.
					JSONObject obj = new JSONObject(retStr);
					user = new User();
					user.setName(obj.getString("name"));
					user.setAlias(obj.getString("alias"));
					user.setEmail(obj.getString("email"));
					user.setPhone(obj.getString("phone"));
					user.setLevel(obj.getInt("level"));
					// The server's avatar value is appended to APIUtil.WEB, so it must be a path
					// relative to that base.
					String avatarUrl=APIUtil.WEB+obj.getString("avatar");
					bpHeadPhoto=PhotoUtil.getUrlBitmap(avatarUrl);
					// Sent only after every field and the bitmap are set, which is what makes the
					// handler's reads safe.
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
		
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_userinfo_show_back:
			this.finish();
			break;
		}
	}

}
