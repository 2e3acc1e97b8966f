/*
 * Builds a user header by inflating the header_user layout into this RelativeLayout and holding
 * references to its photo, background image and login text children, which callers reach through
 * the getters to fill in.
 */
package com.obvozo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvozo.activity.R;

public class UserHeader extends RelativeLayout{
	
	private ImageView ivUserPhoto;
	private ImageView ivBackground;
	private TextView tvLogin;
	private Context context;

	public UserHeader(Context context) {
		super(context);
		this.context=context;
		// No parent is passed, so the layout root's layout attributes are ignored and addView
		// applies default parameters.
		View view = LayoutInflater.from(this.context).inflate(R.layout.header_user, null);
		addView(view);
		ivUserPhoto=(ImageView) view.findViewById(R.id.imageView_headeruser_usercamera);
		ivBackground=(ImageView) view.findViewById(R.id.imageView_headeruser_bg);
		tvLogin=(TextView) view.findViewById(R.id.textView_headeruser_login);
	}

	
	
	
	
	
	public ImageView getIvUserPhoto() {
		return ivUserPhoto;
	}



	/**
	 * Only replaces the stored reference; the image view added in the constructor stays in the
	 * layout and keeps showing.
	 */
	public void setIvUserPhoto(ImageView ivUserPhoto) {
		this.ivUserPhoto = ivUserPhoto;
	}




	public ImageView getIvBackground() {
		return ivBackground;
	}




	public void setIvBackground(ImageView ivBackground) {
		this.ivBackground = ivBackground;
	}




	public TextView getTvLogin() {
		return tvLogin;
	}




	public void setTvLogin(TextView tvLogin) {
		this.tvLogin = tvLogin;
	}




	
	
	
}
