/*
 * Shows the signed-in user's replies in a pull-to-refresh list, with a header for login name and
 * avatar, and lets the user delete a reply or set a new avatar. getUserComment fetches page 1 on a
 * worker thread, parses the JSON into Reply objects and posts them to handler. handler refills the
 * shared reply list and binds UserReplyAdapter; getMoreReply asks for currentPage + 1 and handler2
 * appends the result. Avatar changes go through the popup, then a camera or gallery pick, then a
 * crop, then getImageToView, which stores a base64 JPEG in the "userInfo" preferences and uploads
 * it. reply, currentPage and totalPage are written on worker threads or handlers and read on the
 * UI thread.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obvozo.controller.XListView;
import com.obvozo.controller.XListView.IXListViewListener;
import com.obvozo.entity.Reply;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;
import com.obvozo.view.UserHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the click listener for header, footer and layout buttons, and as the XListView
 * callback for pull-down refresh and pull-up load.
 */
public class UserActivity extends Activity implements OnClickListener,
		IXListViewListener {
	private ApplicationUtils app;
	private XListView lvUser;
	private TextView tvLogin, tvNoTucao;
	private ImageView ivBackground, ivUserPhoto;
	private Button btnLoadMore, btnNotlogin, btnRefresh;
	/**
	 * One list instance is shared by handler, handler2, the adapter, the item-click dialog and
	 * TucaoListener. The adapter keeps this same reference, so the list is cleared and refilled in
	 * place rather than replaced.
	 */
	private List<Reply> reply;
	/**
	 * The "userInfo" preferences hold the auto-login flag, the default name and password and the
	 * base64 avatar. They are also handed to NetTool for cookie-carrying posts.
	 */
	private SharedPreferences sp;

	private int currentPage;// 当前内容页面
	/**
	 * Written on worker threads from the response's "page_count", or 0 when that key is absent;
	 * the handlers compare it with currentPage to decide whether more pages exist.
	 */
	private int totalPage;// 总页面
	/* 用来标识请求照相功能的activity */
	private static final int CAMERA_REQUEST_CODE = 1;
	/**
	 * Holds the time of the last back press in milliseconds. It starts at 0, so the first press
	 * always counts as more than 2000 ms ago.
	 */
	private long mExitTime = 0;
	// 拍照时创建的以当前时间为名称的文件
	private File file;
	private View footerView;
	private UserHeader userHeader;

	private String path = "";
	/* 用来标识请求gallery的activity */
	private static final int IMAGE_REQUEST_CODE = 0;
	/* 用来标识请求裁剪图片的activity */
	private static final int RESULT_REQUEST_CODE = 2;

	/**
	 * All three are built in onCreate on the UI thread, so their handleMessage runs there. handler
	 * takes first-page results, handler2 takes next-page results and handler3 resets the avatar.
	 */
	private Handler handler, handler2, handler3;
	/**
	 * Built from APIUtil.WEB plus the "avatar" path returned by the user-info request in onCreate.
	 */
	private String avatarUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		// Inflated with no parent and added as the list footer; it carries the load-more button.
		this.footerView = getLayoutInflater().inflate(
				R.layout.bottom_load_more, null);

		app = (ApplicationUtils) getApplication();
		sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);

		btnNotlogin = (Button) findViewById(R.id.button_user_notlogin);
		tvNoTucao = (TextView) findViewById(R.id.textView_user_noTucao);

		lvUser = (XListView) findViewById(R.id.lvUser);

		btnRefresh = (Button) findViewById(R.id.button_post_fresh);

		this.userHeader = new UserHeader(getBaseContext());

		// The header goes in before any adapter is set, since older platforms reject addHeaderView
		// after setAdapter. Headers also shift item positions, which the item-click check accounts
		// for.
		lvUser.addHeaderView(userHeader);
		tvLogin = userHeader.getTvLogin();
		ivUserPhoto = userHeader.getIvUserPhoto();
		ivBackground = userHeader.getIvBackground();

		this.btnLoadMore = (Button) footerView.findViewById(R.id.btnLoadMore);

		lvUser.addFooterView(footerView);

		// Pull-up loading starts enabled and is switched on or off by the handlers once page
		// counts are known.
		lvUser.setPullLoadEnable(true);
		lvUser.setXListViewListener(this);

		tvLogin.setText(app.getLoginName());

		ivBackground.setOnClickListener(this);
		ivUserPhoto.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		btnNotlogin.setOnClickListener(this);
		btnLoadMore.setOnClickListener(this);

		// A missing key counts as true. Login runs on its own thread because it performs a network
		// post.
		if (sp.getBoolean("AUTO_LOGIN", true)) {// 自动登录

			new Thread(new Runnable() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					String oriDefaultName = sp.getString("default_name", "");
					map.put("name", oriDefaultName);
					map.put("password", sp.getString("default_password", ""));
					map.put("source", "tucao");

					try {
						String retStr = NetTool.sendPostRequest(
								APIUtil.LOGIN,
								map, "utf-8");
						// "level" is read before the success test. If the key is missing or not
						// numeric, the exception is caught and the login state is left unchanged.
						JSONObject obj = new JSONObject(retStr);
						String level = obj.getString("level");
						// Success is detected by the substring "success" appearing anywhere in the
						// raw response.
						if (retStr.contains("success")) {
							app.setLoginName(sp.getString("default_name", ""));
							app.setLoginFlag(true);
							app.setUserLevel(Integer.parseInt(level));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		// Being offline only shows a toast and the not-logged-in button; the requests below are
		// still started.
		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接",
					Toast.LENGTH_SHORT).show();
			this.btnNotlogin.setVisibility(View.VISIBLE);
		}

		// Every message first stops the refresh indicators. Only what == 1 carries data;
		// getUserComment sends what == 0 when its request or parsing fails.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				onLoad();
				if (msg.what == 1) {

					List<Reply> temp = (List<Reply>) msg.obj;
					System.out.println("temp replies = " + temp);

					if (reply == null)
						reply = new ArrayList<Reply>();

					// This handler only ever receives page 1, so the counter restarts at 1. For
					// example, with page_count 3, 1 < 3 keeps load-more on; with page_count 1 or 0
					// it is turned off.
					currentPage = 1;

					if (currentPage < totalPage) {
						lvUser.setPullLoadEnable(true);
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						lvUser.setPullLoadEnable(false);
						btnLoadMore.setVisibility(View.GONE);
					}

					// Emptied in place so the adapter, which holds this same list, sees the new
					// contents.
					if (reply != null)
						reply.removeAll(reply);

					// temp is null when the response had no "result" array; in that case the
					// no-replies text is shown.
					if( temp == null || temp.size() == 0 ) {
						tvNoTucao.setVisibility(View.VISIBLE);
					} else {
						tvNoTucao.setVisibility(View.GONE);
						reply.addAll(temp);
					}
					
					
					lvUser.setVisibility(View.VISIBLE);

					// An adapter is built only for a logged-in user. Each load creates a new
					// adapter over the same reply list.
					if (app.isLogin()) {
						UserActivity.this.adapter = new UserReplyAdapter(
								UserActivity.this, reply);
						lvUser.setAdapter(adapter);
					}

					lvUser.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							// List positions count the header views first. With h headers,
							// position h maps to reply index 0, and positions past the last reply,
							// such as the footer, are ignored.
							if (position < lvUser.getHeaderViewsCount() || position - lvUser.getHeaderViewsCount() >= reply.size())
								return; // 头部或底部视图不是回复
							// The dialog is shown first so that its window exists; only then can
							// its content be replaced with the custom delete layout.
							final AlertDialog dialog = new AlertDialog.Builder(
									UserActivity.this).create();
							dialog.show();
							Window window = dialog.getWindow();
							window.setContentView(R.layout.dialog_delete);

							WindowManager.LayoutParams lp = window
									.getAttributes();
							lp.x = 0;
							lp.y = 0;
							window.setAttributes(lp);

							window.findViewById(R.id.dialog_delete_delete)
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// The delete request runs on a worker thread. position
											// is captured final, and the reply id is read when the
											// thread runs, after the dialog has been dismissed.
											new Thread(new Runnable() {

												@Override
												public void run() {
													List<NameValuePair> params = new ArrayList<NameValuePair>();
													params.add(new BasicNameValuePair(
															"tucaoid",
															reply.get(
																	position - lvUser.getHeaderViewsCount())
																	.getId()
																	+ ""));
													Log.i("tucaoid",
															reply.get(
																	position - lvUser.getHeaderViewsCount())
																	.getId()
																	+ "");

													try {
														String retStr = NetTool.doCookiePost(
																APIUtil.MESSAGE_DELETE,
																params, sp);
														Log.i("delete retstr",
																retStr);
														if (retStr
																.contains("success")) {
															// Toasts are posted back to the UI thread because
															// the worker thread has no looper.
															runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			getBaseContext(),
																			"已删除",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														} else {
															runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			getBaseContext(),
																			"删除失败，请稍后重试",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});
														}
													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											}).start();
											// The dialog closes at once and does not wait for the
											// server's answer.
											dialog.dismiss();
										}
									});
							window.findViewById(R.id.dialog_delete_cancel)
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();

										}
									});

						}
					});

					// Any successful page-1 result hides the not-logged-in button.
					btnNotlogin.setVisibility(View.GONE);
					
				}
			}
		};

		// getMoreReply posts here only on success, with what == 1.
		handler2 = new Handler() {
			public void handleMessage(Message msg) {
				onLoad();
				if (msg.what == 1) {

					@SuppressWarnings("unchecked")
					List<Reply> temp = (List<Reply>) msg.obj;

					if (reply == null)
						reply = new ArrayList<Reply>();

					// For example, with currentPage 1 and totalPage 3, fetching page 2 makes
					// currentPage 2, which is under 3, so the button stays. The next fetch makes
					// 3, which disables pull-up loading and hides the button.
					currentPage++;

					if (currentPage < totalPage) {
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						lvUser.setPullLoadEnable(false);
						btnLoadMore.setVisibility(View.GONE);
					}
					if (temp != null)
						reply.addAll(temp);

					// When no adapter exists yet, for instance because the user was logged out at
					// the first load, the new items are stored but not displayed.
					if (adapter != null)
						adapter.notifyDataSetChanged();

					lvUser.setSelection(lvUser.getSelectedItemPosition());
				}
			}
		};

		// Reached from the upload thread in getImageToView when the server reports an error; it
		// puts the camera placeholder back on the avatar view.
		handler3 = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ivUserPhoto
							.setBackgroundResource(R.drawable.button_usercamera);
				}
			}
		};

		// Both calls come after the handlers are assigned, because the worker threads post to
		// them.
		getUserComment();
		setHeadPhoto();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The body carries a single empty name/value pair.
					params.add(new BasicNameValuePair("", ""));
					String retStr = NetTool.doCookiePost(
							APIUtil.USERINFO_SHOW,
							params, sp);
					JSONObject obj = new JSONObject(retStr);
					avatarUrl = APIUtil.WEB
							+ obj.getString("avatar");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// The refresh button reloads only for a logged-in user.
		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isLogin())
					getUserComment();

			}
		});
	}

	/**
	 * 恢复Activity时更新登录名和头像
	 */
	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so on first start a logged-in user gets a
		// page-1 request from here as well as the one started in onCreate.
		super.onResume();
		tvLogin.setText(app.getLoginName());
		if (app.isLogin())
			getUserComment();
		if (!app.isLogin()) {
			ivUserPhoto.setBackgroundResource(R.drawable.button_usercamera);
			this.btnNotlogin.setVisibility(View.VISIBLE);
		} else {
			String headPhotoBase64 = sp.getString("user_head_photo", "");// 获得本地已设定的头像
			if (!headPhotoBase64.equals("")) {
				byte[] imgByte = Base64.decode(headPhotoBase64.getBytes(),
						Base64.DEFAULT);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						imgByte);
				ivUserPhoto.setImageDrawable(Drawable.createFromStream(
						inputStream, "user_head_photo"));// 更新UI显示
			}
		}
		setHeadPhoto();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called at the start of every handler message, so the refresh indicators stop on both success
	 * and failure results.
	 */
	private void onLoad() {
		lvUser.stopRefresh();
		lvUser.stopLoadMore();
		lvUser.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {

		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接",
					Toast.LENGTH_SHORT).show();
			lvUser.stopRefresh();
			lvUser.stopLoadMore();
		} else {
			// The list is emptied before the request; handler clears it again when the new page 1
			// arrives.
			if (this.reply != null)
				this.reply.clear();
			currentPage = 1;
			getUserComment();

		}
	}

	@Override
	public void onLoadMore() {

		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接",
					Toast.LENGTH_SHORT).show();
			lvUser.stopRefresh();
			lvUser.stopLoadMore();
		} else {
			// Runs when the user pulls up at the list end; it shares its path with the footer
			// button.
			getMoreReply();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id across the header views, the footer button and the activity's own
		// buttons.
		switch (v.getId()) {
		case R.id.button_user_notlogin:
			if (app.isLogin())
				getUserComment();
			else {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
			break;
		case R.id.btnLoadMore:
			getMoreReply();
			break;
		case R.id.imageView_headeruser_bg:
			Toast.makeText(getBaseContext(), "暂不支持更换背景", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.imageView_headeruser_usercamera:
			// 添加上传头像
			new PopupWindows(UserActivity.this, lvUser);
			break;
		case R.id.textView_headeruser_login:
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 重写Activity的按键处理方法。 对返回键进行两次退出检测，函数的返回值表示是否处理事件，
	 * 返回键时总是返回true， 所以，无论是否经过两次检测的判断， 都不再进行事件的重新传递。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断是否在两秒之内连续点击返回键，是，则退出，否则，不退出
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(UserActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				// 将系统当前时间记录下来，做为下次判断的时间点
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// The back key is always consumed, so a first press never closes the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A logged-out user gets the camera placeholder. Otherwise the stored base64 JPEG is decoded
	 * into a drawable; an empty string means no avatar is saved, and the view is left as it is.
	 */
	public void setHeadPhoto() {
		if (!app.isLogin()) {
			ivUserPhoto.setBackgroundResource(R.drawable.button_usercamera);
			this.btnNotlogin.setVisibility(View.VISIBLE);
		} else {
			String headPhotoBase64 = sp.getString("user_head_photo", "");// 获得本地已设定的头像
			if (!headPhotoBase64.equals("")) {
				byte[] imgByte = Base64.decode(headPhotoBase64.getBytes(),
						Base64.DEFAULT);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						imgByte);
				ivUserPhoto.setImageDrawable(Drawable.createFromStream(
						inputStream, "user_head_photo"));// 更新UI显示
			}
		}

	}

	/*
	 * 从相机获取
	 */
	public void photo() {
		// 跳转到调用系统相机
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// The capture is written to a millisecond-named JPEG in an "obvoZo" folder on external
		// storage. The field keeps it because a camera given EXTRA_OUTPUT returns no image in its
		// result intent.
		file = new File(Environment.getExternalStorageDirectory()
				+ "/obvoZo/", String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		// Creates the folder if it does not exist, so the camera has a place to write.
		file.getParentFile().mkdirs();
		path = file.getPath();

		Uri imageUri = Uri.fromFile(file);

		// 指定照相机拍照后存储路径
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, CAMERA_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both gallery and camera results feed the crop step, and the crop result goes to
		// getImageToView.
		switch (requestCode) {
		case IMAGE_REQUEST_CODE: // 从相册获取
			// A cancelled gallery pick usually returns null data, which is skipped here.
			if (data != null)
				startPhotoZoom(data.getData());
			break;

		case CAMERA_REQUEST_CODE: // 拍照
			// The camera result is checked by resultCode, because its data intent may be null when
			// EXTRA_OUTPUT was set.
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(file));
			break;

		case RESULT_REQUEST_CODE:
			if (data != null)
				getImageToView(data);
			break;
		}
	}

	public void startPhotoZoom(Uri uri) {

		// Asks for a square 1:1 crop of 320 by 320 pixels. With "return-data" set, the bitmap
		// comes back in the result extras under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Shows the cropped bitmap at once, then on a worker thread compresses it to a JPEG at quality
	 * 50 and base64-encodes it. It commits the string to preferences, reads it back and uploads it
	 * as loginName + "_headphoto.jpg".
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			final Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			ivUserPhoto.setImageDrawable(drawable);
			if (photo != null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Editor editor = sp.edit();
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							photo.compress(Bitmap.CompressFormat.JPEG, 50,
									outputStream);
							String imgBase64 = new String(Base64.encode(
									outputStream.toByteArray(),
									Base64.DEFAULT));
							editor.putString("user_head_photo", imgBase64);
							// commit writes synchronously, which is acceptable here because this
							// runs on the worker thread; the read-back below relies on it being
							// stored.
							editor.commit();

							String headPhotoBase64 = sp.getString(
									"user_head_photo", "");// 获得本地已设定的头像
							if (!headPhotoBase64.equals("")) {
								byte[] imgByte = Base64.decode(
										headPhotoBase64.getBytes(),
										Base64.DEFAULT);
								ByteArrayInputStream inputStream = new ByteArrayInputStream(
										imgByte);
								String retStr = NetTool.sendDrawable(
										APIUtil.USER_HEAD_PHOTO,
										inputStream,
										app.getLoginName() + "_headphoto.jpg",
										sp);

								// "error" is checked before "success". A response containing
								// neither gives no toast and keeps the stored avatar.
								if (retStr.contains("error")) {
									editor.putString("user_head_photo", "");
									editor.commit();
									Message msg = new Message();
									msg.what = 1;
									// The avatar view cannot be touched from this thread, so the
									// reset goes through handler3.
									handler3.sendMessage(msg);
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "头像设定失败",
													Toast.LENGTH_SHORT).show();
										}
									});
								} else if (retStr.contains("success")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "头像设定成功",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 获得评论
	 */
	public void getUserComment() {
		// Always requests page 1, with five items per page and five comments. The result goes to
		// handler, and any failure sends what == 0 so the refresh indicators still stop.
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				NameValuePair pair = new BasicNameValuePair("page_num", "1"); // 分页
				NameValuePair pageSizePair = new BasicNameValuePair(
						"page_size", "5");
				NameValuePair commentNumPair = new BasicNameValuePair(
						"comment_num", "5");

				params.add(pair);
				params.add(pageSizePair);
				params.add(commentNumPair);
				try {
					String retStr = NetTool.doCookiePost(
							APIUtil.USER_COMMENT,
							params, sp);

					System.out.println("userActivity retStr = " + retStr);

					JSONObject obj = new JSONObject(retStr);
					// A missing "result" key leaves replies null, which handler shows as the
					// no-replies state.
					JSONArray arr = obj.has("result") ? obj
							.getJSONArray("result") : null;
					List<Reply> replies = null;
					if (arr != null) {
						replies = new ArrayList<Reply>();
						for (int i = 0; i < arr.length(); i++) {
							replies.add(Reply.jsonStrToObj(arr.getJSONObject(i)
									.toString()));
						}
					}

					// A missing "page_count" gives 0; then currentPage 1 is not below it, so
					// load-more is hidden.
					totalPage = obj.has("page_count") ? obj
							.getInt("page_count") : 0;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = replies;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void getMoreReply() {
		// The button is hidden while the request runs, and handler2 shows it again only if pages
		// remain.
		btnLoadMore.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// currentPage is read when the thread runs. For example, with currentPage 2 this
				// requests "3".
				params.add(new BasicNameValuePair("page_num", (currentPage + 1)
						+ ""));
				params.add(new BasicNameValuePair("page_size", "5"));

				try {
					String retStr = NetTool.doCookiePost(
							APIUtil.USER_COMMENT,
							params, sp);
					JSONObject obj = new JSONObject(retStr);
					JSONArray arr = obj.has("result") ? obj
							.getJSONArray("result") : null;
					List<Reply> replies = null;
					if (arr != null) {
						replies = new ArrayList<Reply>();
						for (int i = 0; i < arr.length(); i++) {
							replies.add(Reply.jsonStrToObj(arr.getJSONObject(i)
									.toString()));
						}
					}

					totalPage = obj.has("page_count") ? obj
							.getInt("page_count") : 0;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = replies;
					handler2.sendMessage(msg);

				} catch (Exception e) {
					// Failures are only logged here; no message is sent to handler2.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Opens MessageInfoActivity with the tucao details of one reply. position is the adapter
	 * index, with no header offset, and the reply is looked up at click time.
	 */
	private class TucaoListener implements OnClickListener {
		int position;

		public TucaoListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserActivity.this,
					MessageInfoActivity.class);
			Bundle bundle = new Bundle();

			Reply item = reply.get(position);
			bundle.putString("username", item.getTucao().getUser().getAlias());
			bundle.putString("datetime", item.getTucao().getPubTime());
			bundle.putString("content", item.getTucao().getContent());
			bundle.putString("comment_num", item.getTucao().getCommentNum()
					+ "");
			bundle.putString("tucaoid", item.getTucao().getId() + "");

			intent.putExtras(bundle);
			startActivity(intent); // 启动新Activity
		}
	}

	/**
	 * Stays null until a page-1 result arrives while the user is logged in.
	 */
	private UserReplyAdapter adapter;

	/**
	 * Uses the view-holder pattern: each recycled row stores its ReplyHolder as a tag, and the
	 * holder field is reset on every getView call.
	 */
	private class UserReplyAdapter extends BaseAdapter {
		private class ReplyHolder {
			private TextView username, pubTime, tucao, content;
			private CheckBox cbBomb, cbHeart;
		}

		private Context context;
		private List<Reply> replies;
		private LayoutInflater listContainer;
		private ReplyHolder holder;

		private UserReplyAdapter(Context context, List<Reply> replies) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.replies = replies;
		}

		public int getCount() {
			return replies == null ? 0 : replies.size();
		}

		public Object getItem(int position) {
			// Positions past the end of the list return null instead of throwing.
			return replies == null ? null : (replies != null
					&& replies.size() - 1 >= position ? replies.get(position)
					: null);
		}

		public long getItemId(int position) {
			return replies == null ? 0 : (replies != null
					&& replies.size() - 1 >= position ? replies.get(position)
					.getId() : 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				this.holder = new ReplyHolder();
				convertView = listContainer.inflate(R.layout.item_user_reply,
						null);
				this.holder.username = (TextView) convertView
						.findViewById(R.id.textView_userReply_username);
				this.holder.pubTime = (TextView) convertView
						.findViewById(R.id.textView_userReply_datetime);
				this.holder.tucao = (TextView) convertView
						.findViewById(R.id.textView_userReply_tucao);
				this.holder.content = (TextView) convertView
						.findViewById(R.id.textView_userReply_content);
				this.holder.cbBomb = (CheckBox) convertView
						.findViewById(R.id.checkBox_userReply_bomb);
				this.holder.cbHeart = (CheckBox) convertView
						.findViewById(R.id.checkBox_userReply_heart);

				convertView.setTag(holder);
			} else
				this.holder = (ReplyHolder) convertView.getTag();

			Reply item = replies.get(position);

			this.holder.username.setText(item.getUser().getAlias());
			this.holder.pubTime.setText(item.getPubTime());
			this.holder.tucao.setText(item.getTucao().getContent());
			this.holder.content.setText(item.getContent());
			this.holder.cbHeart.setText(String.valueOf(item.getLikeNum()));
			this.holder.cbBomb.setText(String.valueOf(item.getUnlikeNum()));
			// A new listener is attached on every bind, so a recycled row never keeps the index of
			// the reply it showed before.
			holder.tucao.setOnClickListener(new TucaoListener(position));
			return convertView;
		}
	}

	/**
	 * Builds and shows itself in the constructor: a full-screen panel at the bottom of the anchor
	 * view with animated entry.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {

			View view = View
					.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_platform_in));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			// A non-null background lets a touch outside the panel or the back key dismiss the
			// popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					photo();
					dismiss();
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Gallery picks come back through onActivityResult under IMAGE_REQUEST_CODE;
					// startActivityForResult here is the enclosing activity's method.
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery
							.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,
							IMAGE_REQUEST_CODE);
					dismiss();
				}
			});
			bt3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}
}
