/*
 * Fetches the newest notice on a background thread, shows its content with an unread marker, and
 * opens the detail screen when its row is tapped. The worker stores the parsed Notice in a field
 * before sending message 1. The Handler then reads that field on the UI thread, so it is never
 * null there. Until a fetch succeeds, notice stays null and tapping the row does nothing.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvozo.entity.Notice;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NotificationActivity extends Activity implements View.OnClickListener {
	
	private Notice notice;
	private SharedPreferences sp;
	private Button btnBack;
	private TextView tvNoticeTitle;
	private ImageView ivNoticeNew;
	private LinearLayout llNotice;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		btnBack = (Button) findViewById(R.id.button_notification_back);
		tvNoticeTitle = (TextView) findViewById(R.id.textView_notification_title2);
		ivNoticeNew = (ImageView) findViewById(R.id.imageView_notification_new);
		llNotice = (LinearLayout) findViewById(R.id.linearLayout_notification_1);
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					// The row title shows the notice content, not a separate title field.
					tvNoticeTitle.setText(notice.getContent());
					if(notice.getStatus()==0)  //如果获取到的通知未读
						ivNoticeNew.setVisibility(View.VISIBLE);
					else
						ivNoticeNew.setVisibility(View.GONE);
				}
			}
		};
		
		btnBack.setOnClickListener(this);
		llNotice.setOnClickListener(this);

		/*获取最新通知*/
		new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add( new BasicNameValuePair("page_num", "1" ));
				pairs.add( new BasicNameValuePair("page_size", "5" ));
				try {
					String retStr = NetTool.doCookiePost(APIUtil.NOTICE, pairs, sp);
					// Takes element 0 of the "result" array. A missing key, an empty array or bad
					// JSON throws and is caught below, leaving notice null.
					notice = Notice.jsonStrToObj(new JSONObject(retStr).getJSONArray("result").getJSONObject(0).toString());
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_notification_back:  //返回按钮
				finish();
				break;
			case R.id.linearLayout_notification_1:  //点击进入通知详细界面
				// Guards against taps before the background fetch has stored a notice.
				if(notice!=null){
					Intent intent = new Intent(NotificationActivity.this, NoticeDetailActivity.class);
					// Appending "" turns the id into the string extra that NoticeDetailActivity
					// reads with getStringExtra.
					intent.putExtra("messageid", notice.getId() + "");
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}

}
