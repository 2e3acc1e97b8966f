/*
 * Builds the "more" screen: it fetches the newest notice at creation and offers login, profile,
 * notice, app recommendation, update check, course intro and logout actions. All network work runs
 * on plain threads. Results return to the UI thread through one of three Handlers made in
 * onCreate, or through runOnUiThread. The fetched notice is kept in a field so onResume can redraw
 * its unread badge after other screens close. Logout clears the shared "userInfo" preferences,
 * resets the app-wide login name and switches the label to the logged-out text.
 */
package com.obvozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.gamead.QihooAdAgent;
import com.obvozo.entity.Notice;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreActivity extends Activity implements View.OnClickListener {
	
	private long mExitTime = 0L;
	private ScrollView svUser;
	private RelativeLayout rlNotice;
	private RelativeLayout rlRecomm;
	private TextView tvUserInfoShow;
	private TextView tvUserInfoEdit;
	private TextView tvState;  //登录状态
	private TextView tvNotice;
	private TextView tvCheckUpdate;  //检查更新
	private TextView tvClass;
	private Button btnQuit;  //退出登录
	private SharedPreferences sp;
	private ApplicationUtils app;
	private ImageView ivNoticeNew;
	private ImageView ivRecommNew;
	/**
	 * Shows the update dialog for a message whose obj is the download URL.
	 */
	private Handler handler;
	/**
	 * Sets the login label to the logged-out text after logout.
	 */
	private Handler handler2;
	/**
	 * Shows or hides the unread badge once the startup thread has stored notice.
	 */
	private Handler handler3;
	/**
	 * Written by the startup fetch thread and read by handler3 and onResume; null until a fetch
	 * succeeds.
	 */
	private Notice notice;
	
	/*对话框确认按钮关闭页面*/
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button closes the activity; any other button leaves it open.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Must run before the ad SDK's loadAd in the recommendation click case.
		QihooAdAgent.init(this); // 360广告需要的初始化操作
		app = (ApplicationUtils) getApplication();
		// The same preferences file is passed to NetTool.doCookiePost for the notice request and
		// is wiped on logout.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		svUser = (ScrollView) findViewById(R.id.scrollView_more_user);
		tvUserInfoShow = (TextView) findViewById(R.id.textView_more_usershow);
		tvUserInfoEdit = (TextView) findViewById(R.id.textView_more_useredit);
		tvState = (TextView) findViewById(R.id.textView_more_loginstate);
		rlNotice = (RelativeLayout) findViewById(R.id.relativeLayout_more_notice);
		tvNotice = (TextView) findViewById(R.id.textView_more_notification);
		ivNoticeNew = (ImageView) findViewById(R.id.iv_more_notice_new);
		rlRecomm = (RelativeLayout) findViewById(R.id.relativeLayout_more_recomm);
		ivRecommNew = (ImageView) findViewById(R.id.iv_more_recomm_new);
		tvCheckUpdate = (TextView) findViewById(R.id.textView_more_update);
		tvClass = (TextView) findViewById(R.id.textView_more_intro);
		btnQuit = (Button) findViewById(R.id.button_more_quit);
		tvUserInfoEdit.setOnClickListener(this);
		tvUserInfoShow.setOnClickListener(this);
		tvState.setOnClickListener(this);
		rlNotice.setOnClickListener(this);
		tvNotice.setOnClickListener(this);
		rlRecomm.setOnClickListener(this);
		tvCheckUpdate.setOnClickListener(this);
		tvClass.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		
		/*检查通知线程*/
		new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// Asks for page 1 with five notices, though only element 0 of the result is used.
				pairs.add( new BasicNameValuePair("page_num", "1" ));
				pairs.add( new BasicNameValuePair("page_size", "5" ));
				try {
					String retStr = NetTool.doCookiePost(APIUtil.NOTICE, pairs, sp);
					Log.i("notice retstr", retStr);
					JSONObject obj = new JSONObject(retStr);
					JSONArray array = null;
					if(obj.has("result"))
						array = obj.getJSONArray("result");
					notice = Notice.jsonStrToObj(array.getJSONObject(0).toString());  //因为之获取最新通知，所以确定返回数据的第一个就是最新的
					Message msg = new Message();
					// what = 1 is the only code handler3 acts on.
					msg.what = 1;
					handler3.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		/*检查更新*/
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The update thread sends only what = 1, with the full download URL in obj.
				if(msg.what == 1) {
					final String url = msg.obj.toString();
					final AlertDialog dialog = new AlertDialog.Builder(MoreActivity.this).create();
					dialog.show();
					final Window window = dialog.getWindow();
					// The custom layout is set after show(), because AlertDialog installs its own
					// content on first show and would replace a layout set earlier.
					window.setContentView(R.layout.dialog_check_update);
					window.findViewById(R.id.button_dialog_update).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							// ACTION_VIEW hands the download URL to a browser or another app that
							// can open it.
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.parse(url);
							intent.setData(uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					window.findViewById(R.id.button_dialog_delay).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		};
		
		/*退出登录，修改状态*/
		handler2 = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					tvState.setText("未登录>");
				}
			}
		};
		
		/*显示新消息条目*/
		handler3 = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					// Status 0 marks an unread notice; any other value hides the badge.
					if(notice.getStatus()==0)
						ivNoticeNew.setVisibility(View.VISIBLE);
					else
						ivNoticeNew.setVisibility(View.GONE);
				}
			}
		};
		
		// Only warns the user; the notice thread has already been started.
		if(!InternetCheckUtil.isOpenNetwork(getBaseContext()))
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so the name set by LoginActivity shows when the user returns.
		tvState.setText(app.getLoginName()+">");
		// Still null if the startup fetch failed or has not finished yet.
		if(notice!=null){
			if(notice.getStatus()==0)  //如果获取到的通知未读
				ivNoticeNew.setVisibility(View.VISIBLE);
			else
				ivNoticeNew.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.textView_more_loginstate:{  //点击登录
				// Opens the login screen only when logged out; otherwise a toast says the user is
				// already logged in.
				if(!app.isLogin()){
					Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(getBaseContext(), "您已登陆", Toast.LENGTH_SHORT).show();
				}
				break;}
			case R.id.textView_more_usershow:{  //个人资料的查看
				// Profile viewing and editing both need a login and fall back to LoginActivity.
				if( app.isLogin() ){
					Intent intent1 = new Intent(MoreActivity.this, UserInfoShowActivity.class);
					startActivity(intent1);
				}else{
					Intent intent2 = new Intent(MoreActivity.this, LoginActivity.class);
					startActivity(intent2);
				}
				break;}
			case R.id.textView_more_useredit:{  //个人资料的编辑
				if( app.isLogin() ){
					Intent intent1 = new Intent(MoreActivity.this, UserInfoEditActivity.class);
					startActivity(intent1);
				}else{
					Intent intent2 = new Intent(MoreActivity.this, LoginActivity.class);
					startActivity(intent2);
				}
				break;}
			case R.id.relativeLayout_more_notice:{  //通知管理
				Intent intent3 = new Intent(MoreActivity.this, NotificationActivity.class);
				startActivity(intent3);
				break;}
			case R.id.textView_more_notification:{  //通知管理
				Intent intent4 = new Intent(MoreActivity.this, NotificationActivity.class);
				startActivity(intent4);
				break;}
			case R.id.relativeLayout_more_recomm:{  //应用推荐
				// Opens the ad SDK's recommendation list and hides the "new" badge for the rest of
				// this activity's life.
				QihooAdAgent.loadAd(getBaseContext());
				QihooAdAgent.setActionBarColors(R.color.green_background, R.color.green_background);
				ivRecommNew.setVisibility(View.GONE);
				break;}
			case R.id.textView_more_update:{  //检查更新
				if( !InternetCheckUtil.isOpenNetwork(getBaseContext()) ){
					Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
				}else{
					new Thread(new Runnable(){  //检查更新
						@Override
						public void run() {
							Map<String,String> map = new HashMap<String,String>();
							map.put("device", "android");
							try {
								// Response is expected to carry "version" and a relative
								// "software" path; the download URL is APIUtil.WEB followed by
								// that path.
								String retStr = NetTool.sendPostRequest(APIUtil.UPDATE, map, "utf-8");
								JSONObject obj = new JSONObject(retStr);
								String version = obj.getString("version");
								String oriUrl = obj.getString("software");
								String url = APIUtil.WEB+oriUrl;
								// Any difference in the version string triggers the prompt. For
								// example, a server "1.2" against a local "1.3" still offers a
								// download.
								if( !ApplicationUtils.VERSION.equals(version) ){  //不是最新版本，下载
									Message msg = new Message();
									msg.what = 1;
									msg.obj = url;
									handler.sendMessage(msg);
								}else{  //已经是最新版本
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								// Failures give no toast, so the user sees no result at all.
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;}
			case R.id.textView_more_intro:{  //课程介绍
				Intent intent6 = new Intent(MoreActivity.this, ClassIntroActivity.class);  //课程介绍的显示
				startActivity(intent6);
				break;}
			case R.id.button_more_quit:{  //退出登录
				if( !InternetCheckUtil.isOpenNetwork(getBaseContext()) ){
					Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
				}else{
					final AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.show();
					final Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_quit);
					WindowManager.LayoutParams lp = window.getAttributes();
					// Zero offsets keep the dialog at the position its default gravity gives it.
					lp.x = 0;
					lp.y = 0;
					window.setAttributes(lp);
					window.findViewById(R.id.dialog_quit_sure).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The server logout runs in the background, and the login flag is
							// cleared whether the request succeeds or throws.
							new Thread(new Runnable() {
								@Override
								public void run() { //向服务器发送退出信息
									Map<String,String> map = new HashMap<String,String>();
									try {
										NetTool.sendPostRequest(APIUtil.LOGOUT, map, "utf-8");
										app.setLoginFlag(false);
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getBaseContext(), "已退出登录", Toast.LENGTH_SHORT).show();
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
										app.setLoginFlag(false); // 服务器未应答时本地也已退出
									}
								}
							}).start();
							// Local cleanup runs at once on the UI thread without waiting for the
							// server call, so a second toast may follow after the request
							// succeeds.
							SharedPreferences.Editor ed = sp.edit();  //清除用户信息
							ed.clear();
							// Written after clear() so the key exists and reads false rather than
							// being absent.
							ed.putBoolean("AUTO_LOGIN", false);
							ed.commit();
							// Restores the default display name that onResume appends ">" to.
							app.setLoginName(ApplicationUtils.USER_NAME);
							Toast.makeText(getBaseContext(), "您已退出登录", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							Message msg2 = new Message();
							msg2.what = 1;
							// Goes through handler2 so the label change runs as a separate UI
							// message after the dialog closes.
							handler2.sendMessage(msg2);
						}
					});
					window.findViewById(R.id.dialog_quit_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
			default:
				break;
			}
	}
	
	//返回键直接关闭页面
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	// Back closes this screen directly; every other key gets the default handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
