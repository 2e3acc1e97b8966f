/*
 * Binds a list of comments to rows showing the author's alias, the text, and like/unlike counts on
 * two check boxes. Each box's checked state comes from the comment's userLike, where 1 is liked,
 * -1 is unliked and 0 is neither. A click checks userLike and the box's direction, then either
 * rejects the click with a toast or posts a like, unlike or withdrawal on a worker thread. A
 * per-listener handler receives a result code in arg1 and updates the shared `Comment` object and
 * the box on the UI thread.
 */
package com.obvozo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obvozo.activity.R;
import com.obvozo.controller.MyTextView;
import com.obvozo.entity.Comment;
import com.obvozo.utils.APIUtil;
import com.obvozo.utils.NetTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private SharedPreferences sp;
	private LayoutInflater listContainer;
	private List<Comment> comments;
	/**
	 * A single holder field, reassigned on every getView call; it always refers to the row
	 * currently being bound.
	 */
	private ViewHolder holder;

	public CommentAdapter(Context context, List<Comment> data,
			SharedPreferences sp) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.sp = sp;
		comments = data;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		// `size() - 1 >= position` means position < size, so a position past the end returns null
		// instead of throwing. For example, with 3 comments, position 3 returns null.
		return (comments != null && comments.size() - 1 >= position) ? comments
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the comment's id as the row id, or 0 when the position is past the end or the
		// list is null.
		return (comments != null && comments.size() - 1 >= position) ? comments
				.get(position).getId() : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in the tag, so only new rows inflate the
		// layout and look up children.
		if (view == null) {
			holder = new ViewHolder();
			view = listContainer.inflate(R.layout.list_item_comment_of_tucao,
					null);
			holder.txvUsername = (TextView) view
					.findViewById(R.id.txvUsername);
			holder.txvTextContent = (MyTextView) view
					.findViewById(R.id.txvTextContent);
			holder.chbLike=(CheckBox) view.findViewById(R.id.chbLike);
			holder.chbUnlike=(CheckBox) view.findViewById(R.id.chbUnlike);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Comment comment = comments.get(position);
		holder.txvUsername.setText(comment.getUser().getAlias());
		holder.txvTextContent.setText(comment.getContent());
		holder.chbLike.setText(comment.getLike()+"");
		holder.chbUnlike.setText(comment.getUnlike()+"");
		
		// Both boxes are set explicitly because a recycled row still holds the previous comment's
		// state. A userLike other than 1, -1 or 0 leaves the boxes as they were.
		switch(comment.getUserLike()){
		case 1:
			holder.chbUnlike.setChecked(false);
			holder.chbLike.setChecked(true);
			break;
		case -1:
			holder.chbUnlike.setChecked(true);
			holder.chbLike.setChecked(false);
			break;
		case 0:
			holder.chbUnlike.setChecked(false);
			holder.chbLike.setChecked(false);
			break;
		}
		// New listeners are bound on every getView call, replacing those left from the row's
		// previous comment. Each listener is tied to this position, its direction (-1 or 1) and
		// its own box.
		holder.chbUnlike.setOnClickListener(new LikeDislikeCommentListener(position,-1,holder.chbUnlike));
		holder.chbLike.setOnClickListener(new LikeDislikeCommentListener(position,1,holder.chbLike));
		return view;
	}

	private class ViewHolder {
		public TextView txvUsername;
		public MyTextView txvTextContent;
		public CheckBox chbLike;
		public CheckBox chbUnlike;
	}
	/**
	 * 点赞监听器，点击图标时根据userLike的值进行点赞、戳或撤回
	 *
	 */
	private class LikeDislikeCommentListener implements View.OnClickListener {
		/**
		 * position indexes the adapter's list. like is 1 for the like box and -1 for the unlike
		 * box. comment is fetched on each click and then read by the handler.
		 */
		private int position;
		private Handler handler;
		private Comment comment;
		private int like;
		private CheckBox mCheckBox;

		public LikeDislikeCommentListener(int position, int like,
				CheckBox checkBox) {
			this.position = position;
			this.like = like;
			this.mCheckBox = checkBox;
			// Built in the constructor, which runs inside getView on the UI thread, so results are
			// applied there. The arg1 codes are: 1 like ok, 2 like failed, 3 unlike ok, 4 unlike
			// failed, 5 like withdrawn, 6 like withdrawal failed, 7 unlike withdrawn, 8 unlike
			// withdrawal failed.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						switch (msg.arg1) {
						case 1:
							// 赞
							comment.setUserLike(1);
							// Counts are adjusted locally rather than reloaded. For example, a
							// comment with 4 likes becomes 5, and the box text shows "5".
							comment.setLike(comment.getLike() + 1);
							mCheckBox.setChecked(true);
							mCheckBox.setText(comment.getLike() + "");
							break;
						case 3:
							// 戳
							comment.setUserLike(-1);
							comment.setUnlike(comment.getUnlike() + 1);
							mCheckBox.setChecked(true);
							mCheckBox.setText(comment.getUnlike() + "");
							break;
						case 5:
							// 撤回
							comment.setUserLike(0);
							// Reverses case 1: userLike returns to 0 and the like count drops by
							// one, e.g. 5 back to 4.
							comment.setLike(comment.getLike() - 1);
							
							mCheckBox.setChecked(false);
							mCheckBox.setText(comment.getLike() +"");
							break;
						case 7:
							// 撤回
							comment.setUserLike(0);
							comment.setUnlike(comment.getUnlike() - 1);
							mCheckBox.setChecked(false);
							mCheckBox.setText(comment.getUnlike() + "");
							break;
						// The click already checked the box. A failed new vote (2 or 4) unchecks
						// it, while a failed withdrawal (6 or 8) keeps it checked because the vote
						// still stands. msg.obj holds the server's reply text for the toast.
						case 2:
							mCheckBox.setChecked(false);
							Toast.makeText(context, (String) msg.obj,
									Toast.LENGTH_SHORT).show();
							break;
						case 4:
							mCheckBox.setChecked(false);
							Toast.makeText(context, (String) msg.obj,
									Toast.LENGTH_SHORT).show();
							break;
						case 6:
							mCheckBox.setChecked(true);
							Toast.makeText(context, (String) msg.obj,
									Toast.LENGTH_SHORT).show();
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
			// Read from the shared list at click time, so it reflects userLike changes made by
			// earlier handler messages.
			comment=comments.get(position);
			if (comment.getUserLike() == 0) {
				if (like == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The comment id is sent under the key "tucaoid", with like "1" for a
							// new like.
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tucaoid",
									comment.getId() + ""));
							params.add(new BasicNameValuePair("like", "1"));
							String retStr;
							try {
								retStr = NetTool.doCookiePost(
										APIUtil.COMMENT_LIKE, params, sp);
								// Success means the reply text contains "success"; any other reply
								// is a failure and is shown verbatim.
								if(retStr.contains("success")){
									Message msg=new Message();
									msg.what=1;
									msg.arg1=1;
									handler.sendMessage(msg);
								}else{
									Message msg=new Message();
									msg.what=1;
									msg.arg1=2;
									msg.obj=retStr;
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
							String retStr;
							try {
								retStr = NetTool.doCookiePost(
										APIUtil.COMMENT_LIKE, params, sp);
								if(retStr.contains("success")){
									Message msg=new Message();
									msg.what=1;
									msg.arg1=3;
									handler.sendMessage(msg);
								}else{
									Message msg=new Message();
									msg.what=1;
									msg.arg1=4;
									msg.obj=retStr;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else if (comment.getUserLike() == 1) {
				// 如果已经赞过了，只能撤回之前的赞而不能扔炸弹
				if (like == 1) {
					// Clicking the like box again after liking sends like "0", which withdraws the
					// like.
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tucaoid",
									comment.getId() + ""));
							params.add(new BasicNameValuePair("like", "0"));
							String retStr;
							try {
								retStr = NetTool.doCookiePost(
										APIUtil.COMMENT_LIKE, params, sp);
								if(retStr.contains("success")){
									Message msg=new Message();
									msg.what=1;
									msg.arg1=5;
									handler.sendMessage(msg);
								}else{
									Message msg=new Message();
									msg.what=1;
									msg.arg1=6;
									msg.obj=retStr;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else if (like == -1) {
					// Rejected without a request; the box is unchecked immediately to undo the
					// click.
					Toast.makeText(context, "您已经赞过，不能扔炸弹",
							Toast.LENGTH_SHORT).show();
					((CheckBox) v).setChecked(false);
				}
			} else {
				// 如果已经扔过炸弹了，则不能再赞，只能撤回之前的扔炸弹操作
				if (like == 1) {
					// This branch covers every userLike other than 0 and 1. A like click is
					// rejected locally, and only the unlike box can withdraw.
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
							// Withdrawing an unlike sends like "0", the same value used to
							// withdraw a like.
							params.add(new BasicNameValuePair("like", "0"));
							String retStr;
							try {
								retStr = NetTool.doCookiePost(
										APIUtil.COMMENT_LIKE, params, sp);
								if(retStr.contains("success")){
									Message msg=new Message();
									msg.what=1;
									msg.arg1=7;
									handler.sendMessage(msg);
								}else{
									Message msg=new Message();
									msg.what=1;
									msg.arg1=8;
									msg.obj=retStr;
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
