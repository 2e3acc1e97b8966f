/*
 * A TextView subclass that adds no behaviour, giving reply text a type of its own to name in
 * layouts.
 */
package com.obvozo.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 回复内容的文本框
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
