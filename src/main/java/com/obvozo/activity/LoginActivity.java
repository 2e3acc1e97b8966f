/*
 * Signs a user in by one of three routes and then closes the screen. The first is a username and
 * password form posted to the server on a worker thread. The second is Weibo single sign-on, and
 * the third is QQ login through the Tencent SDK; each of these logs in to the same server endpoint
 * with the platform's user id. On success, each route sets the login flag, level and name on the
 * shared ApplicationUtils and writes the name, source and auto-login flag to the "userInfo"
 * preferences. The Weibo and QQ routes also fetch the user's nickname and avatar and push them to
 * the server on extra threads. onActivityResult must forward results to both SDKs, or their
 * listeners never fire.
 */
package com.obvozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obvozo.share.qq.QQConstants;
import com.obvozo.share.qq.Util;
import com.obvozo.share.weibo.AccessTokenKeeper;
import com.obvozo.share.weibo.UsersAPI;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;
import com.obvozo.utils.PhotoUtil;
import com.obvozo.utils.PreferManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, login and register views. The two social-login buttons
 * get their own anonymous listeners in onCreate.
 */
public class LoginActivity extends Activity implements View.OnClickListener  {
	private Button btnBack = null;
	private Button btnLogin = null;
	private EditText etUsername = null;
	private EditText etPassword = null;
	private TextView tvRegister = null;
	private WeiboAuth weiboAuth;
	/**
	 * Weibo token from the most recent authorization, replaced on each onComplete of
	 * TucaoWeiboAuthListener.
	 */
	private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;
	/**
	 * Value of Message.what that LoginThread sends to qqLoginHandler or weiboLoginHandler; the
	 * handlers act only on this value.
	 */
	public final static int LOGIN_SUCCESS = 1;
	public final static int LOGIN_FAILURE = 2;
	private ApplicationUtils app = null;
	/**
	 * The "userInfo" preferences, written by the form login, LoginThread and UpdateAvatar, and
	 * also handed to each NetTool call.
	 */
	private SharedPreferences sp;
	private String qqAlias;
	private String weiboAlias;
	/**
	 * Static, so a Tencent instance created by one LoginActivity is reused by later ones; ready()
	 * and every QQ listener read it.
	 */
	public static Tencent mTencent;
	/**
	 * Shown by ReAuthListener or GetUserInfoUiListener and dismissed by the login handlers or by
	 * error callbacks; every dismissal null-checks it first.
	 */
	private ProgressDialog progressDialog;
	
	@SuppressLint({"WorldReadableFiles", "HandlerLeak"})
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_login);
		
		app = (ApplicationUtils) this.getApplication();
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		btnBack = (Button) findViewById(R.id.button_login_back);
		btnLogin = (Button) findViewById(R.id.button_login_login);
		etUsername = (EditText) findViewById(R.id.editText_login_username);
		etPassword = (EditText) findViewById(R.id.editText_login_password);
		tvRegister = (TextView) findViewById(R.id.textView_login_register);
		ibQQlogin = (ImageButton) findViewById(R.id.imageButton_login_qq);
		ibSinalogin = (ImageButton) findViewById(R.id.imageButton_login_sina);
		
        // Gives the username field initial focus.
        etUsername.setFocusableInTouchMode(true);
        etUsername.requestFocus();
		
		btnBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		
		// Weibo authorization with the app key, redirect URL and a comma-separated list of
		// requested scopes.
		weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		ibSinalogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// A fresh SsoHandler is built on each click and kept in the field, because
				// onActivityResult must pass the returned result to this same handler before
				// TucaoWeiboAuthListener can run.
				mSsoHandler = new SsoHandler(LoginActivity.this, weiboAuth);
				mSsoHandler.authorize(new TucaoWeiboAuthListener());
			}
		});
		ibQQlogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Created lazily on the first QQ click only.
				if (mTencent == null) {
					mTencent = Tencent.createInstance(QQConstants.APP_KEY, LoginActivity.this);
				}
				// The outcome reaches qqLoginListener, either directly from the SDK or through
				// handleLoginData in onActivityResult.
				mTencent.login(LoginActivity.this, QQConstants.SCOPE, qqLoginListener);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
	}

	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_login_back:
			this.finish();
			break;
			
		case R.id.button_login_login:
			 // Both fields must be non-empty; a value made only of spaces passes this check.
			 if(etUsername.getText().toString().equals("")||etPassword.getText().toString().equals("")){
				   Toast.makeText(getBaseContext(), "请填写用户名和密码",
			         Toast.LENGTH_SHORT).show();
			   return;
			 }
			 if(!InternetCheckUtil.isOpenNetwork(getBaseContext())){
			     Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			     return;
			 }
			 
			  // The network call runs off the main thread, so every toast below is posted back
			  // with runOnUiThread.
			  new Thread(new Runnable() 
			  {
			   @Override
			   public void run() {
				   // Form fields sent: name, password and the fixed source "tucao", which is also
				   // stored as "source" on success.
				   List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			    BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("name", etUsername.getText().toString());
			    BasicNameValuePair basicNameValuePair2 = new BasicNameValuePair("password", etPassword.getText().toString());
			    BasicNameValuePair basicNameValuePair3 = new BasicNameValuePair("source", "tucao");
			    
			    params.add(basicNameValuePair1);
			    params.add(basicNameValuePair2);
			    params.add(basicNameValuePair3);
			    
			    try {
				     String retStr = NetTool.doLoginPost(APIUtil.LOGIN, params, app,
				       sp);
				     System.out.println("login retStr = " + retStr);
				     // The reply is parsed before the success test, so a reply that is not JSON
				     // throws, is only printed, and shows no toast.
				     JSONObject jsonObject = new JSONObject(retStr);
				     // Success means the substring "success" appears anywhere in the reply.
				     // "level" must then parse as an int: if it does not, the name and login flag
				     // are already set when the exception hits, and the preferences are not
				     // written and the screen stays open.
				     if (retStr.contains("success")) {
				    	 String level = jsonObject.getString("level");
				    	 app.setLoginName(etUsername.getText().toString());
				    	 app.setLoginFlag(true);
				    	 app.setUserLevel(Integer.parseInt(level));
				    	 
				    	 // Stores the credentials, the source and AUTO_LOGIN=true in "userInfo"
				    	 // preferences.
				    	 SharedPreferences.Editor ed = sp.edit();
				    	 ed.putString("default_name", etUsername.getText().toString());
				    	 ed.putString("default_password",etPassword.getText().toString());
				    	 ed.putString("source", "tucao");
				    	 ed.putBoolean("AUTO_LOGIN", true);
				    	 ed.commit();
				    	 
				        runOnUiThread(new Runnable() {
				        	public void run() {
						        Toast.makeText(LoginActivity.this.getBaseContext(), "登录成功", Toast.LENGTH_SHORT).show();
				        	}
				        });
		        		// Closes the screen right after queuing the success toast.
		        		finish();
				     } else{
				        runOnUiThread(new Runnable() {
				        	public void run() {
						        Toast.makeText(LoginActivity.this.getBaseContext(), "用户名或者密码错误", Toast.LENGTH_SHORT).show(); 
				        	}
				        });
				     } 
			    } catch (Exception e) {
				     e.printStackTrace();
			    }
			   }
			  }).start();
			break;
			
		// Opens registration; the case then falls through to default, which only breaks.
		case R.id.textView_login_register:	
			Intent intent = new Intent(this, RegisterActivity.class);
			this.startActivity(intent);
		default:	
			break;
		}
	}
	
	/**
	 * QQ login callback. BaseUiListener.onComplete first rejects empty replies and starts the
	 * profile request, then calls this doComplete. It stores the token and openid, and only if
	 * ready() confirms the session does it start a server login with the openid as id and "qq" as
	 * source.
	 */
	public IUiListener qqLoginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);	//获得授权信息
			if(ready(LoginActivity.this)){	//判断mTencent是否登录成功
				new Thread(new LoginThread(mTencent.getOpenId(), "qq", qqLoginHandler)).start();
				System.out.println("qq id = " + mTencent.getOpenId());
			}
		}
	};
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there; any
	 * message other than LOGIN_SUCCESS is ignored.
	 */
	private Handler qqLoginHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == LOGIN_SUCCESS){	//登录成功
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}
		}
	};
	
	/**
	 * Same behaviour as qqLoginHandler; a separate instance is passed to the Weibo LoginThread.
	 */
	private Handler weiboLoginHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == LOGIN_SUCCESS){	//登录成功
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}
		}
	};
	
	/**
	 * Base for QQ SDK callbacks. A null or empty JSON reply shows a failure dialog and stops.
	 * Otherwise it starts an asynchronous profile request, then calls doComplete with the same
	 * reply for subclasses to act on.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Util.showResultDialog(LoginActivity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(LoginActivity.this, "返回为空", "登录失败");
				return;
			}
			QQToken qqToken = mTencent.getQQToken();
			UserInfo qqInfo = new UserInfo(getApplicationContext(), qqToken); //此部分获取腾讯用户信息
			// The profile request runs independently of doComplete's server login; neither waits
			// for the other.
			qqInfo.getUserInfo(new IUiListener() {
				
				@Override
				public void onComplete(Object response) {
					JSONObject jsonObject = (JSONObject)response;
					
					try {
						// getString throws if a key is missing. A missing nickname skips both
						// updates, and a missing figureurl_qq_2 leaves qqAlias set but starts no
						// thread.
						qqAlias = jsonObject.getString("nickname");
						Log.i("qqAlias", qqAlias);
						String qqAvatar= jsonObject.getString("figureurl_qq_2");
						Log.i("qqHeadPhoto", qqAvatar);
						
						if (qqAlias!= null) {
							// UpdateAlias and UpdateAvatar extend Thread but are wrapped in a new
							// Thread, so only their run methods are used.
							new Thread(new UpdateAlias(qqAlias)).start();
							app.setLoginName(qqAlias);
						}
						if (qqAvatar!= null) {
							new Thread(new UpdateAvatar(qqAvatar)).start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(UiError uiError) {
					
				}
				
				@Override
				public void onCancel() {
					
				}
			});
			
			doComplete((JSONObject)response);
		}

		/**
		 * Empty hook, overridden by qqLoginListener.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(LoginActivity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(LoginActivity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

	/**
	 * The Weibo handler gets every result once a Weibo login has started. For the QQ login request
	 * code with the accepted result code, the data goes to mTencent with qqLoginListener. For the
	 * other request code, the same result code just shows a success toast and closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
		
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				mTencent.handleLoginData(data, qqLoginListener);
			}
		}else if(requestCode == 10102){
			if(resultCode == 10101){
				Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * 腾讯QQ自定义监听登陆消息及授权的监听器
	 */
	class ReAuthListener implements IUiListener {
		private Context mContext = null;

		public ReAuthListener(Context context) {
			mContext = context;
		}

		@Override
		public void onComplete(Object response) {
			try {
				// A reply with this ret code triggers reAuth on the UI thread with a fresh
				// ReAuthListener. Any other reply reads the nickname and shows the progress
				// dialog.
				if (((JSONObject) response).getInt("ret") == 100030) {
					Runnable mRunnable = new Runnable() {

						public void run() {
							mTencent.reAuth(LoginActivity.this, "add_topic",
									new ReAuthListener(mContext));// 重新授权
						}
					};
					runOnUiThread(mRunnable);
				} else {
					String name = ((JSONObject) response).getString("nickname");	//获取nickname
					String nameAndOpenId = name + mTencent.getOpenId();
					progressDialog = ProgressDialog.show(LoginActivity.this, "提示", "正在登录，请稍候...");
					// Lets the back key close the dialog; see dialogKeyListener.
					progressDialog.setOnKeyListener(dialogKeyListener);
				}

			} catch (JSONException e) {
				// On a malformed reply, shows the error, dismisses any dialog and logs the QQ
				// session out.
				e.printStackTrace();
				Toast toast = Toast.makeText(mContext, "登录失败："+ e.toString(), Toast.LENGTH_SHORT);
				toast.show();
				
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				mTencent.logout(LoginActivity.this);
			}
		}
		
		@Override
		public void onError(UiError e) {
			Toast toast = Toast.makeText(mContext, "登录失败：" + e.errorDetail, Toast.LENGTH_SHORT);
			toast.show();
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			mTencent.logout(LoginActivity.this);
		}

		@Override
		public void onCancel() {//手动取消QQ授权按钮会调用
			Toast toast = Toast.makeText(mContext, "取消登录", Toast.LENGTH_SHORT);
			toast.show();
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			mTencent.logout(LoginActivity.this);
		}
	}
	
	/**
	 * 用于获取用户信息的listener  此部分获取QQ用户信息
	 *
	 */
	class GetUserInfoUiListener implements IUiListener {
		/**
		 * Context used for the toasts; mScope is stored but not read in these methods.
		 */
		private Context mContext = null;
		private String mScope = null;

		public GetUserInfoUiListener(Context context, String scope) {
			mContext = context;
			mScope = scope;
		}

		@Override
		public void onComplete(Object response) {
			try {
				// Same ret-code branch as ReAuthListener, which is also the listener passed to
				// reAuth here.
				if (((JSONObject) response).getInt("ret") == 100030) {
					Runnable mRunnable = new Runnable() {

						public void run() {
							mTencent.reAuth(LoginActivity.this, "add_topic",new ReAuthListener(mContext));//重新授权
						}
					};
					runOnUiThread(mRunnable);
				} else {
					String name = ((JSONObject) response).getString("nickname");	//获取nickname
					Log.i("name1 = ", name);
					// The nickname joined with the openid is only logged.
					name = name + mTencent.getOpenId();
					Log.i("name2 = ", name);
					progressDialog = ProgressDialog.show(LoginActivity.this, "提示", "正在登录，请稍候...");
					progressDialog.setOnKeyListener(dialogKeyListener);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(mContext, "登录失败："+ e.toString(), Toast.LENGTH_SHORT);
				toast.show();
				
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				mTencent.logout(LoginActivity.this);
			}
		}

		@Override
		public void onError(UiError e) {
			Toast toast = Toast.makeText(mContext, "登录失败：" + e.errorDetail, Toast.LENGTH_SHORT);
			toast.show();
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			// Each failure path ends the QQ session with logout.
			mTencent.logout(LoginActivity.this);
		}

		@Override
		public void onCancel() {
			Toast toast = Toast.makeText(mContext, "取消登录", Toast.LENGTH_SHORT);
			toast.show();
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			mTencent.logout(LoginActivity.this);
		}

	}
	
	/**
     * 微博自定义监听登陆消息授权的监听器
     */
    class TucaoWeiboAuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // Builds the token from the bundle the SDK returned.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);//返回登陆时的有效信息         
            // A valid session saves the token and requests the profile by uid. It also starts a
            // server login with the uid as id and "weibo" as source; the profile update and the
            // login run with no ordering between them.
            if (mAccessToken.isSessionValid()) {
            	//保存用户信息
            	AccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);
            	
                Toast.makeText(LoginActivity.this, 
                        R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
                
                mUsersAPI = new UsersAPI(mAccessToken);//创建一个用户信息API
                // The uid must be numeric, or parseLong throws out of onComplete before the login
                // thread starts.
                mUsersAPI.show(Long.parseLong(mAccessToken.getUid()), new WeiboGetUserInfoListener());//触发用户信息获取手段，并根据返回处理做出响应
                
                new Thread(new LoginThread(mAccessToken.getUid(), "weibo", weiboLoginHandler)).start();	//微博id取UID
            } else {
                // If the bundle holds a non-empty "code", it is appended to the failure message.
                String code = values.getString("code");
                String message = getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
        
        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(LoginActivity.this,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, 
                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 微博用户信息监听器
     */
    private class WeiboGetUserInfoListener implements RequestListener {
    	
        @Override
        public void onComplete(String response) {//响应方法实现
            try {
            	JSONObject jsonObject=new JSONObject(response);
            	// getString throws on a missing "name" or "avatar_hd", and the exception skips
            	// both updates.
            	weiboAlias = jsonObject.getString("name");
            	Log.i("weiboAlias", weiboAlias);
            	String weiboAvatar = jsonObject.getString("avatar_hd");
            	Log.i("weiboAvatar", weiboAvatar);
            	
                if (weiboAlias != null) {
					new Thread(new UpdateAlias(weiboAlias)).start();
					app.setLoginName(weiboAlias);
				}
                if (weiboAvatar != null) {
					new Thread(new UpdateAvatar(weiboAvatar)).start();
				}
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        
        @Override
        public void onWeiboException(WeiboException e) {
        }
        
    }
	
	/**
	 * 注销登陆监听器
	 */
	class LogOutRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// An empty reply is ignored. The stored Weibo token is cleared only when "result"
			// equals "true" in any letter case.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject obj = new JSONObject(response);
					String value = obj.getString("result");

					if ("true".equalsIgnoreCase(value)) {
						AccessTokenKeeper.clear(LoginActivity.this);
						Toast.makeText(LoginActivity.this, R.string.weibosdk_demo_logout_success,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, R.string.weibosdk_demo_logout_failed,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Downloads the avatar, stores it as Base64 JPEG in preferences, then uploads it from the
	 * stored copy.
	 */
	class UpdateAvatar extends Thread {
		String avatarUrl;
		
		public UpdateAvatar(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		@Override
		public void run() {
			try {
				// If this returns null, compress throws; the catch below logs it and nothing is
				// stored or sent.
				Bitmap bitmap = PhotoUtil.getUrlBitmap(avatarUrl);
				System.out.println("qq/weibo bitmap = " + bitmap);
				SharedPreferences.Editor ed = sp.edit();
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		// JPEG at quality 50 keeps the stored string smaller than at full quality.
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
	    		byte[] bitmapArr = baos.toByteArray();
	    		String bitmapBase64Str = new String(android.util.Base64.encode(bitmapArr, android.util.Base64.DEFAULT));
	    		ed.putString("user_head_photo", bitmapBase64Str);
	    		ed.commit();
	    		// Reads back the value just written. The empty check only skips the upload when
	    		// nothing was stored.
	    		String dbHeadPhotoBase64Str = sp.getString("user_head_photo", "");
	    		if (!dbHeadPhotoBase64Str.equals("")) {
	    			byte[] headPhotoByteArr = android.util.Base64.decode(dbHeadPhotoBase64Str.getBytes(), android.util.Base64.DEFAULT);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(headPhotoByteArr);
					// The file name uses whatever login name ApplicationUtils holds when this line
					// runs, e.g. "alias_headphoto.jpg".
					NetTool.sendDrawable(APIUtil.USER_HEAD_PHOTO, byteArrayInputStream, app.getLoginName()+"_headphoto.jpg", sp);
				} 
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Sends the nickname to the profile-edit endpoint through a cookie-based post that uses the
	 * same preferences.
	 */
	class UpdateAlias extends Thread {
		String alias;
		
		public UpdateAlias(String alias) {
			this.alias = alias;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("alias", alias);
			params.add(basicNameValuePair1);
			try {
				String retStr = NetTool.doCookiePost(APIUtil.USERINFO_EDIT, params, sp);
				Log.i("alias retStr", retStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Server login for a third-party account. It sends the platform id as "userid2" plus the
	 * source name, and on success reports to the given handler on the main thread.
	 */
	class LoginThread extends Thread{
		private String id, source;
		private Handler handler;
		
		public LoginThread(String id, String source, Handler handler) {
			this.id = id;
			this.source = source;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("userid2", id);
			BasicNameValuePair basicNameValuePair3 = new BasicNameValuePair("source", source);

			params.add(basicNameValuePair1);
			params.add(basicNameValuePair3);
			
			try {
				String retStr = NetTool.doLoginPost(APIUtil.LOGIN, params, app, sp);
				System.out.println("login retStr = " + retStr);
				JSONObject jsonObject = new JSONObject(retStr);
				// optString gives "" when "level" is absent. parseInt then throws after the login
				// flag is set; the catch only prints it, so nothing is stored and no message is
				// sent.
				String level = jsonObject.optString("level");
				if (retStr.contains("success")) {
					app.setLoginFlag(true);
					app.setUserLevel(Integer.parseInt(level));
					SharedPreferences.Editor ed = sp.edit();
					// The platform id, not the nickname, becomes default_name.
					ed.putString("default_name", id);
					ed.putString("source", source);
					ed.putBoolean("AUTO_LOGIN", true);
					ed.commit();
					
					Message msg = new Message();
					msg.what = LOGIN_SUCCESS;
					handler.sendMessage(msg);
				} else{
					// Failure shows the same text as a wrong-password form login.
					runOnUiThread(new Runnable() {
						public void run() {
				 	        Toast.makeText(LoginActivity.this.getBaseContext(), "用户名或者密码错误", Toast.LENGTH_SHORT).show(); 
						}
					});
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	//登陆线程
	
	/**
	 * Takes token, expires_in and openid from the QQ reply, applies them to mTencent, and saves
	 * them to the QQ preferences. Any exception is swallowed, which leaves the session unset so
	 * ready() returns false.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				// Turns a lifetime in seconds into an absolute time in ms, e.g. "3600" at time T
				// becomes T + 3,600,000.
				expires = String.valueOf(System.currentTimeMillis() + Long.parseLong(expires) * 1000);
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				SharedPreferences.Editor editor = getSharedPreferences(PreferManager.QQ_PREFERENCE_NAME, Context.MODE_PRIVATE).edit(); 
				editor.putString(PreferManager.QQ_TOKEN, token);  
				editor.putString(PreferManager.QQ_OPEN_UID, openId);  
				editor.putString(PreferManager.QQ_EXPIRES_IN, expires);
				editor.commit();
			}
			
		} catch(Exception e) {
		}
	}
	
	/**
	 * 判断是否登录成功
	 * 
	 * @param context
	 * @return
	 */
	public static boolean ready(Context context) {
		boolean ready = false;

		// Returns false silently if no Tencent instance exists yet.
		if (mTencent == null) {
			return false;
		}
		
		// Needs a valid session and a non-null openid; failure also shows a toast.
		ready = mTencent.isSessionValid() && mTencent.getQQToken().getOpenId() != null;
		if (!ready){
			Toast.makeText(context, "login and get openId first, please!", Toast.LENGTH_SHORT).show();
		}
		return ready;
	}
	
	DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener(){

        @Override

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        	boolean returnValue = false;
        	// Back-key down dismisses the dialog and returns false so the key stays unconsumed.
        	// Every other key event, back-key up included, returns true and is swallowed.
        	if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getKeyCode()==KeyEvent.KEYCODE_BACK ){
        		progressDialog.dismiss();
        		returnValue = false;
        	}else{
        		returnValue = true;
        	}
			return returnValue;
        }

	};

	private ImageButton ibSinalogin;
	private ImageButton ibQQlogin;
	/**
	 * Null until the Weibo button is first clicked; onActivityResult checks for that.
	 */
	private SsoHandler mSsoHandler;
	private LogOutRequestListener mLogoutListener = new LogOutRequestListener();
}
