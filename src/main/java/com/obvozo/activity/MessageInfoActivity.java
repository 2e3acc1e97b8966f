/*
 * Shows one post with its paged comment list and lets the user reply to the post and like or
 * dislike single comments. onCreate fills a header row from the Intent extras and starts the first
 * comment request. Each server call runs on its own Thread through NetTool.doCookiePost, with the
 * "userInfo" preferences passed along. Results come back to the UI thread through one of three
 * Handlers: handler for the first page, handler2 for later pages and handler5 after a reply. The
 * comments list, currentPage and totalPage are shared between those threads and handlers. The
 * inner adapter builds each comment row, and a per-row listener sends like and dislike changes and
 * updates that row's counts when the server answers.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvozo.controller.MyTextView;
import com.obvozo.entity.Comment;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.DownloadImageAsyncTask;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.NetTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the back, reload and load-more buttons; the routing by
 * view id is in onClick.
 */
public class MessageInfoActivity extends Activity implements OnClickListener {
	private Button btnBack;
	private Button btnReload;
	private ListView lvMessageInfo;
	/**
	 * Replaced by a new instance each time handler gets a first page; handler2 only calls
	 * notifyDataSetChanged on it.
	 */
	private CommentsAdapter adapter;
	/**
	 * Holds every loaded comment across pages; it is assigned from worker threads as well as from
	 * the handlers.
	 */
	private List<Comment> comments;
	private EditText etWrite;
	private Button btnSend;
	private ImageView ivLine;

	private View moreView;
	private Button btnLoadMore;
	private View headerView;

	private TextView txvUsername;
	private TextView txvTime;
	private TextView txvTextContent;
	private ImageView ivUser;
	private RadioButton rdbComment;
	private TextView txvCommentsHint;
	/**
	 * Number of comments asked for per request, sent as page_size by getComment and
	 * getMoreComment.
	 */
	private int commentPageSize = 10;
	/**
	 * Last page shown so far; handler sets it to 1 and handler2 adds 1, and getMoreComment asks
	 * for currentPage + 1.
	 */
	private int currentPage;
	/**
	 * Page count from the server's page_count field, or 0 when that field is missing; this hides
	 * the load-more button, because currentPage is never below 0.
	 */
	private int totalPage;
	/**
	 * Id of the shown post from the Intent extras; it is sent as tucaoid for both the comment list
	 * and replies.
	 */
	private String tucaoid;

	private ApplicationUtils app;
	private SharedPreferences sp;
	/**
	 * Gets the result of getMoreComment: what 1 appends a page, and any other value only shows the
	 * load-more button again.
	 */
	private Handler handler2;
	/**
	 * Gets the first page from getComment and rebuilds the adapter.
	 */
	private Handler handler;
	/**
	 * Gets a message from the reply thread once the post call returns, so the input bar can be
	 * reset on the UI thread.
	 */
	private Handler handler5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageinfo);

		app = (ApplicationUtils) this.getApplication();
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		btnBack = (Button) findViewById(R.id.button_messagInfo_back);
		btnReload = (Button) findViewById(R.id.button_messageinfo_reload);
		btnReload.setVisibility(View.GONE);
		lvMessageInfo = (ListView) findViewById(R.id.listView_messageinfo);
		btnSend = (Button) findViewById(R.id.button_message_send);
		etWrite = (EditText) findViewById(R.id.editText_message_writecomment);
		ivLine = (ImageView) findViewById(R.id.imageView_message_line);

		// Footer with the load-more button, inflated without a parent so the ListView can take it
		// as a footer.
		moreView = getLayoutInflater().inflate(R.layout.bottom_load_more, null);

		headerView = getLayoutInflater().inflate(
				R.layout.header_message_item, null);
		// Header and footer are added here, before the handler first calls setAdapter, because
		// older ListView versions accept them only before an adapter is set.
		lvMessageInfo.addHeaderView(headerView);

		lvMessageInfo.addFooterView(moreView);

		ivUser = (ImageView) headerView
				.findViewById(R.id.imageView_messageItemheader_headPhoto);
		txvUsername = (TextView) headerView
				.findViewById(R.id.textView_messageItemheader_username);
		txvTime = (TextView) headerView
				.findViewById(R.id.textView_messageItemheader_datetime);
		txvTextContent = (TextView) headerView
				.findViewById(R.id.textView_messageItemheader_message);
		rdbComment = (RadioButton) headerView
				.findViewById(R.id.radioButton_message_comment);
		txvCommentsHint = (TextView) headerView
				.findViewById(R.id.txvCommentsHint);
		btnLoadMore = (Button) moreView.findViewById(R.id.btnLoadMore);

		// Every value is read from the extras, so the Intent that starts this screen must carry a
		// Bundle; the default head image shows until any download finishes.
		Bundle bundle = getIntent().getExtras();
		String username = bundle.getString("username");
		String datetime = bundle.getString("datetime");
		String content = bundle.getString("content");
		String comment_num = bundle.getString("comment_num");
		String photo = bundle.getString("photo_url");
		tucaoid = bundle.getString("tucaoid");

		txvUsername.setText(username);
		txvTime.setText(datetime);
		txvTextContent.setText(content);
		rdbComment.setText(" " + comment_num);
		ivUser.setImageResource(R.drawable.default_userhead);
		// Only avatar paths longer than 23 characters are fetched, so avatarCachePath always has
		// text left after it drops the first 23; any other value keeps the default image.
		if (photo != null && photo.length() > 23) {
			String path = avatarCachePath(photo);
			if (path != null) {
				String url = APIUtil.WEB + photo;
				ivUser.setTag(url);
				DownloadImageAsyncTask d = new DownloadImageAsyncTask(this,
						ivUser, url, path, url);
				d.execute();
			}
		}

		// Starts the first-page request; its result is shown by handler.
		getComment();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// A first-page result always resets paging to page 1 and then recounts from
					// totalPage, which the worker set before sending. For example, with page_count
					// 3, 1 < 3 shows the load-more button.
					currentPage = 1;
					btnReload.setVisibility(View.GONE);
					if (comments == null) {
						comments = new ArrayList<Comment>();
					}
					List<Comment> temp = (List<Comment>) msg.obj;
					if (temp != null) {
						comments.addAll(temp);
					}
					adapter = new CommentsAdapter(MessageInfoActivity.this,
							comments);
					// An empty or missing result leaves an empty adapter and only sets the hint
					// text in the header.
					if (comments == null || comments.size() == 0) {
						txvCommentsHint.setText("暂无吐槽");
					}
					lvMessageInfo.setAdapter(adapter);
					if (currentPage < totalPage) {
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						btnLoadMore.setVisibility(View.GONE);
					}
				
				}
			}
		};

		// Each successful load-more counts as one more page even when its result is null. For
		// example, after page 2 with page_count 3, currentPage becomes 2 and the button stays;
		// after page 3 it is hidden.
		handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					List<Comment> temp = (List<Comment>) msg.obj;
					if (comments == null) {
						comments = new ArrayList<Comment>();
					}
					currentPage += 1;
					if (currentPage < totalPage) {
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						btnLoadMore.setVisibility(View.GONE);
					}
					// The new rows are appended to the list the adapter already holds, so
					// notifyDataSetChanged is enough and the adapter is not rebuilt.
					if (temp != null) {
						comments.addAll(temp);
						adapter.notifyDataSetChanged();
						lvMessageInfo.setSelection(lvMessageInfo
								.getSelectedItemPosition());
					}
					btnReload.setVisibility(View.GONE);
				} else
					btnLoadMore.setVisibility(View.VISIBLE); // 加载失败时恢复更多按钮
			}

		};

		// The reply thread sends this message before it checks the server's answer, so the text is
		// cleared and the bar hidden whether or not the reply worked.
		handler5 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					etWrite.setText("");
					etWrite.setVisibility(View.GONE);
					btnSend.setVisibility(View.GONE);
					ivLine.setVisibility(View.GONE);
					 // The keyboard is hidden only when the window's soft input mode is
					 // unspecified or the input field is still shown.
					 if (getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED  
				                || etWrite.isShown()) {  
				            InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				            imm.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);  
				        } 
				}

			}
		};

		btnBack.setOnClickListener(this);
		btnReload.setOnClickListener(this);
		btnLoadMore.setOnClickListener(this);
		// When there is no network, a toast is shown and the reload button, which starts hidden,
		// is made visible so getComment can be run again.
		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
			btnReload.setVisibility(View.VISIBLE);
		}

		// Tapping the comment count opens the reply bar and focuses the input field.
		rdbComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivLine.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				etWrite.setVisibility(View.VISIBLE);
				etWrite.setFocusableInTouchMode(true);
				etWrite.requestFocus();
				// The keyboard is shown from a one-shot Timer after 300 ms rather than at once, so
				// the field has time to become visible and take focus first.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) etWrite
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(etWrite, 0);
					}
				}, 300);
			}
		});

		btnSend.setOnClickListener(sendListener);
	}

	/**
	 * Builds a local cache path for an avatar under the external storage folder obvoZo by dropping
	 * the first 23 characters of the avatar string. It returns null when the canonical result
	 * falls outside that folder or canonicalizing fails, and callers then skip the download.
	 */
	private String avatarCachePath(String avatar) {
		String base = Environment.getExternalStorageDirectory().getPath()
				+ "/obvoZo/";
		String path = base + avatar.substring(23);
		try {
			// The base gets a trailing separator so that a sibling folder whose name starts with
			// the same letters does not pass the startsWith test.
			String baseDir = new File(base).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(baseDir)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a reply to the post. A user who is not logged in is only sent to LoginActivity, and
	 * nothing is posted.
	 */
	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!app.isLogin()) {
				Intent intent = new Intent(MessageInfoActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else {
				if (getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED  
		                || etWrite.isShown()) {  
		            InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);  
		        } 
				
				// The bar is hidden here, but the text is kept until handler5 clears it, because
				// the worker thread below still reads it.
				etWrite.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
				ivLine.setVisibility(View.GONE);

				new Thread(new Runnable() {
					@Override
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						BasicNameValuePair p1 = new BasicNameValuePair(
								"tucaoid", tucaoid);
						// Reads the reply text from the worker thread; an empty reply is still
						// posted.
						String oriContent = etWrite.getText().toString();
						BasicNameValuePair p2 = new BasicNameValuePair(
								"content", oriContent);

						params.add(p1);
						params.add(p2);


						try {
							String retStr = NetTool.doCookiePost(
									APIUtil.MESSAGE_REPLY, params, sp);
							// handler5 is told right after the post returns, before the answer is
							// checked; if doCookiePost throws, no message is sent and the text
							// stays in the hidden field.
							Message msg = new Message();
							msg.what = 1;
							handler5.sendMessage(msg);
							
							// Success is judged only by whether the answer contains the word
							// success; toasts go through runOnUiThread because this code runs on
							// the worker thread.
							if (retStr.contains("success")) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "回复成功",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "回复失败",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_messagInfo_back:
			finish();
			break;

		// Reload asks for the first page again and hides itself until a new network check shows
		// it.
		case R.id.button_messageinfo_reload:
			getComment();
			btnReload.setVisibility(View.GONE);
			break;

		case R.id.btnLoadMore:
			getMoreComment();
			break;

		}
	}

	/**
	 * Fetches page 1 of the comments on a new thread. An answer of exactly "error" sends a null
	 * result to handler and shows a failure toast; any other answer is parsed as JSON. A parse or
	 * network exception is only printed, so handler is not called.
	 */
	public void getComment() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair p1 = new BasicNameValuePair("tucaoid",
						tucaoid);
				// The first page is always page_num 1, whatever currentPage holds.
				BasicNameValuePair p2 = new BasicNameValuePair("page_num", 1
						+ "");
				BasicNameValuePair p3 = new BasicNameValuePair("page_size",
						String.valueOf(commentPageSize));

				params.add(p1);
				params.add(p2);
				params.add(p3);

				try {
					String retStr = NetTool.doCookiePost(
							APIUtil.MESSAGE_COMMENT, params, sp);
					if ("error".equals(retStr)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = null;
						handler.sendMessage(msg);
						// Toasts must be shown from the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MessageInfoActivity.this, "获取评论失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						JSONObject obj = new JSONObject(retStr);
						JSONArray arr = null;
						// A missing result array leaves the comments field as it was, and
						// page_count is still read.
						if (obj.has("result")) {
							arr = obj.getJSONArray("result");
						}
						List<Comment> temp = null;
						if (arr != null) {
							// The parsed first page is written straight into the comments field
							// from this thread, and the message below carries temp, which stays
							// null; handler then builds its adapter from that field.
							comments = new ArrayList<Comment>();
							for (int i = 0; i < arr.length(); i++) {
								comments.add(Comment.jsonStrToObj(arr
										.getJSONObject(i).toString()));
							}
						}

						// totalPage is set before the message is sent, so handler compares against
						// the new count.
						totalPage = obj.has("page_count") ? obj
								.getInt("page_count") : 0;

						Message msg = new Message();
						msg.what = 1;
						msg.obj = temp;
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Fetches the page after currentPage and hands it to handler2. The load-more button is hidden
	 * first, so it can't be tapped again while the request runs; handler2 shows it again on
	 * failure or when pages are left.
	 */
	public void getMoreComment() {
		btnLoadMore.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				BasicNameValuePair p1 = new BasicNameValuePair("tucaoid",
						tucaoid);
				// currentPage is not changed here; only handler2 advances it, after the page has
				// arrived.
				BasicNameValuePair p2 = new BasicNameValuePair("page_num",
						(currentPage + 1) + "");
				BasicNameValuePair p3 = new BasicNameValuePair("page_size",
						String.valueOf(commentPageSize));

				params.add(p1);
				params.add(p2);
				params.add(p3);

				try {
					String retStr = NetTool.doCookiePost(
							APIUtil.MESSAGE_COMMENT, params, sp);
					JSONObject obj = new JSONObject(retStr);

					JSONArray arr = null;
					if (obj.has("result")) {
						arr = obj.getJSONArray("result");
					}

					List<Comment> temp = null;
					if (arr != null) {
						temp = new ArrayList<Comment>();
						for (int i = 0; i < arr.length(); i++) {
							temp.add(Comment.jsonStrToObj(arr.getJSONObject(i)
									.toString()));
						}
					}
					// The page count is updated on every load-more answer, so a change on the
					// server also changes when the button is hidden.
					totalPage = obj.has("page_count") ? obj
							.getInt("page_count") : 0;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = temp;
					handler2.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, such as a network error or an answer that is not JSON, sends
					// what 0 so handler2 brings the load-more button back.
					handler2.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	/**
	 * Adapts the comment list to rows with the author, the text, like and dislike checkboxes and
	 * an avatar. It holds the list it was given, so appends to that list show after
	 * notifyDataSetChanged.
	 */
	private class CommentsAdapter extends BaseAdapter {
		private Context context;
		private List<Comment> comments;
		private ViewHolder holder;

		private LayoutInflater listContainer;

		public CommentsAdapter(Context context, List<Comment> comments) {
			this.context = context;
			listContainer = LayoutInflater.from(this.context);
			this.comments = comments;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return comments == null ? 0 : comments.size();
		}

		@Override
		public Object getItem(int index) {
			// Only the upper bound is checked; an index past the end gives null, and getItemId
			// gives 0 in that case.
			return comments != null && comments.size() - 1 >= index ? comments
					.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			return comments != null && comments.size() - 1 >= index ? comments
					.get(index).getId() : 0;
		}

		// comment content
		private class ViewHolder {
			public TextView txvUsername;
			public MyTextView txvTextContent;
			public CheckBox chbLike;
			public CheckBox chbUnlike;
			public ImageView ivUser;

		}

		/**
		 * Ignores the recycled view and inflates a fresh row on every call, so the checkbox state
		 * and listeners of one row never carry over to another.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			holder = new ViewHolder();
			convertView = listContainer
					.inflate(R.layout.list_item_comment, null);
			holder.txvUsername = (TextView) convertView
					.findViewById(R.id.txvUsername);

			holder.txvTextContent = (MyTextView) convertView
					.findViewById(R.id.txvTextContent);
			holder.chbLike = (CheckBox) convertView.findViewById(R.id.chbLike);
			holder.chbUnlike = (CheckBox) convertView
					.findViewById(R.id.chbUnlike);
			holder.ivUser = (ImageView) convertView
					.findViewById(R.id.imageView_messageComment_headPhoto);

			convertView.setTag(holder);

			// Unlike getItem, this reads the list without checks; the ListView only asks for
			// positions below getCount.
			final Comment comment = comments.get(position);
			holder.txvUsername.setText(comment.getUser().getAlias());

			holder.txvTextContent.setText(comment.getContent());
			holder.chbLike.setText(comment.getLike() + "");
			holder.chbUnlike.setText(comment.getUnlike() + "");
			// getUserLike is -1 for disliked, 1 for liked and 0 for neither; any other value
			// leaves both checkboxes as the layout inflated them.
			switch (comment.getUserLike()) {
			case -1:
				holder.chbUnlike.setChecked(true);
				holder.chbLike.setChecked(false);
				break;
			case 1:
				holder.chbUnlike.setChecked(false);
				holder.chbLike.setChecked(true);
				break;
			case 0:
				holder.chbUnlike.setChecked(false);
				holder.chbLike.setChecked(false);
				break;
			}

			// Each checkbox gets its own listener holding the row position and the vote it stands
			// for: -1 for dislike and 1 for like.
			holder.chbUnlike.setOnClickListener(new LikeDislikeCommentListener(
					position, -1, holder.chbUnlike));
			holder.chbLike.setOnClickListener(new LikeDislikeCommentListener(
					position, 1, holder.chbLike));

			holder.ivUser.setImageResource(R.drawable.default_userhead);
			if (comment.getUser().getAvatar() != null
					&& comment.getUser().getAvatar().length() > 23) {
				String path = avatarCachePath(comment.getUser().getAvatar());
				if (path != null) {
					String url = APIUtil.WEB + comment.getUser().getAvatar();
					holder.ivUser.setTag(url);
					DownloadImageAsyncTask d = new DownloadImageAsyncTask(
							MessageInfoActivity.this, holder.ivUser, url, path, url);
					d.execute();
				}
			}
			return convertView;
		}

		/**
		 * Sends one like or dislike change for the comment at a row position and applies the
		 * server's answer to that comment and checkbox. The vote to send comes from the comment's
		 * current getUserLike and this listener's like value. A vote already set on the other
		 * checkbox only shows a toast.
		 */
		private class LikeDislikeCommentListener implements OnClickListener {
			private int position;
			private int like;
			/**
			 * Set in onClick from the position and then used by the worker thread and the handler,
			 * so both act on the comment that was tapped.
			 */
			private Comment comment;
			private CheckBox mCheckBox;
			private Handler handler;

			public LikeDislikeCommentListener(int position, int like,
					CheckBox checkBox) {
				this.position = position;
				this.like = like;
				this.mCheckBox = checkBox;

				// Created in the constructor, which runs from getView on the UI thread, so its
				// messages are handled on that thread.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							// The arg1 codes come in pairs of success and failure: 1 and 2 for a
							// new like, 3 and 4 for a new dislike, 5 and 6 for removing a like, 7
							// and 8 for removing a dislike.
							switch (msg.arg1) {
							case 1:
								comment.setUserLike(1);
								comment.setLike(comment.getLike() + 1);
								mCheckBox.setChecked(true);
								mCheckBox.setText(comment.getLike() + "");
								break;
							case 2:
								mCheckBox.setChecked(false);
								// On failure the answer text decides the next step: if it contains
								// "login first", LoginActivity is opened; otherwise a toast is
								// shown.
								if (((String) msg.obj).contains("login first")) {
									Intent intent = new Intent(
											MessageInfoActivity.this,
											LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(getBaseContext(),
											"点赞失败，请稍后重试", Toast.LENGTH_SHORT)
											.show();
								}
								break;
							case 3:
								comment.setUserLike(-1);
								comment.setUnlike(comment.getUnlike() + 1);
								mCheckBox.setChecked(true);
								mCheckBox.setText(comment.getUnlike() + "");
								break;
							case 4:
								mCheckBox.setChecked(false);
								if (((String) msg.obj).contains("login first")) {
									Intent intent = new Intent(
											MessageInfoActivity.this,
											LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(getBaseContext(),
											"点踩失败，请稍后重试", Toast.LENGTH_SHORT)
											.show();
								}
								break;
							// Removing a vote undoes the count change made on success. For
							// example, with 4 likes and the user's like removed, the count shows 3
							// and getUserLike becomes 0.
							case 5:
								comment.setUserLike(0);
								comment.setLike(comment.getLike() - 1);
								mCheckBox.setChecked(false);
								mCheckBox.setText(comment.getLike() + "");
								break;

							// When removing a vote fails, the checkbox is checked again and the
							// server's answer text is shown as a toast.
							case 6:
								mCheckBox.setChecked(true);
								Toast.makeText(context, (String) msg.obj,
										Toast.LENGTH_SHORT).show();
								break;

							case 7:
								comment.setUserLike(0);
								comment.setUnlike(comment.getUnlike() - 1);
								mCheckBox.setChecked(false);
								mCheckBox.setText(comment.getUnlike() + "");
								break;
							case 8:
								mCheckBox.setChecked(true);
								Toast.makeText(context, (String) msg.obj,
										Toast.LENGTH_SHORT).show();
								break;
							}
						}

					}

				};

			}

			@Override
			public void onClick(View v) {
				// The comment is looked up again at click time from the adapter's list, so its
				// current vote state decides which request is sent.
				comment = comments.get(position);
				// The vote sent is like 1 or -1 when the user has no vote yet, and like 0 when the
				// tapped checkbox matches the vote already set.
				if (comment.getUserLike() == 0) {
					if (like == 1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("tucaoid",
										comment.getId() + ""));
								params.add(new BasicNameValuePair("like", "1"));
								try {
									String retStr = NetTool
											.doCookiePost(APIUtil.COMMENT_LIKE,
													params, sp);
									if (retStr.contains("success")) {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 1;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 2;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else if (like == -1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("tucaoid",
										comment.getId() + ""));
								params.add(new BasicNameValuePair("like", "-1"));
								try {
									String retStr = NetTool
											.doCookiePost(APIUtil.COMMENT_LIKE,
													params, sp);
									if (retStr.contains("success")) {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 4;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				} else if (comment.getUserLike() == 1) {
					if (like == 1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("tucaoid",
										comment.getId() + ""));
								params.add(new BasicNameValuePair("like", "0"));
								try {
									String retStr = NetTool
											.doCookiePost(APIUtil.COMMENT_LIKE,
													params, sp);
									if (retStr.contains("success")) {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 5;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 6;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else if (like == -1) {
						// A like already exists, so a dislike tap sends nothing and only unchecks
						// the box the tap had just checked.
						Toast.makeText(context, "您已经赞过，不能扔炸弹",
								Toast.LENGTH_SHORT).show();
						((CheckBox) v).setChecked(false);
					}
				} else {
					if (like == 1) {
						Toast.makeText(context, "您已经扔过炸弹，不能赞",
								Toast.LENGTH_SHORT).show();
						((CheckBox) v).setChecked(false);
					} else if (like == -1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("tucaoid",
										comment.getId() + ""));
								params.add(new BasicNameValuePair("like", "0"));
								try {
									String retStr = NetTool
											.doCookiePost(APIUtil.COMMENT_LIKE,
													params, sp);
									if (retStr.contains("success")) {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 7;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 8;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		}
	}

	/**
	 * Back first closes an open reply bar and only finishes the activity when no bar is open; for
	 * the back key it returns true, so the system does not handle it too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The divider line's visibility shows whether the reply bar is open, because the bar's
			// views are always shown and hidden together.
			if(ivLine.getVisibility()== View.VISIBLE){
				if (getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED  
		                || etWrite.isShown()) {  
		            InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);  
		            etWrite.setVisibility(View.GONE);
					btnSend.setVisibility(View.GONE);
					ivLine.setVisibility(View.GONE);
		        } 
				
			}else{
				finish();
			}
			
		} else {
			// Keys other than back get the default Activity handling.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
