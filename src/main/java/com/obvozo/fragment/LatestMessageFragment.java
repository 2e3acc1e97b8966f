/*
 * Shows the home feed of posts in a pull-to-refresh list, first from records cached in a local
 * database and then from the server, and lets a logged-in user reply to a post and like or bomb
 * its comments. Worker threads make every network call and hand their results to the UI thread
 * through Handler fields created in onCreateView. handler2 replaces the list with page one,
 * handler4 appends later pages, and handler3 and handler5 drive the reply bar. currentPage and
 * totalPage are shared by these handlers and the fetch methods, and they decide whether
 * pull-to-load-more stays enabled. onAttach must run before onCreateView, because the activity it
 * stores supplies the application, the preferences and the database.
 */
package com.obvozo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvozo.activity.LoginActivity;
import com.obvozo.activity.MessageInfoActivity;
import com.obvozo.activity.R;
import com.obvozo.controller.MyListView;
import com.obvozo.controller.MyTextView;
import com.obvozo.controller.XListView;
import com.obvozo.entity.Comment;
import com.obvozo.entity.TuCao;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.ApplicationUtils;
import com.obvozo.utils.DownloadImageAsyncTask;
import com.obvozo.utils.InternetCheckUtil;
import com.obvozo.utils.LocalRecordsDBHelper;
import com.obvozo.utils.LvHeightUtil;
import com.obvozo.utils.NetTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页吐槽内容显示Fragment
 * 
 * 
 */
public class LatestMessageFragment extends Fragment implements
		XListView.IXListViewListener {

	/**
	 * Host callback set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
	 * while it is non-null.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Host activity stored by onAttach. Context lookups, the database helper, dialogs and toasts
	 * all go through it, so it must be set before onCreateView runs.
	 */
	private Activity activity;

	private XListView lvMsgs;

	/**
	 * Backing list shared with TuCaoAdapter and SendReplyListener. handler2 clears and refills it
	 * and handler4 appends to it, so adapter positions index straight into it.
	 */
	private List<TuCao> tuCaos;

	private long mExitTime = 0;

	private View footerView;

	private Button btnLoadMore;

	/**
	 * Number of the last page merged into tuCaos; handler2 resets it to 1 and handler4 advances it
	 * by one per loaded page.
	 */
	private int currentPage;

	/**
	 * Page count last reported by the server as page_count, or 0 when the field is absent;
	 * load-more is disabled once currentPage reaches it.
	 */
	private int totalPage;

	private TuCaoAdapter adapter;

	private ApplicationUtils app;

	private SharedPreferences sp;

	private Button btnSend;

	private EditText etWrite;

	private ImageView ivLine;

	/**
	 * Rows requested per server page; the local cache read in getAndShowLocalRecords uses its own
	 * literal limit of 10.
	 */
	private int messagePageSize = 10;

	/**
	 * Creates the fragment with an empty argument bundle, so getArguments() is non-null in
	 * onCreate.
	 */
	public static LatestMessageFragment newInstance() {
		LatestMessageFragment fragment = new LatestMessageFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_latest_message,
				container, false);
		footerView = inflater.inflate(
				R.layout.bottom_load_more, null);
		lvMsgs = (XListView) view.findViewById(R.id.lvMsgs);

		// 获取公共数据
		app = (ApplicationUtils) activity.getApplication();
		// The userInfo preferences hold the saved login name, password and AUTO_LOGIN flag read
		// below, and they are passed to every cookie post.
		sp = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		// The whole reply bar starts hidden: the send button, the write button, the input and the
		// divider. ShowReplyListener reveals it, and SendReplyListener or handler5 hides it again.
		btnSend = (Button) view.findViewById(R.id.button_message_send);
		btnSend.setVisibility(View.GONE);
		view.findViewById(R.id.button_message_write).setVisibility(View.GONE);
		etWrite = (EditText) view
				.findViewById(R.id.editText_message_writecomment);
		etWrite.setVisibility(View.GONE);
		ivLine = (ImageView) view.findViewById(R.id.imageView_message_line);
		ivLine.setVisibility(View.GONE);

		btnLoadMore = (Button) footerView.findViewById(R.id.btnLoadMore);
		lvMsgs.setPullLoadEnable(true);
		// adapter is still null at this point; handler2 installs a real TuCaoAdapter when the
		// first batch, local or remote, arrives.
		lvMsgs.setAdapter(adapter);
		lvMsgs.setXListViewListener(this);
		// A message with what 1 carries a URL string in obj. It opens a two-button dialog: the
		// first button hands the URL to any app that can view it, and the second just closes the
		// dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					final String url = msg.obj.toString();
					final AlertDialog dialog = new AlertDialog.Builder(
							activity).create();
					dialog.show();
					Window window = dialog.getWindow();
					// 设置窗口的内容页面
					window.setContentView(R.layout.dialog_check_update);
					// 获取需要设置点击事件的Button
					window.findViewById(R.id.button_dialog_update).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									Uri uri = Uri.parse(url);
									intent.setData(uri);
									startActivity(intent);
									dialog.dismiss(); // 关闭dialog
								}
							});
					window.findViewById(R.id.button_dialog_delay).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss(); // 关闭dialog
								}
							});
				}
			}
		};

		// Receives page one, from the cache or the server, on the UI thread, and stops the
		// spinners before anything else. Example: page_count 3 leaves currentPage 1 below
		// totalPage, so load-more stays enabled. A cache-only load at start, with totalPage still
		// 0, disables load-more until the server answers.
		handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onLoad();
				if (msg.what == 1) {
					@SuppressWarnings("unchecked")
					List<TuCao> temp = (List<TuCao>) msg.obj;
					if (tuCaos == null)
						tuCaos = new ArrayList<TuCao>();
					tuCaos.clear(); // 第一页替换本地记录，不重复显示
					currentPage = 1;
					if (currentPage >= totalPage) {
						lvMsgs.setPullLoadEnable(false);
					} else {
						lvMsgs.setPullLoadEnable(true);
					}
					if (temp != null)
						tuCaos.addAll(temp);
					// A fresh adapter and item-click listener are installed on each page-one load;
					// later pages only notify the existing adapter in handler4.
					adapter = new TuCaoAdapter(activity, lvMsgs, tuCaos);
					lvMsgs.setAdapter(adapter);
					lvMsgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							Intent intent = new Intent(activity,
									MessageInfoActivity.class);
							Bundle bundle = new Bundle();
							// List positions are shifted by one against tuCaos, so row position 1
							// opens tuCaos index 0. Every field goes to MessageInfoActivity as a
							// string, including the numeric comment count and id.
							TuCao tuCao = tuCaos.get(position - 1);
							bundle.putString("username", tuCao.getUser()
									.getAlias());
							bundle.putString("datetime", tuCao.getPubTime());
							bundle.putString("content", tuCao.getContent());
							bundle.putString("comment_num",
									tuCao.getCommentNum() + "");
							bundle.putString("tucaoid", tuCao.getId() + "");
							bundle.putString("photo_url",
									tuCao.getUser().getAvatar());
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
			}
		};

		// Binds the send button to the post the user chose to reply to. arg1 is the row position
		// sent by ShowReplyListener, so each tap on a reply icon replaces the previous binding.
		handler3 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					btnSend.setOnClickListener(new SendReplyListener(msg.arg1));
				}
			}
		};

		// Appends a later page on the UI thread. A message with what 0 comes from a failed fetch
		// and only stops the spinners. Example: with currentPage 2 and totalPage 3, page 3 is
		// fetched; after the increment currentPage is 3, so load-more is turned off.
		handler4 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onLoad();
				if (msg.what == 1) // 在view中获取数据
				{
					@SuppressWarnings("unchecked")
					List<TuCao> temp = (List<TuCao>) msg.obj;
					if (tuCaos == null)
						tuCaos = new ArrayList<TuCao>();
					currentPage++;
					if (currentPage >= totalPage)
						lvMsgs.setPullLoadEnable(false);
					if (temp != null)
						tuCaos.addAll(temp);
					adapter.notifyDataSetChanged();
				}
			}
		};

		// Runs after a reply request returns, whatever the server said. It clears and hides the
		// reply bar and hides the keyboard.
		handler5 = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					etWrite.setText("");
					etWrite.setVisibility(View.GONE);
					btnSend.setVisibility(View.GONE);
					ivLine.setVisibility(View.GONE);
					// etWrite was hidden just above, so isShown() is false here and only the
					// soft-input-mode check decides whether the keyboard is closed.
					if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
							|| etWrite.isShown()) {
						InputMethodManager imm = ((InputMethodManager) activity
								.getBaseContext().getSystemService(
										Context.INPUT_METHOD_SERVICE));
						imm.hideSoftInputFromWindow(etWrite.getWindowToken(),
								0);
					}
				}
			}
		};

        handler6 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };

        // Must follow the handler setup because it posts to handler2 at once; the cached rows can
        // appear before the network fetch below finishes.
        getAndShowLocalRecords();  //显示本地历史记录图槽列表.

		getMessage(); // 在线获取新的图槽，并更新本地数据库.

		// The offline toast only warns. The cache load and the fetch attempt above have already
		// started, and a failing fetch reaches its catch branch.
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext())) { // 检查网络连接
            Toast toast = Toast.makeText(activity.getBaseContext(),
                        "请检查网络连接", Toast.LENGTH_SHORT);
            toast.show();
        }

		// AUTO_LOGIN defaults to true, so a missing flag still starts a background login with the
		// saved name and password.
		if (sp.getBoolean("AUTO_LOGIN", true)) { // 如果用户登陆，则自动联网登陆
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					String oriDefaultName = sp.getString("default_name", "");
					map.put("name", oriDefaultName);
					map.put("password",sp.getString("default_password", ""));
					map.put("source", "tucao");
					try {
						String retStr = NetTool.sendPostRequest(
								APIUtil.LOGIN,
								map, "utf-8");
						JSONObject jObj2 = new JSONObject(retStr);
						// level is read before the success check, so a reply without a level field
						// throws into the catch and leaves the login state untouched. On success
						// the level string must parse as an integer.
						String level = jObj2.getString("level");
						// Success is detected by a substring match on the raw reply, not by a JSON
						// field.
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

		return view;
	}

	/**
	 * The handler fields are assigned in onCreateView; worker threads started later post to them,
	 * so they must exist before any fetch begins.
	 */
	private Handler handler;

	private Handler handler2;

	private Handler handler3;

	private Handler handler4;

	private Handler handler5;

    private Handler handler6;

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onLatestMessageFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		try {
			mListener = (OnFragmentInteractionListener) this.activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NavMenuFragment.OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onLatestMessageFragmentInteraction(Uri uri);
	}

	/**
	 * Maps a relative avatar name to a file under obvoZo on external storage. Both paths are made
	 * canonical, and the name is accepted only when the result lies strictly inside the base
	 * folder. A name that climbs out, such as ../x.png, returns null, and so does an IOException.
	 * Example: a/b.png yields the uncanonicalized base path followed by a/b.png.
	 */
	private String avatarLocalPath(String name) {
		String baseDir = Environment.getExternalStorageDirectory().getPath()
				+ "/obvoZo/";
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(baseDir, name).getCanonicalPath();
			if (targetPath.startsWith(basePath + File.separator)) {
				return baseDir + name;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ends both the pull-to-refresh and load-more animations and stamps the header with the text
	 * meaning just now. handler2 and handler4 call it first, so failed fetches also stop the
	 * spinners.
	 */
	private void onLoad() {
		lvMsgs.stopRefresh();
		lvMsgs.stopLoadMore();
		lvMsgs.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() { // 刷新处理
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext())) { //检查网络连接
            Toast toast = Toast.makeText(activity.getBaseContext(),
                    "请检查网络连接", Toast.LENGTH_SHORT);
            toast.show();
            lvMsgs.stopRefresh();
            lvMsgs.stopLoadMore();
			return;
		}
		tuCaos.clear();
		currentPage = 1;
		getMessage();
	}

	@Override
	public void onLoadMore() {
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext())) { //检查网络连接
            Toast toast = Toast.makeText(activity.getBaseContext(),
                    "请检查网络连接", Toast.LENGTH_SHORT);
            toast.show();
            lvMsgs.stopRefresh();
            lvMsgs.stopLoadMore();
            return;
		}
		getMoreTuCao();
	}

	/**
	 * Reads up to 10 cached posts and posts them to handler2 as if they were page one. It runs on
	 * the UI thread at start and on a worker thread when getMessage fails, which is why the result
	 * goes through the handler instead of touching views.
	 */
	public void getAndShowLocalRecords() {
		LocalRecordsDBHelper localRecordsDB = new LocalRecordsDBHelper(
				activity, LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
		List<TuCao> tucaos = localRecordsDB.queryLatestTucao(10);
		localRecordsDB.close();
		Message msg = new Message();
		msg.what = 1;
		msg.obj = tucaos;
		handler2.sendMessage(msg);
	}

	/**
	 * Fetches page one with five comments per post on a worker thread, writes the batch into the
	 * local database and posts it to handler2.
	 */
	public void getMessage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 从网络获得数据
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				BasicNameValuePair pair1 = new BasicNameValuePair("page_num", "1");
				BasicNameValuePair pair2 = new BasicNameValuePair("page_size",
						String.valueOf(messagePageSize));
				BasicNameValuePair pair3 = new BasicNameValuePair("comment_num",
						"5");
				params.add(pair1);
				params.add(pair2);
				params.add(pair3);
				try {
					String oriRetStr = NetTool.doCookiePost(
							APIUtil.MESSAGE_VIEW,
							params, sp);
					String retStr = oriRetStr;
					JSONObject obj = new JSONObject(retStr);
					JSONArray arr = null;
					// A reply without result leaves tuCaoes null, and handler2 then shows an empty
					// list.
					if (obj.has("result"))
						arr = obj.getJSONArray("result");
					List<TuCao> tuCaoes = null;
					if (arr != null) {
						tuCaoes = new ArrayList<TuCao>();
						for (int i = 0; i < arr.length(); i++) {
							tuCaoes.add(TuCao.jsonStrToObj(arr.getJSONObject(i)
									.toString()));
						}
					}
					// totalPage is written before the handler message is sent, so handler2 sees
					// the new count when it compares it with currentPage.
					totalPage = obj.has("page_count") ? obj.getInt("page_count")
							: 0;
					// 存入数据库
					LocalRecordsDBHelper localRecordsDB = new LocalRecordsDBHelper(
							activity, LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
					localRecordsDB.addTucao(tuCaoes, 1);
					localRecordsDB.close();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = tuCaoes;
					handler2.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					getAndShowLocalRecords(); // 拉取失败时停止刷新，显示本地记录
				}
			}
		}).start();
	}

	/**
	 * Requests the page after currentPage. currentPage itself is only advanced by handler4 after a
	 * successful reply, so a failed fetch asks for the same page next time.
	 */
	public void getMoreTuCao() {
		btnLoadMore.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				BasicNameValuePair pair1 = new BasicNameValuePair("page_num",
						"" + (currentPage + 1));
				BasicNameValuePair pair2 = new BasicNameValuePair("page_size",
						String.valueOf(messagePageSize));
				BasicNameValuePair pair3 = new BasicNameValuePair("comment_num",
						"5");
				params.add(pair1);
				params.add(pair2);
				params.add(pair3);
				try {
					String retStr = NetTool.doCookiePost(
							APIUtil.MESSAGE_VIEW,
							params, sp);
					JSONObject obj = new JSONObject(retStr);
					JSONArray arr = null;
					if (obj.has("result"))
						arr = obj.getJSONArray("result");
					List<TuCao> tuCaoes = null;
					if (arr != null) {
						tuCaoes = new ArrayList<TuCao>();
						for (int i = 0; i < arr.length(); i++) {
							tuCaoes.add(TuCao.jsonStrToObj(arr.getJSONObject(i)
									.toString()));
						}
					}
					totalPage = obj.has("page_count") ? obj.getInt("page_count")
							: 0;
					Message msg = new Message();
					msg.what = 1; // 在view中获取数据
					msg.obj = tuCaoes;
					handler4.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// what 0 carries no list and only makes handler4 stop the spinners.
					handler4.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 吐槽列表Adapter
	 * 
	 * 
	 */
	private class TuCaoAdapter extends BaseAdapter {

		private Context context; // 运行上下文
		private List<TuCao> tuCaoes; // 吐槽列表
		private LayoutInflater listContainer; // 视图容器
		private ListView listView;
		/**
		 * A single holder field shared by all rows; it is reassigned on every getView call, so it
		 * only ever refers to the row being bound.
		 */
		private ViewHolder holder;

		public TuCaoAdapter(Context context, ListView listView,
				List<TuCao> tucaoes) {
			this.context = context; // 获取上下文
			listContainer = LayoutInflater.from(context);
			this.listView = listView;
			this.tuCaoes = tucaoes;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return tuCaoes == null ? 0 : tuCaoes.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing. Example: with 3 posts,
			// position 3 fails the test 2 >= 3 and returns null.
			return tuCaoes != null && tuCaoes.size() - 1 >= position ? tuCaoes
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the same bound as getItem and returns 0 for positions past the end.
			return tuCaoes != null && tuCaoes.size() - 1 >= position ? tuCaoes
					.get(position).getId() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 自定义视图
			if (convertView == null) {
				// A row is inflated only when no recycled view is given. The holder is stored as
				// the view tag, so recycled rows skip the findViewById lookups.
				holder = new ViewHolder();
				// 获取listItem布局
				convertView = listContainer.inflate(
						R.layout.list_item_tucao, null);
				// 获取布局中控件
				holder.txvUsername = (TextView) convertView
						.findViewById(R.id.txvUsername); // 用户名
				holder.txvTime = (TextView) convertView
						.findViewById(R.id.txvTime); // 发送时间
				holder.txvTextContent = (TextView) convertView
						.findViewById(R.id.txvTextContent); // 内容
				holder.txvCommentNum = (TextView) convertView
						.findViewById(R.id.txvCommentNum); // 回复数
				holder.lvComments = (MyListView) convertView
						.findViewById(R.id.lvComments);
				holder.imvCommentNum = (ImageView) convertView
						.findViewById(R.id.imvCommentNum);
				holder.ivUserHeadPhoto = (ImageView) convertView
						.findViewById(R.id.imageView_messageItemheader_headPhoto);
				holder.txvCommentsHint = (TextView) convertView
						.findViewById(R.id.txvCommentsHint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TuCao tuCao = tuCaoes.get(position);

			// 设置用户名
			holder.txvUsername.setText(tuCao.getUser().getAlias());
			// 设置时间
			holder.txvTime.setText(tuCao.getPubTime());
			// 设置内容
			holder.txvTextContent.setText(tuCao.getContent());
			// 设置回复数
			holder.txvCommentNum.setText(tuCao.getCommentNum() + "");

			// A new listener with this row's position is set on every bind, so a recycled view
			// never keeps the position of the post it showed before.
			ShowReplyListener listener = new ShowReplyListener(position);
			holder.imvCommentNum.setOnClickListener(listener);
			holder.txvCommentNum.setOnClickListener(listener);

			// A post's comments feed a nested list sized from its child rows. With no comments,
			// the nested list is hidden and a no-replies hint is shown.
			if (tuCao.getComments() != null && tuCao.getComments().size() > 0) {
				holder.txvCommentsHint.setText("精彩回复");
				CommentsAdapter commentsAdapter = new CommentsAdapter(context,
						tuCao.getComments());
				holder.lvComments.setAdapter(commentsAdapter);
				holder.lvComments.setVisibility(View.VISIBLE);
				LvHeightUtil.setListViewHeightBasedOnChildren(holder.lvComments);
			} else {
				holder.lvComments.setVisibility(View.GONE);
				holder.txvCommentsHint.setText("暂无回复");
			}

			// Resetting to the default head first keeps a recycled row from showing an earlier
			// post's avatar while a download runs, or when this post has no usable avatar.
			holder.ivUserHeadPhoto.setImageResource(R.drawable.default_userhead);
			// Avatars of 23 characters or fewer are not fetched. For longer ones the first 23
			// characters are dropped, and the rest must pass avatarLocalPath as a cache file name.
			// Only then is the full avatar value, prefixed with APIUtil.WEB, downloaded.
			if (tuCao.getUser().getAvatar() != null
					&& tuCao.getUser().getAvatar().length() > 23) {
				String path = tuCao.getUser().getAvatar();
				path = path.substring(23);
				path = avatarLocalPath(path);
				if (path != null) {
					String downloadUrl = APIUtil.WEB
							+ tuCao.getUser().getAvatar();
					holder.ivUserHeadPhoto.setTag(downloadUrl); // 设置tag为downloadUrl
					new DownloadImageAsyncTask(activity, holder.ivUserHeadPhoto,
							downloadUrl, path, downloadUrl).execute();
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView txvUsername;
			public TextView txvTime;
			public TextView txvTextContent;
			public TextView txvCommentNum;
			public MyListView lvComments;
			public ImageView imvCommentNum;
			private ImageView ivUserHeadPhoto;
			public TextView txvCommentsHint;
		}
	}

	/**
	 * Opens the login screen for guests. For a logged-in user it shows the reply bar, focuses the
	 * input, raises the keyboard after a delay, and tells handler3 which row the reply belongs to.
	 */
	private class ShowReplyListener implements View.OnClickListener {
		private int position;

		public ShowReplyListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (!app.isLogin()) {
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			} else {
				ivLine.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				etWrite.setVisibility(View.VISIBLE);
				// 设定焦点
				etWrite.setFocusableInTouchMode(true);
				etWrite.requestFocus();
				// 开启另一个线程打开键盘
				final Timer timer = new Timer();
				// The timer fires once after 300 ms on its own thread, then cancels itself, which
				// ends that thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// 显示键盘
						InputMethodManager inputMethodManager = (InputMethodManager) etWrite
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(etWrite, 0);
						timer.cancel();
					}
				}, 300);
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = position;
				handler3.sendMessage(msg);
			}

		}
	}

	/**
	 * Sends the text in the input as a reply to the post at mPosition in tuCaos, and reacts only
	 * to the send button's id.
	 */
	private class SendReplyListener implements View.OnClickListener {

		int mPosition;

		public SendReplyListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_message_send:
				// 若输入框为打开，关闭之
				if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
						|| etWrite.isShown()) {
					InputMethodManager imm = ((InputMethodManager) activity
							.getBaseContext().getSystemService(
									Context.INPUT_METHOD_SERVICE));
					imm.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);
				}
				etWrite.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
				ivLine.setVisibility(View.GONE);

				// The post id and the text are read on the worker thread. An empty text only shows
				// a toast; nothing is sent and the bar stays hidden.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						BasicNameValuePair pair = new BasicNameValuePair(
								"tucaoid", ""
										+ tuCaos.get(mPosition).getId());
						String content = etWrite.getText().toString();
						if (content.equals("")) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity.getBaseContext(), "请输入回复内容",
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							BasicNameValuePair pair1 = new BasicNameValuePair(
									"content", content);
							params.add(pair);
							params.add(pair1);
							try {
								String retStr = NetTool
										.doCookiePost(
												APIUtil.MESSAGE_REPLY,
												params, sp);
								// handler5 runs for any reply that comes back, so the bar is reset
								// even when the server reports failure. Only an exception skips
								// it, which leaves the typed text in the input.
								Message msg = new Message();
								msg.what = 1;
								handler5.sendMessage(msg);
								// As with login, success is a substring match on the raw reply.
								if (retStr.contains("success")) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity.getBaseContext(),
													"回复成功", Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity.getBaseContext(),
													"回复失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				break;
			}
		}

	}

	/**
	 * Binds a post's comments into the nested list rows, showing the like and bomb counts and the
	 * user's current vote.
	 */
	private class CommentsAdapter extends BaseAdapter {

		private Context context; // 运行上下文
		private List<Comment> comments; // 评论列表
		private LayoutInflater listContainer; // 视图容器
		private ViewHolder holder;

		public CommentsAdapter(Context context, List<Comment> comments) {
			this.context = context; // 获取上下文
			listContainer = LayoutInflater.from(context);
			this.comments = comments;
		}

		@Override
		public int getCount() {
			return comments == null ? 0 : comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments != null && comments.size() - 1 >= position ? comments
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return comments != null && comments.size() - 1 >= position ? comments
					.get(position).getId() : 0;
		}

		/**
		 * Inflates a new row on every call and never reuses convertView, so each row gets its own
		 * holder and views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 自定义视图
			holder = new ViewHolder();
			// 获取listItem布局
			convertView = listContainer.inflate(R.layout.list_item_comment_of_tucao, null);
			// 获取布局中控件
			holder.txvUsername = (TextView) convertView.findViewById(R.id.txvUsername); // 用户名
			holder.txvTextContent = (MyTextView) convertView.findViewById(R.id.txvTextContent); // 内容
			holder.ivCommentHeadPhoto = (ImageView) convertView.findViewById(R.id.imageView_messageComment_headPhoto);
			holder.chbLike = (CheckBox) convertView.findViewById(R.id.chbLike);
			holder.chbUnlike = (CheckBox) convertView
					.findViewById(R.id.chbUnlike);
			convertView.setTag(holder);

			Comment comment = comments.get(position);

			// 设置用户名
			holder.txvUsername.setText(comment.getUser().getAlias());
			// 设置内容
			holder.txvTextContent.setText(comment.getContent());

			holder.chbLike.setText(comment.getLike() + "");
			holder.chbUnlike.setText(comment.getUnlike() + "");
			// userLike values -1, 0 and 1 mean bombed, neutral and liked, and each case sets both
			// boxes so only the matching one is checked. Any other value leaves the boxes as they
			// were inflated.
			switch (comment.getUserLike()) {
			case -1:
				holder.chbUnlike.setChecked(true);
				holder.chbLike.setChecked(false);
				break;
			case 0:
				holder.chbUnlike.setChecked(false);
				holder.chbLike.setChecked(false);
				break;
			case 1:
				holder.chbUnlike.setChecked(false);
				holder.chbLike.setChecked(true);
				break;
			}
			// Each box gets its own listener that carries the row position and the vote direction:
			// -1 for bomb and 1 for like.
			holder.chbUnlike
					.setOnClickListener(new LikeDislikeCommentListener(
							position, -1, holder.chbUnlike));
			holder.chbLike.setOnClickListener(new LikeDislikeCommentListener(
					position, 1, holder.chbLike));

			// Follows the same 23-character avatar rule as the post rows, but without first
			// resetting the image.
			if (comment.getUser().getAvatar() != null
					&& comment.getUser().getAvatar().length() > 23) {
				String path = comment.getUser().getAvatar();
				path = path.substring(23);
				path = avatarLocalPath(path);
				if (path != null) {
					String downloadUrl = APIUtil.WEB
							+ comment.getUser().getAvatar();
					holder.ivCommentHeadPhoto.setTag(downloadUrl); // 设置tag为downloadUrl
					new DownloadImageAsyncTask(activity,
							holder.ivCommentHeadPhoto, downloadUrl, path,
							downloadUrl).execute();
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView txvUsername;
			public TextView txvTextContent;
			public CheckBox chbUnlike;
			public CheckBox chbLike;
			public ImageView ivCommentHeadPhoto;
		}

		/**
		 * Turns a tap into a vote request for one comment. From neutral it sends 1 or -1, tapping
		 * the same box again sends 0 to withdraw, and tapping the opposite box is refused with a
		 * toast. The reply comes back through this listener's own handler, which updates the
		 * comment and the tapped box.
		 */
		private class LikeDislikeCommentListener implements View.OnClickListener {

			private int position;
			private int like;
			private CheckBox mCheckBox;
			/**
			 * Set on each click and read later by the worker thread and the handler.
			 */
			private Comment comment;

			public LikeDislikeCommentListener(int position, int like,
					CheckBox checkBox) {
				this.position = position; // 位置
				this.like = like; // 赞(1)或踩(-1)
				mCheckBox = checkBox;
			}

			@Override
			public void onClick(View v) {
				// A CheckBox flips its checked state before onClick runs, so each branch below
				// either keeps that flip after the server answers or undoes it.
				comment = comments.get(position);
				if (comment.getUserLike() == 0) { // 初始状态
					if (like == 1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								// The comment's id is sent under the tucaoid key to COMMENT_LIKE.
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", "" + comment.getId());
								BasicNameValuePair pair2 = new BasicNameValuePair(
										"like", "1");
								params.add(pair);
								params.add(pair2);
								try {
									String retStr = NetTool
											.doCookiePost(
													APIUtil.COMMENT_LIKE,
													params, sp);
									// Result codes in arg1 are 1 for a like accepted and 2 for a
									// like refused. On failure the raw reply travels in obj so the
									// handler can inspect it.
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
									// An exception sends no message, so the box keeps the state
									// the tap gave it.
									e.printStackTrace();
								}
							}
						}).start();
					} else if (like == -1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", "" + comment.getId());
								BasicNameValuePair pair2 = new BasicNameValuePair(
										"like", "-1");
								params.add(pair);
								params.add(pair2);
								try {
									String retStr = NetTool
											.doCookiePost(
													APIUtil.COMMENT_LIKE,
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
				} else { // 非初始状态
					// Any non-zero userLike other than 1 is handled as a bomb in the else branch
					// below.
					if (comment.getUserLike() == 1) {
						if (like == 1) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
									BasicNameValuePair pair = new BasicNameValuePair(
											"tucaoid", "" + comment.getId());
									// like 0 withdraws the earlier like; codes 5 and 6 report the
									// result.
									BasicNameValuePair pair2 = new BasicNameValuePair(
											"like", "0");
									params.add(pair);
									params.add(pair2);
									try {
										String retStr = NetTool
												.doCookiePost(
														APIUtil.COMMENT_LIKE,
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
							// No request is sent, so unchecking undoes the flip the tap made.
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
									List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
									BasicNameValuePair pair = new BasicNameValuePair(
											"tucaoid", "" + comment.getId());
									// Withdrawing a bomb also sends 0, and the result is reported
									// as code 7 or 8.
									BasicNameValuePair pair2 = new BasicNameValuePair(
											"like", "0");
									params.add(pair);
									params.add(pair2);
									try {
										String retStr = NetTool
												.doCookiePost(
														APIUtil.COMMENT_LIKE,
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
			 * Created along with the listener inside getView, so it is bound to the UI thread's
			 * looper and can touch views. Within the listener it shadows the fragment's field of
			 * the same name.
			 */
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        switch (msg.arg1) {
                            case 1:
                                // Example: a neutral comment with 4 likes that the user likes
                                // becomes userLike 1 and shows 5. A later successful withdrawal,
                                // code 5, brings it back to 4 with userLike 0.
                                comment.setUserLike(1);
                                comment.setLike(comment.getLike() + 1);
                                mCheckBox.setChecked(true);
                                mCheckBox.setText(comment.getLike()
                                        + "");
                                break;
                            case 2:
                                mCheckBox.setChecked(false);
                                // A reply containing login first sends the user to the login
                                // screen instead of showing a toast.
                                if (((String) msg.obj).contains("login first")) {
                                    Intent intent = new Intent(
                                            activity, LoginActivity.class);
                                    startActivity(intent);
                                } else
                                    Toast.makeText(
                                            activity.getBaseContext(),
                                            "点赞失败，请稍后重试",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                break;
                            // Codes 3 and 4 mirror codes 1 and 2 for the bomb box and count in
                            // unlike.
                            case 3:
                                comment.setUserLike(-1);
                                comment.setUnlike(comment.getUnlike() + 1);
                                mCheckBox.setChecked(true);
                                mCheckBox.setText(comment.getUnlike()
                                        + "");
                                break;
                            case 4:
                                mCheckBox.setChecked(false);
                                if (((String) msg.obj).contains("login first")) {
                                    Intent intent = new Intent(
                                            activity,
                                            LoginActivity.class);
                                    startActivity(intent);
                                } else
                                    Toast.makeText(
                                            activity.getBaseContext(),
                                            "点踩失败，请稍后重试",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                break;
                            case 5:
                                comment.setUserLike(0);
                                comment.setLike(comment.getLike() - 1);
                                mCheckBox.setChecked(false);
                                mCheckBox.setText(comment.getLike()
                                        + "");
                                break;
                            case 6:
                                // A failed withdrawal re-checks the box to undo the tap's flip and
                                // shows the raw reply as the toast text.
                                mCheckBox.setChecked(true);
                                Toast.makeText(context, (String) msg.obj,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            // Code 7 withdraws a bomb, lowering unlike by one and returning
                            // userLike to neutral.
                            case 7:
                                comment.setUserLike(0);
                                comment.setUnlike(comment.getUnlike()
                                        - 1);
                                mCheckBox.setChecked(false);
                                mCheckBox.setText(comment.getUnlike()
                                        + "");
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

	}

}
