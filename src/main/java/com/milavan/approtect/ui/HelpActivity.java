/*
 * Shows the help string in a TextView built in code, with 16 pixels of padding on each side,
 * wrapped in a ScrollView so text longer than the screen can scroll.
 */
package com.milavan.approtect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milavan.approtect.R;

/**
 * 帮助界面类，显示使用说明。
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.help_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
