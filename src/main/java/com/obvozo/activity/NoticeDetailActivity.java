/*
 * Opens a notice's detail screen and, on a background thread, tells the server that the notice
 * whose id came in the "messageid" extra has been read. The request sends the "userInfo"
 * preferences to NetTool.doCookiePost, as the notice fetch does. Failures are only logged.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoticeDetailActivity extends Activity {
	
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticedetail);
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		findViewById(R.id.button_noticedetail_back).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}); //返回键
		
		//设置通知已经阅读
		new Thread( new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// The id arrives as a string, put there by NotificationActivity from the notice's
				// numeric id.
				pairs.add( new BasicNameValuePair("messageid", getIntent().getStringExtra("messageid")) );
				try {
					NetTool.doCookiePost(APIUtil.NOTICE_READ, pairs, sp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
