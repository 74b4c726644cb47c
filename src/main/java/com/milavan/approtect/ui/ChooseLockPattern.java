/*
 * Lets the user enter a pattern on a visible PatternPad and saves it through
 * AppProtectSetting.saveLockPattern when the save button is pressed.
 */
package com.milavan.approtect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.milavan.approtect.R;

/**
 * 设置解锁图案的界面。在3x3的键盘上点出图案后保存，空图案不能保存。
 */
public class ChooseLockPattern extends Activity implements View.OnClickListener {

	private PatternPad pad = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lock_pattern);
		// Visible mode disables each tapped cell, so the user sees which cells are already in the
		// pattern.
		pad = new PatternPad(this, true);
		findViewById(R.id.pattern_btn_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String pattern = pad.getPattern();
		if (pattern.length() == 0) {
			Toast.makeText(this, R.string.pattern_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		AppProtectSetting.saveLockPattern(this, pattern);
		// The screen closes only after a non-empty pattern has been saved.
		finish();
	}
}
