/*
 * Builds a post header by inflating the header_post layout into this RelativeLayout and keeping
 * references to its text, image and progress bar children. Callers set the title through setTvPost
 * and reach the other children through the getters.
 */
package com.obvozo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvozo.activity.R;

public class PostHeader extends RelativeLayout{
	
	
	private TextView tvPost;
	private ImageView ivPost;
	private ProgressBar progressBar;
	private Context context;

	public PostHeader(Context context) {
		super(context);
		this.context=context;
		// No parent is passed, so the layout root's own layout attributes are ignored and addView
		// applies default parameters.
		View view = LayoutInflater.from(this.context).inflate(R.layout.header_post, null);
		addView(view);
		tvPost=(TextView) view.findViewById(R.id.textView_headerpost_postname);
		ivPost=(ImageView) view.findViewById(R.id.imageView_headerpost_postimage);
		progressBar=(ProgressBar) view.findViewById(R.id.progress_bar);
	}

	public TextView getTvPost() {
		return tvPost;
	}

	
	/**
	 * Writes into the inflated TextView, while the other setters only replace a stored reference.
	 */
	public void setTvPost(String text) {
		tvPost.setText(text);
	}

	public ImageView getIvPost() {
		return ivPost;
	}
	public void setIvPost(ImageView ivPost) {
		this.ivPost = ivPost;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	
	
	
	
}
