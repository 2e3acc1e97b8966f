/*
 * Shows a pull-to-refresh, paged list of hot posts, each carrying up to five of its comments, and
 * lets a logged-in user reply to a post and like or dislike comments. onCreateView wires the views
 * and Handlers, first shows up to ten rows cached in the local database, then starts getMessage on
 * a worker thread, which caches page one and posts it to handlerLoad. getMoreTuCao fetches the
 * next page and handlerLoadMore appends it. Network calls run on background threads and hand
 * results back through Handlers built on the UI thread; those Handlers own tuCaos, currentPage and
 * the adapter, while totalPage is written by the worker threads.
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
import com.obvozo.activity.MessageWriteActivity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotMessageFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener
{
	/**
	 * Rebuilt by handlerLoad on every first-page load; handlerLoadMore only calls
	 * notifyDataSetChanged on whichever instance is current.
	 */
	private TuCaoAdapter adapter;
	private View footerView;
	private ApplicationUtils app;
	private Button btnLoadMore;
	private Button btnSend;
	private Button btnReload;
	private EditText etWrite;
	private ImageView ivLine;
	/**
	 * Last page shown, 1-based; each first-page load sets it to 1 and each appended page raises it
	 * by one.
	 */
	private int currentPage;
	private Handler handler;
	private Handler handlerLoad;
	private Handler handlerLoadMore;
	private Handler handlerShowReply;
	private Handler handlerReplySent;
	private Handler handlerEmpty;
	/**
	 * Page count from the server's page_count field, or 0 when that key is absent; written on
	 * worker threads and compared with currentPage to switch pull-up loading on or off.
	 */
	private int totalPage;
	/**
	 * Rows requested per page, sent as page_size with every list request.
	 */
	private int messagePageSize = 10;
	/**
	 * The userInfo preferences; passed to every NetTool.doCookiePost call and read for the saved
	 * login name, password and AUTO_LOGIN flag.
	 */
	private SharedPreferences sp;
	private XListView lvMsgs;
	/**
	 * Backing list for the adapter, shared by reference, so clear and addAll here change what the
	 * list shows once it is notified or rebuilt.
	 */
	private List<TuCao> tuCaos;

	private OnFragmentInteractionListener mListener;

	/**
	 * Host activity captured in onAttach; it is the context for intents, toasts, the database
	 * helper and preferences.
	 */
	private Activity activity;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment HotMessageFragment.
	 */
	public static HotMessageFragment newInstance()
	{
		// The argument bundle is empty, and onCreate reads nothing from it.
		HotMessageFragment fragment = new HotMessageFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public HotMessageFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
		}
	}

	/**
	 * Handles the write button: users who are not logged in are sent to LoginActivity, the rest to
	 * MessageWriteActivity.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{case R.id.button_message_write:
			// 登陆状态才能吐槽
			if (!app.isLogin())
			{
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			} else
			{
				Intent intent = new Intent(activity, MessageWriteActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Ends both pull animations and stamps the header time. Each load handler calls it before
	 * checking what, so the spinners stop even when a load fails.
	 */
	private void onLoad()
	{
		lvMsgs.stopRefresh();
		lvMsgs.stopLoadMore();
		lvMsgs.setRefreshTime("刚刚");
	}

	// 下拉刷新：清空列表后重新获取第一页
	@Override
	public void onRefresh()
	{
		// With no network no request is made and the current rows stay; both animations are
		// stopped here because no handler message will follow.
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext()))
		{
			Toast.makeText(activity.getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			lvMsgs.stopRefresh();
			lvMsgs.stopLoadMore();
		} else
		{
			tuCaos.clear();
			// Page numbering restarts, and getMessage always asks for page 1 whatever currentPage
			// holds.
			currentPage = 1;
			getMessage();
		}

	}

	// 上拉加载更多：联网获取下一页
	@Override
	public void onLoadMore()
	{
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext()))
		{
			Toast.makeText(activity.getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			lvMsgs.stopRefresh();
			lvMsgs.stopLoadMore();
		} else
		{
			// The next page requested is currentPage + 1; currentPage itself advances only when
			// handlerLoadMore receives the result.
			getMoreTuCao();
		}

	}

	/**
	 * Reads up to ten cached hot posts and sends them to handlerLoad with what 1, so cached rows
	 * are shown exactly like a fresh first page: the list is replaced and currentPage reset to 1.
	 * It is called on the UI thread from onCreateView and on a worker thread when getMessage
	 * fails.
	 */
	public void getAndShowLocalRecords()
	{
		List<TuCao> temp = new ArrayList<TuCao>();
		LocalRecordsDBHelper dbh = new LocalRecordsDBHelper(activity,
				LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
		temp = dbh.queryLatestHotTucao(10);
		dbh.close();

		Message msg = new Message();
		msg.what = 1;
		msg.obj = temp;
		handlerLoad.sendMessage(msg);
	}

	/**
	 * Fetches page 1, with page_size posts and five comments per post, on a new thread. On success
	 * the parsed list is written to the local database and handed to handlerLoad; on any
	 * exception, bad JSON included, the cached rows are shown instead.
	 */
	public void getMessage()
	{
		// 开启子线程避免网络阻塞影响ui显示
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// 请求热点信息的网络地址
				String baseUrl = APIUtil.MESSAGE_VIEW_HOT;

				// 设置请求参数
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				BasicNameValuePair pair1 = new BasicNameValuePair("page_num", "1");
				BasicNameValuePair pair2 = new BasicNameValuePair("page_size",
						String.valueOf(messagePageSize));
				BasicNameValuePair pair3 = new BasicNameValuePair("comment_num", "5");
				params.add(pair1);
				params.add(pair2);
				params.add(pair3);

				try
				{
					String retStr = "";
					retStr = NetTool.doCookiePost(baseUrl, params, sp);
					JSONObject obj = new JSONObject(retStr);
					JSONArray arr;

					// 结果分析
					if (obj.has("result"))
					{
						arr = obj.getJSONArray("result");
					} else
					{
						arr = null;
					}

					// array中存放TuCao类型的对象
					List<TuCao> tuCaoes = null;
					TuCao current;
					if (arr != null)
					{
						tuCaoes = new ArrayList<TuCao>();
						for (int i = 0; i < arr.length(); i++)
						{
							current = TuCao.jsonStrToObj(arr.getJSONObject(i).toString());
							tuCaoes.add(current);
						}
					}
					// totalPage is set before the message is sent, so handlerLoad sees the new
					// count when it decides on pull-up. Example: page_count 3 with currentPage 1
					// keeps loading on; page_count 1 turns it off.
					if (obj.has("page_count"))
					{
						totalPage = obj.getInt("page_count");
					} else
					{
						totalPage = 0;
					}

					// 将服务器端拉取的前page_size个记录覆盖到本地存储里
					LocalRecordsDBHelper dbHelper = new LocalRecordsDBHelper(
							activity, LocalRecordsDBHelper.DB_NAME, LocalRecordsDBHelper.DB_VERSION);
					dbHelper.addTucao(tuCaoes, 1);//存入热点数据库
					dbHelper.close();
					
					
					// UI显示服务端拉取的记录
					Message msg = new Message();
					msg.what = 1;
					msg.obj = tuCaoes;
					handlerLoad.sendMessage(msg);
				} catch (Exception e)
				{
					e.printStackTrace();
					// Runs on this worker thread; the fallback only reads the database and posts
					// to handlerLoad, so no view is touched here.
					getAndShowLocalRecords(); // 拉取失败时停止刷新，显示本地记录
				}
			}
		}).start();
	}

	/**
	 * Requests page currentPage + 1 on a new thread and sends the parsed posts to handlerLoadMore.
	 * Unlike getMessage it does not write the local cache, and an error sends what 0, which only
	 * stops the animations.
	 */
	public void getMoreTuCao()
	{
		// Hides the footer button on the UI thread before the request starts.
		btnLoadMore.setVisibility(View.GONE);
		// 开启子线程避免网络阻塞影响ui显示
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// 请求热点信息的网络地址
				String baseUrl = APIUtil.MESSAGE_VIEW_HOT;

				// 设置请求参数
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// Example: with two pages already shown currentPage is 2, so page_num is sent as
				// 3.
				BasicNameValuePair pair1 = new BasicNameValuePair("page_num",
						"" + (currentPage + 1));
				BasicNameValuePair pair2 = new BasicNameValuePair("page_size",
						String.valueOf(messagePageSize));
				BasicNameValuePair pair3 = new BasicNameValuePair("comment_num", "5");
				params.add(pair1);
				params.add(pair2);
				params.add(pair3);

				try
				{
					String retStr = "";
					retStr = NetTool.doCookiePost(baseUrl, params, sp);
					JSONObject obj = new JSONObject(retStr);
					JSONArray arr;

					// 结果分析
					if (obj.has("result"))
					{
						arr = obj.getJSONArray("result");
					} else
					{
						arr = null;
					}

					// array中存放TuCao类型的对象
					List<TuCao> tuCaoes = null;
					TuCao current;
					if (arr != null)
					{
						tuCaoes = new ArrayList<TuCao>();
						for (int i = 0; i < arr.length(); i++)
						{
							current = TuCao.jsonStrToObj(arr.getJSONObject(i).toString());
							tuCaoes.add(current);
						}
					}
					// A missing page_count sets totalPage to 0, so handlerLoadMore disables
					// pull-up once this page is appended.
					if (obj.has("page_count"))
					{
						totalPage = obj.getInt("page_count");
					} else
					{
						totalPage = 0;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = tuCaoes;
					handlerLoadMore.sendMessage(msg);
				} catch (Exception e)
				{
					e.printStackTrace();
					handlerLoadMore.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Forwards a Uri to the host activity; after onDetach clears the listener it does nothing.
	 */
	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onHotMessageFragmentInteraction(uri);
		}
	}

	/**
	 * Depends on onAttach having set activity, because the preferences, the application object and
	 * every Handler use it. The Handlers are created here on the UI thread before any fetch
	 * starts, since the worker threads post to them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_latest_message,
				container, false);
		// Inflated without a parent; the footer serves only to find btnLoadMore.
		footerView = inflater.inflate(R.layout.bottom_load_more, null);
		lvMsgs = (XListView) view.findViewById(R.id.lvMsgs);
		// The application object holds the login state that the click listeners read and the
		// auto-login thread sets.
		app = (ApplicationUtils) activity.getApplication();
		sp = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		btnSend = (Button) view.findViewById(R.id.button_message_send);
		// The reply input, send button and divider start hidden; ShowReplyListener reveals them,
		// and a send or handlerReplySent hides them again.
		btnSend.setVisibility(View.GONE);
		etWrite = (EditText) view.findViewById(R.id.editText_message_writecomment);
		etWrite.setVisibility(View.GONE);
		ivLine = (ImageView) view.findViewById(R.id.imageView_message_line);
		ivLine.setVisibility(View.GONE);
		btnLoadMore = (Button) footerView.findViewById(R.id.btnLoadMore);

		lvMsgs.setPullLoadEnable(true);
		// handlerLoad later installs the adapter that actually shows rows, once cached or fetched
		// posts arrive.
		lvMsgs.setAdapter(adapter);
		lvMsgs.setXListViewListener(this);

		btnLoadMore.setOnClickListener(this);
		view.findViewById(R.id.button_message_write).setOnClickListener(this);
		// 设置handler
		// 此handler用来提醒用户去更新软件
		handler = new Handler()
		{
			// For what 1 with a URL in obj, shows an update dialog. Its update button opens the
			// URL with ACTION_VIEW, and both buttons dismiss it.
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					final String url = msg.obj.toString();
					final AlertDialog dialog = new AlertDialog.Builder(
							activity).create();
					// show runs before setContentView so the custom layout replaces the window
					// content after the dialog has installed its own layout.
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_check_update);
					window.findViewById(R.id.button_dialog_update)
							.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									Uri uri = Uri.parse(url);
									intent.setData(uri);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					window.findViewById(R.id.button_dialog_delay)
							.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
								}
							});
				}
			}
		};
		// Takes first-page results from the cache or the server. Since both getAndShowLocalRecords
		// and getMessage post here, the later server result replaces the cached rows rather than
		// being appended.
		handlerLoad = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				onLoad();
				if (msg.what == 1)
				{
					// 根据第一次读取的tuCaos更新listview
					List<TuCao> temp = (List<TuCao>) msg.obj;
					if (tuCaos == null)
					{
						tuCaos = new ArrayList<TuCao>();
					}
					tuCaos.clear(); // 第一页替换本地记录，不重复显示
					currentPage = 1;
					// Example: totalPage 0, as before any page_count has been read, or 1 disables
					// pull-up; totalPage 4 enables it.
					if (currentPage >= totalPage)
					{
						lvMsgs.setPullLoadEnable(false);
					} else
					{
						lvMsgs.setPullLoadEnable(true);
					}

					// 显示
					if (temp != null)
					{
						tuCaos.addAll(temp);
					}
					// A fresh adapter over the same tuCaos list; later pages change that list and
					// only notify the adapter.
					adapter = new TuCaoAdapter(
							activity, lvMsgs, tuCaos);
					lvMsgs.setAdapter(adapter);

					// 设置子项点击监听器
					lvMsgs.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3)
						{
							Intent intent = new Intent(activity, MessageInfoActivity.class);
							Bundle bundle = new Bundle();
							// 列表带有头部视图，position需要减一
							TuCao tuCao = tuCaos.get(position - 1);

							// Every field travels as a string; comment_num and tucaoid are turned
							// into text by concatenation, so the receiving activity reads them
							// with getString.
							bundle.putString("username", tuCao.getUser().getAlias());
							bundle.putString("datetime", tuCao.getPubTime());
							bundle.putString("content", tuCao.getContent());
							bundle.putString("comment_num", "" + tuCao.getCommentNum());
							bundle.putString("tucaoid", "" + tuCao.getId());
							bundle.putString("photo_url", tuCao.getUser().getAvatar());
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
			}
		};
		// 显示回复框
		handlerShowReply = new Handler()
		{
			// Receives the tapped row position in arg1 from ShowReplyListener and binds the send
			// button to a SendReplyListener for that row, replacing any earlier binding.
			public void handleMessage(android.os.Message msg)
			{
				if (msg.what == 1)
				{
					btnSend.setOnClickListener(new SendReplyListener(
							msg.arg1));
				}
			};
		};
		// 与handlerLoad不同的是，除了处理返回结果时把tuCaoes的内容显示到listview外，还进行了页数和listview中的元素个数的管理
		handlerLoadMore = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// A failed load (what 0) ends the spinner here but leaves currentPage and the list
				// unchanged.
				onLoad();
				if (msg.what == 1)
				{
					// 根据读取的tuCaos更新listview
					List<TuCao> temp = (List<TuCao>) msg.obj;
					if (tuCaos == null)
					{
						tuCaos = new ArrayList<TuCao>();
					}

					// 页数++
					currentPage++;
					// 已到最后一页时禁止上拉加载
					if (currentPage >= totalPage)
					{
						// Example: with totalPage 3, the second append makes currentPage 3 and
						// pull-up is turned off; only a first-page load turns it back on.
						lvMsgs.setPullLoadEnable(false);
					}
					// 显示
					if (temp != null)
					{
						tuCaos.addAll(temp);
					}
					adapter.notifyDataSetChanged();// 通知listView刷新数据
				}
			}
		};
		// Posted after a reply request returns without throwing: it clears and hides the reply bar
		// and closes the keyboard.
		handlerReplySent = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					etWrite.setText("");
					etWrite.setVisibility(View.GONE);
					btnSend.setVisibility(View.GONE);
					ivLine.setVisibility(View.GONE);
					// 隐藏软键盘
					if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED || etWrite.isShown())
					{
						// 获取InputMethodManager，并强制隐藏软键盘
						InputMethodManager inputMethodManager = (InputMethodManager) activity.getBaseContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is closed through the edit text's window token.
						inputMethodManager.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);
					}

				}
			}

		};
		handlerEmpty = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{

			}
		};

		// 首先会加载本地数据库中存储好的记录
		getAndShowLocalRecords();

		// 然后才是从服务器端更新信息
		getMessage();

		// The network check only warns; getMessage has already started and falls back to the cache
		// if its post fails.
		if (!InternetCheckUtil.isOpenNetwork(activity.getBaseContext()))
		{
			Toast.makeText(activity.getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
		}

		// 以下代码对于每次开启APP，如果用户选择记住密码，则帮助用户执行一次自动登陆
		if (sp.getBoolean("AUTO_LOGIN", true))
		{
			// AUTO_LOGIN defaults to true when it was never saved, so this thread also runs with
			// an empty saved name and password.
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					String level = "0";
					Map<String, String> map = new HashMap<String, String>();
					String oriDefaultName = sp.getString("default_name", "");
					map.put("name", oriDefaultName);
					map.put("password", sp.getString("default_password", ""));
					map.put("source", "tucao");
					try
					{
						// 提交登陆表单给服务器
						String retStr = NetTool.sendPostRequest(APIUtil.LOGIN, map, "utf-8");
						JSONObject object = new JSONObject(retStr);
						// getString throws when the reply has no level key; the catch only logs,
						// so the login state is left as it was.
						level = object.getString("level");
						// Success is judged by the raw reply text containing success, not by a
						// parsed field.
						if (retStr.contains("success"))
						{
							app.setLoginName(sp.getString("default_name", ""));
							app.setLoginFlag(true);
							app.setUserLevel(Integer.parseInt(level));
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		return view;
	}

	/**
	 * Stores the activity and requires it to implement OnFragmentInteractionListener; any other
	 * host fails with ClassCastException when the fragment is attached.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		try
		{
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement NavMenuFragment.OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Only the listener is cleared; the stored activity reference stays set.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener
	{
		public void onHotMessageFragmentInteraction(Uri uri);
	}

	/**
	 * Bound to one row by handlerShowReply. On click it hides the reply bar at once, then on a
	 * worker thread posts that row's post id and the typed text to the reply endpoint.
	 */
	private class SendReplyListener implements View.OnClickListener
	{
		/**
		 * Index straight into tuCaos, as the adapter's getView passes it.
		 */
		int mPosition;

		public SendReplyListener(int position)
		{
			super();
			mPosition = position;
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.button_message_send:

				// 隐藏软键盘
				if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED || etWrite.isShown())
				{
					// 获取InputMethodManager，并强制隐藏软键盘
					InputMethodManager inputMethodManager = (InputMethodManager) activity.getBaseContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(etWrite.getWindowToken(), 0);
				}
				// The bar is hidden, not cleared, before the thread starts, so the typed text is
				// still there when the thread reads it.
				etWrite.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
				ivLine.setVisibility(View.GONE);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// 设置请求参数
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

						// 获取此条吐槽的id
						BasicNameValuePair pair = new BasicNameValuePair("tucaoid", "" + tuCaos.get(mPosition).getId());
						// Read on the worker thread; empty text shows a toast through
						// runOnUiThread and sends nothing, while the bar stays hidden.
						String content = etWrite.getText().toString();
						// 检测内容是否为空
						if (content.equals(""))
						{
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity.getBaseContext(), "请输入回复内容", Toast.LENGTH_SHORT).show();
								}
							});
						} else
						{
							BasicNameValuePair pair1 = new BasicNameValuePair("content", content);
							params.add(pair);
							params.add(pair1);
							try
							{
								// handlerReplySent is posted whatever the reply says, so the input
								// is cleared on success and on failure alike; only an exception
								// skips it and keeps the typed text.
								String retStr = NetTool.doCookiePost(APIUtil.MESSAGE_REPLY, params, sp);

								// 此Message用来将回复框置为不可见
								Message msg = new Message();
								msg.what = 1;
								handlerReplySent.sendMessage(msg);

								// The outcome is judged by the reply containing success; toasts go
								// through runOnUiThread because this is the worker thread.
								if (retStr.contains("success"))
								{
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity.getBaseContext(), "回复成功", Toast.LENGTH_SHORT).show();
										}
									});
								} else
								{
									activity.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(activity.getBaseContext(), "回复失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e)
							{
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
	 * Adapts the shared tuCaos list by reference. Each row shows author, time, text, comment
	 * count, a nested list of the post's included comments, and an avatar fetched in the
	 * background.
	 */
	private class TuCaoAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater listContainer;
		private ListView listView;
		private List<TuCao> tuCaoes;

		/** 内部类，相当于C的结构体 */
		private class ViewHolder
		{
			public TextView txvUsername;
			public TextView txvTime;
			public TextView txvTextContent;
			public TextView txvCommentNum;
			public MyListView lvComments;
			public ImageView imvCommentNum;
			private ImageView ivUserHeadPhoto;
			public TextView txvCommentsHint;
		}

		/**
		 * Reused across getView calls; it only holds the holder of the row currently being bound.
		 */
		private ViewHolder holder;

		@Override
		public int getCount()
		{
			// A null list counts as empty.
			return tuCaoes == null ? 0 : tuCaoes.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Positions past the end give null here and 0 from getItemId rather than throwing.
			return (tuCaoes == null || tuCaoes.size() - 1 < position) ? null
					: tuCaoes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return (tuCaoes == null || tuCaoes.size() - 1 < position) ? 0
					: tuCaoes.get(position).getId();
		}

		public TuCaoAdapter(Context context, ListView listView,
				List<TuCao> tuCaoes)
		{
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listView = listView;
			this.tuCaoes = tuCaoes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows carry their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = listContainer.inflate(
						R.layout.list_item_tucao, null);// 获取list_item布局文件的视图
				holder.txvUsername = (TextView) convertView
						.findViewById(R.id.txvUsername);
				holder.txvTime = (TextView) convertView
						.findViewById(R.id.txvTime);
				holder.txvTextContent = (TextView) convertView
						.findViewById(R.id.txvTextContent);
				holder.txvCommentNum = (TextView) convertView
						.findViewById(R.id.txvCommentNum);
				holder.lvComments = (MyListView) convertView
						.findViewById(R.id.lvComments);
				holder.imvCommentNum = (ImageView) convertView
						.findViewById(R.id.imvCommentNum);
				holder.ivUserHeadPhoto = (ImageView) convertView
						.findViewById(R.id.imageView_messageItemheader_headPhoto);
				holder.txvCommentsHint = (TextView) convertView
						.findViewById(R.id.txvCommentsHint);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置文本和图片，然后返回这个view
			TuCao tuCao = tuCaoes.get(position);
			holder.txvUsername.setText(tuCao.getUser().getAlias());
			holder.txvTime.setText(tuCao.getPubTime());
			holder.txvTextContent.setText(tuCao.getContent());
			holder.txvCommentNum.setText(tuCao.getCommentNum() + "");

			//显示回复
			ShowReplyListener listener = new ShowReplyListener(position);
			// 设置回复图标和评论数监听器
			holder.imvCommentNum.setOnClickListener(listener);
			// Tapping the icon or the count opens the reply bar for this position; a new listener
			// replaces the one the recycled row held.
			holder.txvCommentNum.setOnClickListener(listener);

			// The nested comment list gets a new adapter on every bind, and LvHeightUtil then
			// sizes it to all its children so it expands inside the row.
			if (tuCao.getComments() != null && tuCao.getComments().size() > 0)
			{
				holder.txvCommentsHint.setText("精彩回复");
				CommentsAdapter commentsAdapter = new CommentsAdapter(context,
						tuCao.getComments());
				holder.lvComments.setAdapter(commentsAdapter);
				holder.lvComments.setVisibility(View.VISIBLE);
				LvHeightUtil.setListViewHeightBasedOnChildren(holder.lvComments);
			} else
			{
				holder.lvComments.setVisibility(View.GONE);
				holder.txvCommentsHint.setText("暂无回复");
			}

			// Reset to the default avatar first, so a recycled row does not keep the previous
			// author's picture while the download runs.
			holder.ivUserHeadPhoto.setImageResource(R.drawable.default_userhead);

			// Only avatar values longer than 23 characters are fetched: the text after the first
			// 23 characters names the local file under a folder on external storage, and the full
			// value appended to APIUtil.WEB is the download URL.
			if (tuCao.getUser().getAvatar() != null
					&& tuCao.getUser().getAvatar().length() > 23)
			{
				String path = tuCao.getUser().getAvatar();
				path = path.substring(23);
				path = Environment.getExternalStorageDirectory().getPath()
						+ "/obvoZo/"
						+ path;
				String downloadUrl = APIUtil.WEB + tuCao.getUser().getAvatar();
				holder.ivUserHeadPhoto.setTag(downloadUrl);
				new DownloadImageAsyncTask(activity, holder.ivUserHeadPhoto,
						downloadUrl, path, downloadUrl).execute();
			}
			return convertView;
		}
	}

	/**
	 * Binds one post's comments into the nested list. Unlike TuCaoAdapter it inflates a new row on
	 * every getView, so no state carries over from a recycled view.
	 */
	private class CommentsAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater listContainer;
		private List<Comment> comments;

		/** 内部类，相当于C的结构体 */
		private class ViewHolder
		{
			public TextView txvUsername;
			public MyTextView txvTextContent;
			public ImageView ivCommentHeadPhoto;
			public CheckBox chbLike;
			public CheckBox chbUnlike;
		}

		private ViewHolder holder;

		public CommentsAdapter(Context context, List<Comment> comments)
		{
			super();
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.comments = comments;
		}

		@Override
		public int getCount()
		{
			return (comments == null ? 0 : comments.size());
		}

		@Override
		public Object getItem(int position)
		{
			return (comments == null || comments.size() - 1 < position) ? null
					: comments.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return (comments == null || comments.size() - 1 < position) ? 0
					: comments.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.list_item_comment_of_tucao, null);// 获取list_item布局文件的视图
			holder.txvUsername = (TextView) convertView
					.findViewById(R.id.txvUsername);
			holder.txvTextContent = (MyTextView) convertView
					.findViewById(R.id.txvTextContent);
			holder.ivCommentHeadPhoto = (ImageView) convertView
					.findViewById(R.id.imageView_messageComment_headPhoto);

			holder.chbLike = (CheckBox) convertView.findViewById(R.id.chbLike);
			holder.chbUnlike = (CheckBox) convertView
					.findViewById(R.id.chbUnlike);
			convertView.setTag(holder);

			Comment comment = comments.get(position);
			holder.txvUsername.setText(comment.getUser().getAlias());
			holder.txvTextContent.setText(comment.getContent());
			holder.chbLike.setText("" + comment.getLike());
			holder.chbUnlike.setText("" + comment.getUnlike());
			// userLike -1, 0 and 1 map to disliked, neither and liked; any other value leaves both
			// boxes as inflated.
			switch (comment.getUserLike())
			{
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

			// Each box gets its own listener holding the row position and its vote direction, -1
			// for dislike and 1 for like.
			holder.chbUnlike.setOnClickListener(new LikeDislikeCommentListener(
					position, -1, holder.chbUnlike));
			holder.chbLike.setOnClickListener(new LikeDislikeCommentListener(
					position, 1, holder.chbLike));

			// Same avatar rule as in TuCaoAdapter; no default image is set here because every row
			// is freshly inflated.
			if (comment.getUser().getAvatar() != null
					&& comment.getUser().getAvatar().length() > 23)
			{
				String path = comment.getUser().getAvatar();
				path = path.substring(23);
				path = Environment.getExternalStorageDirectory().getPath()
						+ "/obvoZo/"
						+ path;
				String downloadUrl = APIUtil.WEB + comment.getUser().getAvatar();
				holder.ivCommentHeadPhoto.setTag(downloadUrl);
				new DownloadImageAsyncTask(activity, holder.ivCommentHeadPhoto,
						downloadUrl, path, downloadUrl).execute();
			}
			return convertView;
		}

		/**
		 * Toggles one vote direction on one comment. onClick reads the user's current vote and
		 * either sends like 1 or -1, withdraws the vote with like 0, or refuses a vote in the
		 * opposite direction; the worker thread reports back through the handler with arg1 codes 1
		 * to 8.
		 */
		private class LikeDislikeCommentListener implements View.OnClickListener
		{
			/**
			 * Set on each click from comments at the stored position; the handler then updates
			 * this same object, so the list data matches the boxes.
			 */
			private Comment comment;
			private Handler handler;
			private int position;
			private int like;
			private CheckBox mCheckBox;

			public LikeDislikeCommentListener(int position, int like, CheckBox checkBox)
			{
				this.position = position;
				this.like = like;
				mCheckBox = checkBox;
				// Built in the constructor, which getView runs on the UI thread, so messages are
				// handled on the UI thread. Odd codes are successes that update counts and
				// userLike; even codes are failures that restore the box.
				handler = new Handler()
				{
					public void handleMessage(Message msg)
					{
						if (msg.what == 1)
						{
							// Codes 1, 3, 5 and 7 are like, dislike, undo like and undo dislike
							// succeeding; 2 and 4 open LoginActivity when the reply contains login
							// first and otherwise toast; 6 and 8 re-check the box and toast the
							// raw reply.
							switch (msg.arg1)
							{
							case 1:

								comment.setUserLike(1);
								// Example: a comment with 4 likes becomes 5, and the box shows 5.
								comment.setLike(comment.getLike() + 1);
								mCheckBox.setChecked(true);
								mCheckBox.setText(comment.getLike() + "");
								break;
							case 2:
								mCheckBox.setChecked(false);
								if (((String) msg.obj).contains("login first"))
								{
									Intent intent = new Intent(
											activity,
											LoginActivity.class);
									startActivity(intent);
								} else
								{
									Toast.makeText(
											activity.getBaseContext(),
											"点赞失败，请稍后重试",
											Toast.LENGTH_SHORT).show();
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
								if (((String) msg.obj).contains("login first"))
								{
									Intent intent = new Intent(
											activity,
											LoginActivity.class);
									startActivity(intent);
								} else
								{
									Toast.makeText(
											activity.getBaseContext(),
											"点踩失败，请稍后重试",
											Toast.LENGTH_SHORT)
											.show();
								}
								break;
							case 5:
								comment.setUserLike(0);
								// Example: undoing a like on 5 shows 4 and sets userLike back to
								// 0.
								comment.setLike(comment.getLike() - 1);
								mCheckBox.setChecked(false);
								mCheckBox.setText(comment.getLike() + "");
								break;
							case 6:
								mCheckBox.setChecked(true);
								Toast.makeText(
										context,
										(String) msg.obj,
										Toast.LENGTH_SHORT)
										.show();
								break;
							case 7:
								comment.setUserLike(0);
								comment.setUnlike(comment.getUnlike() - 1);
								mCheckBox.setChecked(false);
								mCheckBox.setText(comment.getUnlike() + "");
								break;
							case 8:
								mCheckBox.setChecked(true);
								Toast.makeText(
										context,
										(String) msg.obj,
										Toast.LENGTH_SHORT)
										.show();
								break;
							}
						}
					}
				};
			}

			@Override
			public void onClick(View v)
			{
				// Stored in the field so the worker thread and the handler both act on the same
				// comment object.
				comment = comments.get(position);
				// By now the click has already toggled the box; success codes set it explicitly,
				// and refused or failed votes uncheck or re-check it.
				if (comment.getUserLike() == 0)
				{
					if (like == 1)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// 设置请求参数

								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", comment.getId() + "");
								BasicNameValuePair pair1 = new BasicNameValuePair(
										"like", "1");
								params.add(pair);
								params.add(pair1);

								String baseUrl = APIUtil.COMMENT_LIKE;

								try
								{
									String retStr = NetTool.doCookiePost(
											baseUrl, params, sp);

									// Success is judged by the reply containing success anywhere;
									// an exception only logs and leaves the box in its clicked
									// state.
									if (retStr.contains("success"))
									{
										// 代表点赞成功
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 1;
										handler.sendMessage(msg);
									} else
									{
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 2;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					} else if (like == -1)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// 设置请求参数
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", comment.getId() + "");
								BasicNameValuePair pair1 = new BasicNameValuePair(
										"like", "-1");
								params.add(pair);
								params.add(pair1);

								String baseUrl = APIUtil.COMMENT_LIKE;

								try
								{
									String retStr = NetTool.doCookiePost(
											baseUrl, params, sp);

									if (retStr.contains("success"))
									{
										// 代表点踩成功
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 3;
										handler.sendMessage(msg);
									} else
									{
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 4;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
				// 已经赞过
				else if (comment.getUserLike() == 1)
				{
					if (like == 1)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// 设置请求参数
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", comment.getId() + "");
								// like 0 withdraws the active vote; the same value also withdraws
								// a dislike further down.
								BasicNameValuePair pair1 = new BasicNameValuePair(
										"like", "0");
								params.add(pair);
								params.add(pair1);

								String baseUrl = APIUtil.COMMENT_LIKE;

								try
								{
									String retStr = NetTool.doCookiePost(
											baseUrl, params, sp);

									if (retStr.contains("success"))
									{
										// 代表取消赞成功
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 5;
										handler.sendMessage(msg);
									} else
									{
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 6;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					} else if (like == -1)
					{
						// An opposite vote while one is active is refused here with no request,
						// and the box is unchecked again.
						Toast.makeText(context, "您已经赞过，不能扔炸弹", Toast.LENGTH_SHORT)
								.show();
						((CheckBox) v).setChecked(false);
					}
				}
				// 已经扔过炸弹
				else
				{
					// This branch handles every userLike other than 0 and 1.
					if (like == 1)
					{
						Toast.makeText(context, "您已经扔过炸弹，不能赞", Toast.LENGTH_SHORT)
								.show();
						((CheckBox) v).setChecked(false);
					} else if (like == -1)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// 设置请求参数
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								BasicNameValuePair pair = new BasicNameValuePair(
										"tucaoid", comment.getId() + "");
								BasicNameValuePair pair1 = new BasicNameValuePair(
										"like", "0");
								params.add(pair);
								params.add(pair1);

								String baseUrl = APIUtil.COMMENT_LIKE;

								try
								{
									String retStr = NetTool.doCookiePost(
											baseUrl, params, sp);

									if (retStr.contains("success"))
									{
										// 代表取消踩成功
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 7;
										handler.sendMessage(msg);
									} else
									{
										Message msg = new Message();
										msg.what = 1;
										msg.arg1 = 8;
										msg.obj = retStr;
										handler.sendMessage(msg);
									}
								} catch (Exception e)
								{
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
	 * Opens the reply bar for one row if the user is logged in; otherwise it sends the user to
	 * LoginActivity.
	 */
	private class ShowReplyListener implements View.OnClickListener
	{
		private int position;

		public ShowReplyListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			if (!app.isLogin()) {
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			} else {
				ivLine.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				etWrite.setVisibility(View.VISIBLE);
				// Focus is requested first, and the keyboard is shown 300 ms later on the Timer's
				// thread; the timer cancels itself after that single run.
				etWrite.setFocusableInTouchMode(true);
				etWrite.requestFocus();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// 延迟弹出软键盘
						InputMethodManager inputMethodManager = (InputMethodManager) etWrite
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(etWrite, 0);
						timer.cancel();
					}
				}, 300);

				// The row position goes to handlerShowReply in arg1, which binds the send button
				// to that row.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = position;
				handlerShowReply.sendMessage(msg);
			}
		}
	}
}
