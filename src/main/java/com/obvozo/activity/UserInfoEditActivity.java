/*
 * Edits the logged-in user's nickname, email, phone and optionally password by posting alias,
 * email, phone and password fields with the saved cookies to APIUtil.USERINFO_EDIT. Field texts
 * are read on the UI thread into final locals. A background thread then makes a profile-only
 * update, a password change checked against the default_password value in sp, or shows a toast
 * explaining why nothing was sent. A response containing "success" shows a toast and closes the
 * screen.
 */
package com.obvozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

public class UserInfoEditActivity extends Activity implements View.OnClickListener {
	private ApplicationUtils app;
	private Button btnBack, btnComplete;
	private EditText etNickname, etEmail, etPhone, etOldPassword,
			etNewPassword1, etNewPassword2;
	private SharedPreferences sp;

	@SuppressLint("WorldReadableFiles")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_edit);
		
		app = ((ApplicationUtils) getApplication());
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		btnBack = (Button) findViewById(R.id.button_userInfo_edit_back);
		etNickname = (EditText) findViewById(R.id.editText_userInfo_edit_username);
		etEmail = (EditText) findViewById(R.id.editText_userInfo_edit_email);
		etPhone = (EditText) findViewById(R.id.editText_userInfo_edit_phone);
		etOldPassword = (EditText) findViewById(R.id.editText_userInfo_edit_oldpassword);
		etNewPassword1 = (EditText) findViewById(R.id.editText_userInfo_edit_newpassword1);
		etNewPassword2 = (EditText) findViewById(R.id.editText_userInfo_edit_newpassword2);
		btnComplete = (Button) findViewById(R.id.button_userInfo_edit_complete);
		etNickname.setFocusableInTouchMode(true);
		etNickname.requestFocus();
		// Same delayed keyboard as the other forms, but shown after 998 ms.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etNickname
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(
						etNickname, 0);
				timer.cancel();
			}
		}, 998);

		btnBack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_userInfo_edit_back:
			finish();
			break;
		case R.id.button_userInfo_edit_complete:
			// Read here as final strings, so the background thread uses plain values rather than
			// reading the views.
			final String oldPassword = etOldPassword.getText().toString();
			final String newPassword1 = etNewPassword1.getText().toString();
			final String newPassword2 = etNewPassword2.getText().toString();
			final String nickName = etNickname.getText().toString();
			final String emailAdd = etEmail.getText().toString();
			final String phoneNum = etPhone.getText().toString();
			// A login name equal to ApplicationUtils.USER_NAME gets the login prompt, and no
			// request is sent.
			if (app.getLoginName().equals(ApplicationUtils.USER_NAME)) {
				Toast.makeText(getBaseContext(), "请您先登录", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
					Toast.makeText(getBaseContext(), "请检查网络设置",
							Toast.LENGTH_SHORT).show();
					// break leaves the switch without starting the thread.
					break;
				} else {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// All three password fields empty means a profile-only edit.
							if (oldPassword.equals("")
									&& newPassword1.equals("")
									&& newPassword2.equals("")) {
								if (nickName.equals("") && emailAdd.equals("")
										&& phoneNum.equals("")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "请填写资料",
													Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
									BasicNameValuePair bnvp1 = new BasicNameValuePair(
											"alias", nickName);
									BasicNameValuePair bnvp2 = new BasicNameValuePair(
											"email", emailAdd);
									BasicNameValuePair bnvp3 = new BasicNameValuePair(
											"phone", phoneNum);
									// The password is sent empty in a profile-only edit. Alias,
									// email and phone are sent as typed, even when some of them
									// are empty.
									BasicNameValuePair bnvp4 = new BasicNameValuePair(
											"password", "");

									params.add(bnvp1);
									params.add(bnvp2);
									params.add(bnvp3);
									params.add(bnvp4);

									try {
										String retStr = NetTool
												.doCookiePost(
														APIUtil.USERINFO_EDIT,
														params, sp);
										if (retStr.contains("success")) {
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(getBaseContext(),
															"修改成功", Toast.LENGTH_SHORT)
															.show();
												}
											});
											finish();
										} else {
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(getBaseContext(),
															"修改失败", Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
										System.out
												.println("userinfo_edit retStr = "
														+ retStr);
									} catch (Exception e) {
										// Exceptions are only printed, and no toast appears.
										e.printStackTrace();
									}
								}
							} else if (oldPassword.equals(sp.getString(
									"default_password", ""))) {
								// This runs before the match test, so old "abc" with new entries
								// "abc" and "xyz" gives the same-password toast, not the mismatch
								// toast.
								if (oldPassword.equals(newPassword1)
										|| oldPassword.equals(newPassword2)) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "新密码和原密码相同",
													Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									// Only a non-empty new password typed the same twice is sent,
									// together with the profile fields.
									if (newPassword1.equals(newPassword2)
											&& !newPassword1.equals("")) {
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										BasicNameValuePair bnvp1 = new BasicNameValuePair(
												"alias", nickName);
										BasicNameValuePair bnvp2 = new BasicNameValuePair(
												"email", emailAdd);
										BasicNameValuePair bnvp3 = new BasicNameValuePair(
												"phone", phoneNum);
										BasicNameValuePair bnvp4 = new BasicNameValuePair(
												"password", newPassword1);

										params.add(bnvp1);
										params.add(bnvp2);
										params.add(bnvp3);
										params.add(bnvp4);

										try {
											String retStr = NetTool
													.doCookiePost(
															APIUtil.USERINFO_EDIT,
															params, sp);
											if (retStr.contains("success")) {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(getBaseContext(),
																"修改成功",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
												finish();
											} else {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(getBaseContext(),
																"修改失败",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
											}
											System.out
													.println("userinfo_edit retStr = "
															+ retStr);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (newPassword1.equals("")
											&& newPassword2.equals("")) {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getBaseContext(),
														"请输入新密码", Toast.LENGTH_SHORT)
														.show();
											}
										});
									} else {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getBaseContext(),
														"两次输入的密码不相同",
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							} else {
								// An old password that does not match the stored value sends
								// nothing.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "原密码不正确",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					t.start();
				}
				break;
			}
		}
	}
}
