/*
 * Lets the user write a message and post it. Empty text is refused with a toast. Otherwise a
 * worker thread sends the text as the content field through NetTool.doCookiePost, which attaches
 * the session cookie kept in the userInfo preferences. A toast then reports the result, and the
 * screen closes on success.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 发表吐槽
 */
public class MessageWriteActivity extends Activity implements View.OnClickListener {
	private Button btnBack, btnSend;
	private EditText etContent;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagewrite);
		// The cookie post reads its session cookie from this file, so it must be the file the
		// login request saved the cookie into.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		btnBack = (Button) findViewById(R.id.button_messageWrite_back);
		btnSend = (Button) findViewById(R.id.button_messageWrite_send);
		etContent = (EditText) findViewById(R.id.editText_messageWrite);

		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_messageWrite_back:
			finish();
			break;
		case R.id.button_messageWrite_send:
			final String content = etContent.getText().toString();// content字段
			// Only the exact empty string is refused; text made only of spaces is still sent.
			if (content.equals("")) {
				Toast.makeText(getBaseContext(), "吐槽内容不能为空", Toast.LENGTH_SHORT)
						.show();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("content", content));
						try {
							String retStr = NetTool.doCookiePost(APIUtil.MESSAGE_WRITE,
									params, sp);
							Log.i("messageWrite retStr", retStr);
							// Success is judged by a substring match on the reply text, not by
							// parsing it.
							if (retStr.contains("success")) {
								// Toast needs a Looper on the calling thread, and this worker
								// thread has none. One is prepared here, and loop() keeps it
								// running so the toast can be delivered.
								Looper.prepare();
								Toast.makeText(getBaseContext(), "发布成功",
										Toast.LENGTH_SHORT).show();
								finish();
								Looper.loop();
							} else {
								Looper.prepare();
								Toast.makeText(getBaseContext(), "发布失败，请稍后重试",
										Toast.LENGTH_SHORT).show();
								Looper.loop();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			break;
		}
	}
}
