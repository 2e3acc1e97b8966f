/*
 * Binds a list of posts to rows showing the author alias, publish time, text and comment count.
 * When a post has comments, they appear in a nested `MyListView` backed by a new `CommentAdapter`
 * over that post's own comment list, and its height is set through `LvHeightUtil`. The shared
 * preferences are only handed on to those comment adapters.
 */
package com.obvozo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvozo.activity.R;
import com.obvozo.controller.MyListView;
import com.obvozo.entity.TuCao;
import com.obvozo.utils.LvHeightUtil;

import java.util.List;

/**
 * 吐槽Listview的装配器
 */
public class TuCaoAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Not read here; passed to each nested CommentAdapter for its like requests.
	 */
	private SharedPreferences sp;
	private LayoutInflater listContainer;
	private List<TuCao> tuCaoes;
	/**
	 * A single holder field, reassigned on every getView call.
	 */
	private ViewHolder holder;


	public TuCaoAdapter(Context context, List<TuCao> data,
			SharedPreferences sp) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.sp = sp;
		tuCaoes = data;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return tuCaoes == null ? 0 : tuCaoes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when position >= size instead of throwing; e.g. with 2 posts, position 2
		// gives null.
		return (tuCaoes != null && tuCaoes.size() - 1 >= position) ? tuCaoes
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the post's id, or 0 when the position is out of range or the list is null.
		return (tuCaoes != null && tuCaoes.size() - 1 >= position) ? tuCaoes
				.get(position).getId() : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only new rows inflate the layout; recycled rows reuse the holder stored in their tag.
		if (view == null) {
			holder = new ViewHolder();
			view = listContainer.inflate(R.layout.list_item_tucao, null);
			holder.txvUsername = (TextView) view.findViewById(R.id.txvUsername);
			holder.txvTime = (TextView) view.findViewById(R.id.txvTime);
			holder.txvTextContent = (TextView) view
					.findViewById(R.id.txvTextContent);
			holder.txvCommentNum = (TextView) view
					.findViewById(R.id.txvCommentNum);
			holder.lvComments = (MyListView) view.findViewById(R.id.lvComments);
			holder.imvCommentNum = (ImageView) view
					.findViewById(R.id.imvCommentNum);
			holder.txvCommentsHint = (TextView) view
					.findViewById(R.id.txvCommentsHint);	
					view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}


		TuCao tuCao = tuCaoes.get(position);
		holder.txvUsername.setText(tuCao.getUser().getAlias());
		holder.txvTime.setText(tuCao.getPubTime());
		holder.txvTextContent.setText(tuCao.getContent());
		holder.txvCommentNum.setText(tuCao.getCommentNum() + "");
		// A null and an empty comment list are treated the same and take the else branch.
		if (tuCao.getComments() != null && tuCao.getComments().size() > 0) {
			holder.txvCommentsHint.setText("精彩回复");
			// A fresh adapter wraps the post's own Comment objects, so like/unlike changes made in
			// the nested rows update the data this post holds.
			CommentAdapter commentsAdapter = new CommentAdapter(context,
					tuCao.getComments(), sp);
			holder.lvComments.setAdapter(commentsAdapter);
			holder.lvComments.setVisibility(View.VISIBLE);
			// Runs only after the adapter is set and the list is visible, with the nested list
			// passed in.
			LvHeightUtil.setListViewHeightBasedOnChildren(holder.lvComments);
		} else {
			// Both branches set the hint and the nested list's visibility, because a recycled row
			// may still show the previous post's comments.
			holder.lvComments.setVisibility(View.GONE);
			holder.txvCommentsHint.setText("暂无回复");
		}
		return view;
	}

	private class ViewHolder {
		public TextView txvUsername;
		public TextView txvTextContent;
		public TextView txvTime;
		public TextView txvCommentNum;
		public MyListView lvComments;
		public ImageView imvCommentNum;
		public TextView txvCommentsHint;
	}

}
