/*
 * Attaches click listeners to the nine cells of the current layout and builds the pattern from the
 * button labels in tap order, e.g. cells labelled 1, 5, 9 give "159". ChooseLockPattern reads the
 * result to save it, and LockScreenActivity compares it and calls clear after a failed try.
 */
package com.milavan.approtect.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.milavan.approtect.R;

/**
 * 3x3的图案键盘（布局pattern_pad）。依次点击的格子编号组成图案字符串，每个格子只用一次；
 * 图案可见时点过的格子显示为已点击。
 */
final class PatternPad implements View.OnClickListener {

	private static final int[] CELLS = {R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4,
			R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9};

	private final Activity activity;

	private final boolean visible;

	private final StringBuilder pattern = new StringBuilder();

	PatternPad(Activity activity, boolean visible) {
		this.activity = activity;
		this.visible = visible;
		for (int id : CELLS) {
			activity.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		String cell = ((Button) v).getText().toString();
		// A tap on a cell already in the pattern is ignored.
		if (pattern.indexOf(cell) < 0) {
			pattern.append(cell);
			if (visible) {
				v.setEnabled(false);
			}
		}
	}

	String getPattern() {
		return pattern.toString();
	}

	/**
	 * Re-enables every cell even in hidden mode, where none were disabled.
	 */
	void clear() {
		pattern.setLength(0);
		for (int id : CELLS) {
			activity.findViewById(id).setEnabled(true);
		}
	}
}
