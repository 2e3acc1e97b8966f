/*
 * Lets a user write a reply to one item, named by the tucaoId extra, optionally with a photo, and
 * sends it to APIUtil.MESSAGE_REPLY. Whether ivChoose is visible decides how the reply is sent. It
 * starts hidden and becomes visible only once onActivityResult loads a camera or gallery picture;
 * imagePath then holds that picture's file path. Sending runs on a background thread. A response
 * containing "success" shows a toast and closes the screen, and any other response shows a retry
 * toast.
 */
package com.obvozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.NetTool;
import com.obvozo.utils.PhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

public class PostCommentActivity extends Activity implements View.OnClickListener {
	private ApplicationUtils app;
	private Button btnBack, btnSend;
	private EditText etComment;
	private ImageView ivChoose;
	private SharedPreferences sp;
	/**
	 * Path of the picture to attach. takePhoto sets it before the camera opens, and a gallery
	 * result sets it from the MediaStore data column. It is read only when ivChoose is visible.
	 */
	private String imagePath = "";
	private String tucaoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postcomment);
		app = ((ApplicationUtils) getApplication());
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry tucaoId, which is sent as the tucaoid field of every reply.
		tucaoId = bundle.getString("tucaoId");

		btnBack = (Button) findViewById(R.id.button_postComment_back);
		btnSend = (Button) findViewById(R.id.button_postComment_send);
		ivChoose = (ImageView) findViewById(R.id.imageView_postComment_choose);
		etComment = (EditText) findViewById(R.id.editText_postComment);

		// Hidden at start, so a send without a picture goes down the plain-post path.
		ivChoose.setVisibility(View.GONE);
		etComment.setFocusableInTouchMode(true);
		etComment.requestFocus();
		// Shows the keyboard 300 ms after creation rather than immediately; the task cancels its
		// own timer, so the timer runs only once.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etComment
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(
						etComment, 0);
				timer.cancel();
			}
		}, 300);

		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_postComment_back:
			finish();
			break;
		case R.id.button_postComment_send:
			String content = etComment.getText().toString();// content字段

			// Only a fully empty string is rejected, so a comment made only of spaces is still
			// sent.
			if (content.equals("")) {
				Toast.makeText(getBaseContext(), "评论不能为空", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The network call runs off the UI thread, and results reach the user through
				// runOnUiThread toasts.
				Thread t = new Thread(new Runnable() {

					@SuppressLint("SimpleDateFormat")
					@Override
					public void run() {
						BasicNameValuePair bnvp1 = new BasicNameValuePair(
								"content", content);// content字段
						BasicNameValuePair bnvp2 = new BasicNameValuePair(
								"tucaoid", tucaoId);// tucaoid字段

						// Plain form post with the cookies kept in sp, used whenever no picture is
						// showing.
						if (!ivChoose.isShown()) {
							// 未选择图片，调用post方法
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(bnvp1);
							params.add(bnvp2);
							try {
								String retStr = NetTool
										.doCookiePost(
												APIUtil.MESSAGE_REPLY,
												params, sp);
								Log.i("messageWrite retStr", retStr);
								
								// Success is judged only by the response text containing
								// "success"; any other text gives the retry toast. An exception
								// skips both toasts and is only printed.
								if(retStr.contains("success")){
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "发布成功",
													Toast.LENGTH_SHORT).show();
										}
									});
									finish();
								}else{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(),
													"回复失败，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 选择有图片，调用post方法
							File file = new File(imagePath);
							// The decoded bitmap and the same File object are handed to
							// PhotoUtil.compressBmpToFile before that file is uploaded.
							Bitmap bm = BitmapFactory.decodeFile(imagePath);
							PhotoUtil.compressBmpToFile(bm, file);
							// Same two fields as the plain path, but sent as a map together with
							// the file through NetTool.uploadSubmit.
							Map<String, String> params = new HashMap<String, String>();
							params.put("tucaoid", tucaoId);
							params.put("content", content);
							try {
								String retStr = NetTool
										.uploadSubmit(
												APIUtil.MESSAGE_REPLY,
												params, file, sp);
								if(retStr.contains("success")){
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(), "发布成功",
													Toast.LENGTH_SHORT).show();
										}
									});
									finish();
								}else{
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getBaseContext(),
													"回复失败，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
								Log.i("image retStr", retStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
				t.start();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 matches the code takePhoto passes, so imagePath already names the
		// camera's output file when this runs.
		switch (requestCode) {
		case 0: {
			// 拍照
			Bitmap bitmap = PhotoUtil.rotatePhoto(imagePath);
			ivChoose.setImageBitmap(bitmap);
			ivChoose.setVisibility(View.VISIBLE);
			break;
		}
		case 1:
			// 选择照片
			try {
				// The picture's file path is found by querying the picked URI for the MediaStore
				// DATA column and reading the first row. Any exception here is caught and only
				// printed, and the preview and visibility changes below are then skipped.
				Uri originalUri = data.getData(); // 获得图片的uri
				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap = PhotoUtil.getUriBitmap(originalUri, cr);

				// 获得图片的真实绝对路径
				String[] proj = { MediaStore.Images.Media.DATA };

				Cursor cursor = cr.query(originalUri, proj, null, null, null);

				cursor.moveToFirst();

				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				imagePath = cursor.getString(column_index);
				Log.i("gallery imagePath", imagePath);
				// 设置图片
				ivChoose.setImageBitmap(bitmap);
				ivChoose.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			break;

		default:
			break;
		}
	}

	// 拍照获取图片
	public void takePhoto() {
		// Files go to an ObvoZo folder under external storage, named by the current time in
		// milliseconds, so a call at millis 1234 yields .../ObvoZo/1234.jpg. imagePath is stored
		// before the camera starts because the result for request 0 is handled using this stored
		// path.
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// 图片文件路径
		File tempFile = new File(Environment.getExternalStorageDirectory()
				+ "/ObvoZo/", String.valueOf(System.currentTimeMillis()) + ".jpg");
		imagePath = tempFile.getPath();
		Uri imageUri = Uri.fromFile(tempFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		this.startActivityForResult(openCameraIntent, 0);
	}
}
