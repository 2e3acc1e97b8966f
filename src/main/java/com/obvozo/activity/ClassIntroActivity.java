/*
 * Shows a fixed introduction layout; its back button calls finish, which closes this screen and
 * returns to the activity beneath it.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 课程介绍
 */
public class ClassIntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classintro);
		findViewById(R.id.button_classintro_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
