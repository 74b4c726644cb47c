/*
 * Reads the target package, class and label from the starting intent, then offers a PatternPad or
 * a code field depending on the pattern-lock setting. A correct entry, by OK or, with auto unlock,
 * by typing alone, adds the app to MonitorService's unlocked set and closes the screen. A wrong
 * one logs an audit entry and clears the input. The forgot button asks AppProtectSetting for a
 * device unlock request and shows the id it returns, and back goes home instead of to the locked
 * app.
 */
package com.milavan.approtect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milavan.approtect.MonitorService;
import com.milavan.approtect.R;

/**
 * 锁屏界面。被保护的应用到前台时由监控服务启动，输入正确的解锁码（或图案）后解锁该应用；
 * 输入错误时记入审核日志。
 */
public class LockScreenActivity extends Activity implements View.OnClickListener, TextWatcher {

	//被锁定应用的包名和类名
	private String packageName = null;
	private String className = null;

	private EditText codeEdit = null;

	//启用图案锁时的图案键盘
	private PatternPad pad = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen);
		Intent intent = getIntent();
		packageName = intent.getStringExtra("packageName");
		className = intent.getStringExtra("className");
		((TextView) findViewById(R.id.lock_app_label)).setText(intent.getStringExtra("label"));
		((TextView) findViewById(R.id.lock_reminding)).setText(AppProtectSetting.getCodeReminding(this));
		codeEdit = (EditText) findViewById(R.id.lock_code);
		if (AppProtectSetting.hasPatternLock(this)) {
			pad = new PatternPad(this, AppProtectSetting.isPatternVisible(this));
			// The pattern replaces the code field, so auto unlock applies only to typed codes.
			codeEdit.setVisibility(View.GONE);
		} else {
			findViewById(R.id.pattern_pad).setVisibility(View.GONE);
			if (AppProtectSetting.isAutoUnlock(this)) {
				// Every text change is checked, so the screen closes as soon as the full code is
				// typed, without pressing OK.
				codeEdit.addTextChangedListener(this);
			}
		}
		findViewById(R.id.lock_btn_ok).setOnClickListener(this);
		findViewById(R.id.lock_btn_forgot).setOnClickListener(this);
		if (AppProtectSetting.isVibrateEnabled(this)) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lock_btn_forgot) {
			// The returned int is shown as the request id through the lock_request_sent string.
			int id = AppProtectSetting.requestDeviceUnlock(this);
			((TextView) findViewById(R.id.lock_request_id)).setText(getString(R.string.lock_request_sent, id));
		} else if (pad != null ? pad.getPattern().equals(AppProtectSetting.getLockPattern(this))
				: AppProtectSetting.checkUnlockCode(this, codeEdit.getText().toString())) {
			unlock();
		} else {
			// A failed try is logged with this app's package and class, and the screen stays open
			// for another attempt.
			ProtectedAppStore.addAuditEntry(this, packageName, className);
			// codeEdit is cleared even in pattern mode, where it is hidden; pad.clear also resets
			// the tapped cells.
			codeEdit.setText("");
			if (pad != null) {
				pad.clear();
			}
		}
	}

	private void unlock() {
		// The unlocked entry must exist before finishing, or the monitor locks the app again at
		// its next change of front app.
		MonitorService.unlockApp(packageName, className);
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (AppProtectSetting.checkUnlockCode(this, s.toString())) {
			unlock();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onBackPressed() {
		// Going home rather than back keeps the protected app covered, since it would be shown
		// when this screen finishes.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		finish();
	}
}
