/*
 * Registers a new account. onClick checks the username and both password fields on the UI thread
 * and then checks for a network. It then posts the name, the password and a fixed source value to
 * APIUtil.REGISTER on a background thread. The response text decides which toast appears, and a
 * successful registration closes the screen.
 */
package com.obvozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private Button btnBack, btnRegister;
	private EditText etUsername, etPassword1, etPassword2;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		btnBack = (Button) findViewById(R.id.button_register_back);
		btnRegister = (Button) findViewById(R.id.button_register_register);
		etUsername = (EditText) findViewById(R.id.editText_register_username);
		etPassword1 = (EditText) findViewById(R.id.editText_register_password1);
		etPassword2 = (EditText) findViewById(R.id.editText_register_password2);
		etUsername.setFocusableInTouchMode(true);
		etUsername.requestFocus();
		// Shows the keyboard for the username field after a 300 ms delay; the task cancels its own
		// timer after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etUsername
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(
						etUsername, 0);
				timer.cancel();
			}
		}, 300);

		btnBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_register_back:
			finish();
			break;
		case R.id.button_register_register:
			// 注册时的用户名和密码处理
			if (!etPassword1.getText().toString()
					.equals(etPassword2.getText().toString())
					|| etPassword1.getText().toString().equals("")
					|| etUsername.getText().toString().equals("")) {
				if (etUsername.getText().toString().equals("")
						|| etPassword1.getText().toString().equals("")
						|| etPassword2.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入用户名和密码",
							Toast.LENGTH_SHORT).show();
					// 注册时两次密码输入不一致，清除重新输入
				} else {
					Toast.makeText(getApplicationContext(), "两次输入的密码不相同",
							Toast.LENGTH_SHORT).show();
					etPassword1.setText("");
					etPassword2.setText("");
				}
			} else {
				if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
					Toast.makeText(getBaseContext(), "请检查网络连接",
							Toast.LENGTH_SHORT).show();
					// break leaves the switch, so no request is sent without a network.
					break;
				}

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", etUsername.getText().toString());
						map.put("password", etPassword1.getText().toString());
						// Sent as form fields with utf-8 encoding and, unlike the comment and
						// profile screens, without the saved cookies.
						map.put("source", "tucao");
						try {
							String retStr = NetTool.sendPostRequest(
									APIUtil.REGISTER,
									map, "utf-8");
							if (retStr.contains("success")) {
								// 注册成功，toast提示
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "注册成功",
												Toast.LENGTH_SHORT).show();
									}
								});
								finish();
							} else if (retStr.contains(etUsername.getText()
									.toString())) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "用户名已注册",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "注册失败",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
							System.out.println("register retstr = " + retStr);
						} catch (Exception e) {
							// Any exception from the request shows the same failure toast as an
							// unrecognised response.
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(), "注册失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				t.start();
			}
			break;
		default:
			break;
		}

	}
}
