/*
 * Hosts the main screen: a content frame that shows either the latest or the hot message fragment,
 * plus buttons that open the post, user and more screens. All five buttons share one onClick that
 * dispatches on view id. The two fragment buttons go through showFragment, and the other three
 * start a new activity. The fragment interaction callbacks are required by the fragments' listener
 * interfaces but do nothing.
 */
package com.obvozo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obvozo.fragment.HotMessageFragment;
import com.obvozo.fragment.LatestMessageFragment;

/**
 * 启动界面：最新吐槽与热门吐槽两个Fragment，以及话题、我的、更多的入口
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
		LatestMessageFragment.OnFragmentInteractionListener,
		HotMessageFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.button_main_latest).setOnClickListener(this);
		findViewById(R.id.button_main_hot).setOnClickListener(this);
		findViewById(R.id.button_main_post).setOnClickListener(this);
		findViewById(R.id.button_main_user).setOnClickListener(this);
		findViewById(R.id.button_main_more).setOnClickListener(this);
		// The latest list is added only on a fresh start, because after recreation the fragment
		// manager restores the fragment that was showing.
		if (savedInstanceState == null) {
			showFragment(LatestMessageFragment.newInstance());
		}
	}

	private void showFragment(Fragment fragment) {
		// replace keeps one fragment in the frame at a time. No back-stack entry is added, so Back
		// leaves the activity instead of returning to the previous tab.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameLayout_main_content, fragment).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_main_latest:
			showFragment(LatestMessageFragment.newInstance());
			break;
		case R.id.button_main_hot:
			showFragment(HotMessageFragment.newInstance());
			break;
		case R.id.button_main_post:
			startActivity(new Intent(this, PostActivity.class));
			break;
		case R.id.button_main_user:
			startActivity(new Intent(this, UserActivity.class));
			break;
		case R.id.button_main_more:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		}
	}

	@Override
	public void onLatestMessageFragmentInteraction(Uri uri) {
	}

	@Override
	public void onHotMessageFragmentInteraction(Uri uri) {
	}
}
