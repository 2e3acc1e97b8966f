/*
 * Shows one topic (the first one the server returns) in a pull-to-refresh list, with its image in
 * a header, its comments as rows and a load-more footer. onCreate builds the list, posts the topic
 * cached in the local database through handler, then getPost fetches page 1 from the server on a
 * worker thread and posts it through the same handler. getMorePostComment fetches the next comment
 * page and handler3 appends it. Worker threads write totalPage before posting, and the handlers
 * read it on the UI thread together with currentPage and the comments list shared with the
 * adapter. Each like or bomb checkbox gets a LikeDislikeCommentListener, which sends the vote and
 * applies the result through its own handler.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvozo.controller.XListView;
import com.obvozo.entity.Comment;
import com.obvozo.entity.TuCao;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.DownloadImageAsyncTask;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.LocalRecordsDBHelper;
import com.obvozo.utils.NetTool;
import com.obvozo.view.PostHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 点击查看具体话题时使用，话题及其评论查看，简单的评论功能实现 */
public class PostActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {

	// from layout
	private XListView lvPost;
	/**
	 * Footer holding btnLoadMore; it stays in the list and only the button's visibility changes.
	 */
	private View moreView;
	private Button btnLoadMore;
	private Button btnComment;
	private Button btnReload;

	// from header
	private PostHeader postHeader;
	/**
	 * Sits in the second header and is only ever set to the empty placeholder, when a loaded topic
	 * has no comments.
	 */
	private TextView txtCommentsNum;
	/**
	 * Id of the displayed topic, taken from the first TuCao a handler receives; it stays 0 until a
	 * topic arrives and is sent with comment-page requests and to PostCommentActivity.
	 */
	private int tucaoId;
	private ApplicationUtils app;

	/**
	 * Time of the last back press, used for the 2000 ms double-press exit window.
	 */
	private long mExitTime = 0;
	private PostListViewAdapter adapter;
	private Handler handler;// 用于处理刷新时，获取或更新评论列表
	private Handler handler3;// 用于处理加载更多时，获取在评论列表中更多的评论内容

	/**
	 * The same instance is handed to the adapter, so it is changed in place with clear/addAll and
	 * then notified, never replaced while it is non-null.
	 */
	private List<Comment> comments;
	/**
	 * Set to 1 on every topic load and incremented by handler3 after each extra page;
	 * getMorePostComment asks for currentPage + 1.
	 */
	private int currentPage; // 跟踪评论列表刷新的页数
	/**
	 * Page count from the last server reply, 0 when the reply has no page_count; the local-record
	 * load runs before any reply, so it still sees 0.
	 */
	private int totalPage; // 查看该话题总评论页面数
	private int postPageSize = 1; // 每页话题数量
	/**
	 * Sent as page_size for comment pages and compared with the topic's comment count to decide
	 * whether load-more is shown.
	 */
	private int commentPageSize = 10; // 每页评论数量
	private SharedPreferences sp; // local values

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		app = (ApplicationUtils) this.getApplication();
		// Holds the saved login name, password and AUTO_LOGIN flag, and is passed to every
		// doCookiePost call.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		btnComment = (Button) findViewById(R.id.button_post_comment);
		btnReload = (Button) findViewById(R.id.button_post_reload);

		comments = new ArrayList<Comment>();
		lvPost = (XListView) findViewById(R.id.lvPost);

		View postCommentNum = LayoutInflater.from(this).inflate(
				R.layout.header2_post, null);
		txtCommentsNum = (TextView) postCommentNum
				.findViewById(R.id.textView_header2post_commentNumber);

		// Starts empty until a topic reaches handler.
		postHeader = new PostHeader(getBaseContext());
		postHeader.setTvPost("");

		moreView = getLayoutInflater().inflate(R.layout.bottom_load_more, null);

		// Topic header first, comment-count header second; the adapter's positions index comments
		// only and do not count these headers.
		lvPost.addHeaderView(postHeader);
		lvPost.addHeaderView(postCommentNum);

		// The headers and footer are added before setAdapter, which older Android list views
		// require.
		lvPost.addFooterView(moreView);

		btnLoadMore = (Button) moreView.findViewById(R.id.btnLoadMore);

		adapter = new PostListViewAdapter(getBaseContext(), comments);
		// Starts enabled; the handlers turn it off once currentPage reaches totalPage.
		lvPost.setPullLoadEnable(true);
		lvPost.setAdapter(adapter);

		/* 监听lvPost列表的滚动滑动时间 */
		lvPost.setXListViewListener(this);
		/* 监听btnComment的点击事件 */
		btnComment.setOnClickListener(this);
		/* 重新加载页面 */
		btnReload.setOnClickListener(this);
		/* 监听btnLoadMore的点击事件 */
		btnLoadMore.setOnClickListener(this);

		/* 用于处理刷新时，获取或更新评论列表的Handler */
		handler = new Handler() {
			// Runs on the UI thread because the handler is created in onCreate. Both
			// getAndShowLocalRecords and getPost report here with what 1 and a topic list, and
			// getPost's errors arrive as what 0.
			@Override
			public void handleMessage(Message msg) {
				// Stops both spinners first, so a failed fetch (what 0) still ends the loading
				// state.
				onLoad();
				if (msg.what == 1) {
					lvPost.setVisibility(View.VISIBLE);
					btnReload.setVisibility(View.GONE);
					// A topic load always shows the first comment page. For example, totalPage 3
					// keeps pull-load on and shows the button, while totalPage 0 or 1 turns both
					// off.
					currentPage = 1;
					if (currentPage < totalPage) {
						lvPost.setPullLoadEnable(true);
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						lvPost.setPullLoadEnable(false);
						btnLoadMore.setVisibility(View.GONE);
					}
					List<TuCao> temp = (List<TuCao>) msg.obj;
					// An empty or null list leaves the header and comments as they were; only the
					// paging state above has been reset.
					if (temp != null && temp.size() != 0) {
						TuCao tuCao = temp.get(0);
						tucaoId = tuCao.getId();
						postHeader.setTvPost(tuCao.getContent());
						// 加载图片
						if (tuCao.getImage() != null
								&& tuCao.getImage().length() > 23) {
							String path = Environment
									.getExternalStorageDirectory().getPath()
									+ "/obvoZo/"
									+ tuCao.getImage().substring(23);
							postHeader
									.getIvPost()
									.setTag(APIUtil.WEB
											+ tuCao.getImage());
							new DownloadImageAsyncTask(PostActivity.this,
									postHeader.getIvPost(),
									APIUtil.WEB
											+ tuCao.getImage(), path, false,
									false, postHeader.getProgressBar())
									.execute();
						}
						List<Comment> tempComments = tuCao.getComments();
						// This overrides the visibility chosen from totalPage. For example, 10
						// comments hide the button and 11 show it, while pull-load keeps the
						// setting made above.
						if (tuCao.getCommentNum() <= commentPageSize) {
							// 评论数目不超过一页时，不显示更多按钮
							btnLoadMore.setVisibility(View.GONE);
						} else {
							btnLoadMore.setVisibility(View.VISIBLE);
						}

						// Replaces the list, so a refresh does not show the same comments twice.
						comments.clear(); // 服务器的评论替换本地记录，不重复显示
						if (tempComments != null) {
							comments.addAll(tempComments);
							adapter.notifyDataSetChanged();
						} else {
							adapter.notifyDataSetChanged();
							// The placeholder appears only when the topic came without a comment
							// array.
							if (comments == null || comments.size() == 0)
								txtCommentsNum.setText("（暂无）");
						}
					}
				}
			}
		};

		/* 用于处理加载更多时，获取在评论列表中更多的评论内容的Handler */
		handler3 = new Handler() {

			// Appends one more comment page from getMorePostComment; a what other than 1 means the
			// request or parsing failed.
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				onLoad();
				if (msg.what == 1) {
					List<Comment> temp = (List<Comment>) msg.obj;
					if (comments == null)
						comments = new ArrayList<Comment>();
					// Counts the page even when the reply had no result array. For example, with
					// totalPage 3, currentPage goes 1→2 and keeps the button, then 2→3 and turns
					// load-more off.
					currentPage++;
					if (currentPage < totalPage) {
						// 只显示当前更多按钮
						btnLoadMore.setVisibility(View.VISIBLE);
					} else {
						lvPost.setPullLoadEnable(false);
						btnLoadMore.setVisibility(View.GONE);
					}
					if (temp != null) {
						comments.addAll(temp);
						adapter.notifyDataSetChanged();
						lvPost.setSelection(lvPost.getSelectedItemPosition());
					}
					// On success the reload button is hidden. On failure the else branch shows the
					// load-more button again, since getMorePostComment hid it before sending.
					btnReload.setVisibility(View.GONE);
				} else
					btnLoadMore.setVisibility(View.VISIBLE); // 加载失败时恢复更多按钮
			}
		};
		// 检测网络连接
		if (!InternetCheckUtil.isOpenNetwork(getBaseContext()))
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
		// 如果选择自动登录，则重复登录过程，并更新登陆用户的信息
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// AUTO_LOGIN defaults to true. The saved credentials are posted on a background thread,
		// and only a reply containing "success" sets the app's login name; errors are only
		// printed.
		if (sp.getBoolean("AUTO_LOGIN", true)) {
			new Thread(new Runnable() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", sp.getString("default_name", ""));
					map.put("password",
							sp.getString("default_password", ""));
					map.put("source", "tucao");
					try {
						String result = NetTool.sendPostRequest(
								APIUtil.LOGIN, map,
								"utf-8");
						if (result.contains("success"))
							app.setLoginName(sp.getString("default_name", ""));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		// The cached topic is queued first and the server fetch follows, so the server result
		// replaces the local one when it arrives.
		getAndShowLocalRecords();
		getPost();
	}

	@Override
	public void onRefresh() {
		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
			lvPost.stopRefresh();
			lvPost.stopLoadMore();
		} else {
			comments.clear();
			currentPage = 1;
			getPost();
		}
	}

	/**
	 * Called first by both handlers, so every finished request, successful or not, ends the pull
	 * indicators.
	 */
	private void onLoad() {
		lvPost.stopRefresh();
		lvPost.stopLoadMore();
		lvPost.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
			lvPost.stopRefresh();
			lvPost.stopLoadMore();
		} else {
			getMorePostComment();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_post_comment:
			
			if(app.isLogin()){
				Intent intent = new Intent(PostActivity.this, PostCommentActivity.class);
				Bundle bundle = new Bundle();
				// Sent as a string under "tucaoId"; it is "0" if no topic has loaded yet.
				bundle.putString("tucaoId", tucaoId + "");// 传递话题id
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Intent intent = new Intent(PostActivity.this, LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.button_post_reload:
			if (!InternetCheckUtil.isOpenNetwork(getBaseContext())) {
				Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT)
						.show();
			} else
				getPost();
			break;
		// Unlike onLoadMore, no network check is made here; a failure comes back to handler3 as
		// what 0.
		case R.id.btnLoadMore:
			getMorePostComment();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			retValue = true;
		} else
			retValue = super.onKeyDown(keyCode, event);
		return retValue;
	}

	/*
	 * 点击查看具体话题时，直接从本地获取已置顶话题
	 */
	public void getAndShowLocalRecords() {
		LocalRecordsDBHelper dbHelper = new LocalRecordsDBHelper(this,
				LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
		TuCao tuCao = dbHelper.queryLastSubject();
		dbHelper.close();
		List<TuCao> list = new ArrayList<TuCao>();
		if (tuCao != null)
			list.add(tuCao);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = list;
		handler.sendMessage(msg);
	}

	/*
	 * 点击查看具体话题时使用，获取话题
	 */
	public void getPost() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("page_num", "1"));
				params.add(new BasicNameValuePair("page_size", String
						.valueOf(postPageSize)));
				params.add(new BasicNameValuePair("comment_num", "10"));// 每次获取话题总是要更新评论的显示
				params.add(new BasicNameValuePair("official", "0"));
				try {
					String url = APIUtil.MESSAGE_VIEW;
					String retStr = NetTool.doCookiePost(url, params, sp);
					Log.i("话题：", retStr);
					JSONObject jo = new JSONObject(retStr);
					JSONArray result = null;
					if (jo.has("result"))
						result = jo.getJSONArray("result");
					List<TuCao> tuCaoes = null;
					if (result != null) {
						tuCaoes = new ArrayList<TuCao>();
						for (int i = 0; i < result.length(); i++)
							tuCaoes.add(TuCao.jsonStrToObj(result.getJSONObject(
									i).toString()));
					}
					// Written before sendMessage, so handler reads this reply's value.
					totalPage = jo.has("page_count") ? jo.getInt("page_count")
							: 0;
					// 查看话题：一般从服务器端获取话题，直接更新本地话题为tuCaoes.get(0)
					LocalRecordsDBHelper dbHelper = new LocalRecordsDBHelper(
							PostActivity.this,
							LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
					// The fetched list goes to the local database helper before it is posted for
					// display.
					dbHelper.addTucao(tuCaoes, 0);
					dbHelper.close();

					Message msg = new Message();
					msg.what = 1;
					msg.obj = tuCaoes;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/*
	 * 点击查看具体话题时使用，获取更多话题评论
	 */
	public void getMorePostComment() {
		btnLoadMore.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tucaoid",
						String.valueOf(tucaoId)));
				// Requests the page after the last one shown; for example, currentPage 1 sends
				// page_num "2".
				params.add(new BasicNameValuePair("page_num", ""
						+ (currentPage + 1)));
				params.add(new BasicNameValuePair("page_size", String
						.valueOf(commentPageSize)));
				try {
					String url = APIUtil.MESSAGE_COMMENT;
					String retStr = NetTool.doCookiePost(url, params, sp);
					Log.i("更多评论：", retStr);
					JSONObject jo = new JSONObject(retStr);
					JSONArray result = null;
					if (jo.has("result"))
						result = jo.getJSONArray("result");
					List<Comment> temp = null;
					if (result != null) {
						temp = new ArrayList<Comment>();
						for (int i = 0; i < result.length(); i++)
							temp.add(Comment.jsonStrToObj(result.getJSONObject(i)
									.toString()));
					}
					totalPage = jo.has("page_count") ? jo.getInt("page_count")
							: 0;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = temp;
					handler3.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler3.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Reads the activity's comments list through a shared reference, so changes show after
	 * notifyDataSetChanged.
	 */
	private class PostListViewAdapter extends BaseAdapter {
		private LayoutInflater liPost;
		private List<Comment> comments;

		public PostListViewAdapter(Context context, List<Comment> comments) {
			liPost = LayoutInflater.from(context);
			this.comments = comments;
		}

		@Override
		public int getCount() {
			return comments == null ? 0 : comments.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end; for example, size 3 and position 3 gives 3 < 4, so null.
			return comments == null || comments.size() < position + 1 ? null
					: comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			Comment comment = (Comment) getItem(position);
			return comment == null ? 0l : comment.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostCommentViewHolder holder = null;
			if (convertView == null) {
				holder = new PostCommentViewHolder();

				convertView = liPost.inflate(R.layout.item_post_comment, null);

				holder.userHeadPhoto = (ImageView) convertView
						.findViewById(R.id.imageView_postComment_headPhoto);
				holder.userImage = (ImageView) convertView
						.findViewById(R.id.imageView_postComment_userImage);
				holder.username = (TextView) convertView
						.findViewById(R.id.textView_postComment_username);
				holder.datetime = (TextView) convertView
						.findViewById(R.id.textView_postComment_datetime);
				holder.comment = (TextView) convertView
						.findViewById(R.id.textView_postComment_comment);
				holder.cbBomb = (CheckBox) convertView
						.findViewById(R.id.checkBox_postComment_bomb);
				holder.cbHeart = (CheckBox) convertView
						.findViewById(R.id.checkBox_postComment_heart);

				convertView.setTag(holder);
			} else {
				holder = (PostCommentViewHolder) convertView.getTag();
			}

			Comment comment = comments.get(position);

			holder.username.setText(comment.getUser().getAlias());
			holder.datetime.setText(comment.getPubTime());
			/* 加载用户头像 */
			holder.userHeadPhoto.setImageResource(R.drawable.default_userhead);
			if (comment.getUser().getAvatar() != null
					&& comment.getUser().getAvatar().length() > 23) {
				String path = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/obvoZo/"
						+ comment.getUser().getAvatar().substring(23);
				String downloadUrl = APIUtil.WEB
						+ comment.getUser().getAvatar();
				holder.userHeadPhoto.setTag(downloadUrl);
				new DownloadImageAsyncTask(PostActivity.this,
						holder.userHeadPhoto, downloadUrl, path, downloadUrl)
						.execute();
			}
			/* 加载评论内容 */
			holder.comment.setText(comment.getContent());
			/* 加载评论的当前喜欢与不喜欢状态 */
			holder.cbBomb.setText("" + comment.getUnlike());
			holder.cbHeart.setText("" + comment.getLike());
			// userLike -1 checks the bomb and 1 checks the heart; any other value leaves the
			// checkboxes as the recycled row had them.
			switch (comment.getUserLike()) {
			case -1:
				holder.cbBomb.setChecked(true);
				holder.cbHeart.setChecked(false);
				break;
			case 0:
				holder.cbBomb.setChecked(false);
				holder.cbHeart.setChecked(false);
				break;
			case 1:
				holder.cbBomb.setChecked(false);
				holder.cbHeart.setChecked(true);
				break;
			default:
				break;
			}

			/* 扔炸弹 */
			holder.cbBomb.setOnClickListener(new LikeDislikeCommentListener(
					position, -1, holder.cbBomb));
			/* 赞评论 */
			holder.cbHeart.setOnClickListener(new LikeDislikeCommentListener(
					position, 1, holder.cbHeart));
			// Both listeners are created again on each bind with the current position, so a
			// recycled row acts on the comment it now shows.
			return convertView;
		}

	}
	
	/* 点赞或扔炸弹评论按钮 */
	private class LikeDislikeCommentListener implements
			android.view.View.OnClickListener {
		// to layout
		private CheckBox mCheckBox;
		// from param
		private int position;
		/**
		 * +1 for the heart checkbox, -1 for the bomb checkbox.
		 */
		private int like;
		/**
		 * Looked up by position when clicked, then read by the request thread and the handler.
		 */
		private Comment comment;

		/**
		 * Built in the constructor, which runs from getView on the UI thread, so results are
		 * applied there. The arg1 codes are: 1/3 like/bomb added, 5/7 like/bomb cleared, and
		 * 2/4/6/8 the matching failures with the server text in obj.
		 */
		private Handler handler;

		@SuppressWarnings("deprecation")
		public LikeDislikeCommentListener(int position, int like,
				CheckBox checkBox) {
			this.position = position;
			this.like = like;
			mCheckBox = checkBox;
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						switch (msg.arg1) {
						case 1:
							comment.setUserLike(1);// 成功添加一个赞
							comment.setLike(comment.getLike() + 1);
							mCheckBox.setChecked(true);
							mCheckBox.setText(comment.getLike() + "");
							break;
						case 2:
							mCheckBox.setChecked(false);
							String result = (String) msg.obj;
							// A reply containing "login first" opens the login screen; any other
							// failed reply shows a toast.
							if (result.contains("login first")) {
								Intent intent = new Intent(PostActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else
								Toast.makeText(getBaseContext(), "点赞失败，请稍后重试",
										Toast.LENGTH_SHORT).show();
							break;
						case 3:
							comment.setUserLike(-1);// 成功添加一个扔炸弹
							comment.setUnlike(comment.getUnlike() + 1);
							mCheckBox.setChecked(true);
							mCheckBox.setText(comment.getUnlike() + "");
							break;
						case 4:
							mCheckBox.setChecked(false);
							String result2 = (String) msg.obj;
							if (result2.contains("login first")) {
								Intent intent = new Intent(PostActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else
								Toast.makeText(getBaseContext(), "点踩失败，请稍后重试",
										Toast.LENGTH_SHORT).show();
							break;
						case 5:
							comment.setUserLike(0);// 成功清除一个赞
							comment.setLike(comment.getLike() - 1);
							mCheckBox.setChecked(false);
							mCheckBox.setText(comment.getLike() + "");
							break;
						case 6:
							// A failed clear re-checks the box and shows the server's reply text
							// as the toast.
							mCheckBox.setChecked(true);
							Toast.makeText(getBaseContext(),
									(String) msg.obj, Toast.LENGTH_SHORT).show();
							break;
						case 7:
							comment.setUserLike(0);// 成功清除一个扔炸弹
							comment.setUnlike(comment.getUnlike() - 1);
							mCheckBox.setChecked(false);
							mCheckBox.setText(comment.getUnlike() + "");
							break;
						case 8:
							mCheckBox.setChecked(true);
							Toast.makeText(getBaseContext(),
									(String) msg.obj, Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					}
				}
			};
		}

		/**
		 * Chooses from the comment's current userLike. From 0, a click sends like 1 or -1. From 1,
		 * the heart sends 0 and the bomb is refused locally. From any other value, the bomb sends
		 * 0 and the heart is refused. If a request throws, only the stack trace is printed and no
		 * message is sent.
		 */
		public void onClick(final View v) {
			comment = comments.get(position);
			if (comment.getUserLike() == 0) {// 当前未扔炸弹也未点赞
				if (like == 1) {// 当前赞
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// The comment's id is sent under the key tucaoid.
							params.add(new BasicNameValuePair("tucaoid", comment
									.getId() + ""));
							params.add(new BasicNameValuePair("like", "1"));
							try {
								String url = APIUtil.COMMENT_LIKE;
								String retStr = NetTool.doCookiePost(url,
										params, sp);
								// Success is decided by the reply containing "success"; any other
								// reply is passed on as the failure text.
								if (retStr.contains("success")) {// 返回success字符串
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
				} else if (like == -1) {// 当前扔炸弹
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tucaoid", comment
									.getId() + ""));
							params.add(new BasicNameValuePair("like", "-1"));
							try {
								String url = APIUtil.COMMENT_LIKE;
								String retStr = NetTool.doCookiePost(url,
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
			} else if (comment.getUserLike() == 1) {// 当前赞了
				if (like == 1) {// 当前赞
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tucaoid", comment
									.getId() + ""));
							params.add(new BasicNameValuePair("like", "0"));
							try {
								String url = APIUtil.COMMENT_LIKE;
								String retStr = NetTool.doCookiePost(url,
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
				} else if (like == -1) {// 当前扔炸弹
					Toast.makeText(getBaseContext(), "您已经赞过，不能扔炸弹", Toast.LENGTH_SHORT)
							.show();
					((CheckBox) v).setChecked(false);
				}
			} else {// 当前扔了炸弹
				if (like == 1) {// 当前赞
					Toast.makeText(getBaseContext(), "您已经扔过炸弹，不能赞", Toast.LENGTH_SHORT)
							.show();
					((CheckBox) v).setChecked(false);
				} else if (like == -1) {// 当前扔炸弹
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tucaoid", comment
									.getId() + ""));
							params.add(new BasicNameValuePair("like", "0"));
							try {
								String url = APIUtil.COMMENT_LIKE;
								String retStr = NetTool.doCookiePost(url,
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

	/**
	 * Caches a comment row's child views so recycled rows skip findViewById.
	 */
	public final class PostCommentViewHolder {
		private ImageView userHeadPhoto;
		private ImageView userImage;
		private TextView username;
		private TextView datetime;
		private TextView comment;
		private CheckBox cbHeart;
		private CheckBox cbBomb;
	}
}
