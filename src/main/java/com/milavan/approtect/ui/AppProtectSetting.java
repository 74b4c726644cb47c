/*
 * Settings screen plus static accessors over the default shared preferences used across the app.
 * Each getter supplies its own default when the key is missing, and each setter commits
 * synchronously. onCreate limits the unlock code to digits, sets license-dependent summaries and
 * starts the license check; onPreferenceTreeClick opens ChooseLockPattern or starts and stops
 * MonitorService when "protect_enable" is toggled. The lock pattern is stored encoded with
 * Base64Codec and decoded on read.
 */
package com.milavan.approtect.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.milavan.approtect.MonitorService;
import com.milavan.approtect.R;
import com.milavan.approtect.check.Base64Codec;
import com.milavan.approtect.check.CustomBase64Encoder;
import com.milavan.approtect.check.LicenseServiceConnection;

/**
 * 软件设置的界面类。这个界面上设置包括包括各个菜单功能的开关以及开关现在的状态，还包括禁用该软件时，
 * 需要输入的密码的相关设置，包括密码的设置以及密码提示文字的设置。
 */
public class AppProtectSetting extends PreferenceActivity {

	//用于校验的令牌值。
	static int lockToken = -1296728141;
	
	/**
	 * 设置软件的保护是否打开。
	 * @param context 上下文对象
	 * @param enabled 是否开启
	 */
	public static void setProtectEnabled(Context context, boolean enabled) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		// commit() persists synchronously; its boolean result is ignored here and in the other
		// setters.
		edit.putBoolean("protect_enable", enabled);
		edit.commit();
	}

	/**
	 * 校验令牌，令牌不一致时关闭保护。
	 * @param context 上下文对象
	 * @param token 令牌
	 * @return 令牌是否正确
	 */
	public static boolean verifyToken(Context context, int token) {
		boolean ret = true;
		// Any token other than lockToken turns protection off as a side effect and returns false;
		// a matching token changes nothing.
		if (lockToken != token) {
			ret = false;
			setProtectEnabled(context, ret);
		}
		return ret;
	}
	
	/**
	 * 检查禁用密码是否正确。
	 * @param context 上下文对象
	 * @param unlockCode 解锁码
	 * @return 是否正确
	 */
	public static boolean checkUnlockCode(Context context, String unlockCode) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset code is compared against the same default string that getUnlockCode and
		// isDefaultUnlockCode use; a null unlockCode gives false.
		return pref.getString("unlock_code", "8888").equals(unlockCode);
	}
	
	/**
	 * 设置锁屏密码图案。
	 * @param context 上下文对象
	 * @param pattern 密码图案
	 */
	public static void saveLockPattern(Context context, String pattern) {
        // Encoded before storage; getLockPattern reverses it with Base64Codec.decodeString.
        pattern = Base64Codec.encodeString(pattern);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("lockpatternstring", pattern);
		edit.commit();
	}
	
	/**
	 * 其它二次收费功能开关。
	 * @param context 上下文对象
	 * @param isEnable 激活状态
	 */
	public static void setLicensed2(Context context, boolean isEnable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("protect_license2", isEnable);
		edit.commit();
	}
	
	/**
	 * 保护功能是否激活。
	 * @param context 上下文对象
	 * @return 功能的开启状态
	 */
	public static boolean isProtectEnabled(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Protection counts as on when the key was never written.
		return pref.getBoolean("protect_enable", true);
	}
	
	/**
	 * 锁屏图案是否可见。
	 * @param context 上下文对象
	 * @return 功能的开启状态
	 */
	public static boolean isPatternVisible(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("pattern_visible", true);
	}
	
	/**
	 * 两项授权中任一项是否已开启。
	 * @param context 上下文对象
	 * @return 功能的开启状态
	 */
	public static boolean isLicensed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isLicen = pref.getBoolean("protect_license", false);
		boolean isLicen2 = pref.getBoolean("protect_license2", false);
		// Either flag alone is enough, whereas isProtectLicensed checks only the first.
		return isLicen || isLicen2;
	}
	
	/**
	 * 保护授权是否已开启。
	 * @param context 上下文对象
	 * @return 功能的开启状态
	 */
	public static boolean isProtectLicensed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isLicen = pref.getBoolean("protect_license", false);
		return isLicen;
	}
	
	/**
	 * 保护功能是否开启振动功能。
	 * @param context 上下文对象
	 * @return 功能的开启状态，{@code true}为开启
	 */
	public static boolean isVibrateEnabled(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("viberate_enable", true);
	}
	
	/**
	 * 是否自动解锁。
	 * @param context 上下文对象
	 * @return 功能的开启状态
	 */
	public static boolean isAutoUnlock(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("auto_unlock", false);
	}
	
	/**
	 * 应用授权状态。
	 * @param context 上下文对象
	 * @return 是否已授权
	 */
	public static boolean isLicenseBaked(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("lic_baked", false);
	}
	
	/**
	 * 设置授权状态。
	 * @param context 上下文对象
	 */
	public static void markLicenseBaked(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("lic_baked", true);
		edit.commit();
	}
	
	/**
	 * 设置授权状态。
	 * @param context 上下文对象
	 */
	public static void markProtectLicensed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("protect_license", true);
		edit.commit();
	}
	
	/**
	 * 得到应用的版本号。
	 * @param context 上下文对象
	 * @return 版本号
	 */
	public static int getAppVersionCode(Context context) {
		// Stays 0 when the package lookup fails, since the exception is swallowed.
		int result = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo("com.milavan.approtect", PackageManager.GET_META_DATA);
			if (pi != null) {
				result = pi.versionCode;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 返回当前的解锁码是否为默认的解锁码。
	 * @param context 上下文对象
	 * @return {@code true}为默认解锁码
	 */
	public static boolean isDefaultUnlockCode(Context context) {
		// This default must match the one in checkUnlockCode, getUnlockCode and
		// requestDeviceUnlock, or an unset code would not be reported as default.
		final String defaultPwd = "8888";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String curPwd = pref.getString("unlock_code", defaultPwd);
		return defaultPwd.equals(curPwd);
	}
	
	/**
	 * 用编码后的解锁码、邮箱和设备ID启动请求线程。
	 * @param context 上下文对象
	 * @return 设备ID的哈希值
	 */
	public static int requestDeviceUnlock(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String unlockCode = pref.getString("unlock_code", "8888");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A null device ID becomes "0", whose hash, and thus the return value, is 48.
		if (deviceId == null) {
			deviceId = "0";
		}
		// The unlock code's bytes, in the platform default charset, are encoded with
		// CustomBase64Encoder before being handed to the thread.
		String encodedCode = CustomBase64Encoder.encode(unlockCode.getBytes());
		String email = pref.getString("unlock_email", "mobile@vendor.example");
		
		// The thread is started and not awaited; the method returns at once.
		new UnlockRequestThread(email, encodedCode, deviceId).start();
		// The same hash AboutActivity shows after "ID: ".
		return deviceId.hashCode();
	}
	
	/**
	 * 解锁密码。
	 * @param context 上下文对象
	 * @return 密码
	 */
	public static String getUnlockCode(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("unlock_code", "8888");
	}
	
	/**
	 * 锁定设置的值。
	 * @param context 上下文对象
	 * @return 设置值
	 */
	public static String getLockSetting(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "0" when the setting was never stored.
		return pref.getString("lock_setting", "0");
	}
	
	/**
	 * 锁屏密码提示文字。
	 * @param context 上下文对象
	 * @return 提示文字
	 */
	public static String getCodeReminding(Context context) {
		// The default comes from a string resource, so it follows the device locale.
		final String defaultValue = context.getResources().getString(R.string.code_reminding_default);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("code_reminding", defaultValue);
	}
	
    /**
     * 图案锁是否已启用并且已设置图案。
     */
    public static boolean hasPatternLock(Context context) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when the flag is on and a stored pattern exists.
        return pref.getBoolean("patternlock_enable", false) && getLockPattern(context) != null;
    }

	/**
	 * 锁屏密码图案。
	 * @param context 上下文对象
	 * @return 密码图案
	 */
	public static String getLockPattern(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String pwd = pref.getString("lockpatternstring", null);
		// Null when nothing is stored; otherwise the decoded pattern.
		return (pwd == null ? null : Base64Codec.decodeString(pwd));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.approtect_preference);
		Preference preference = findPreference("buyit");
		((ButtonPreference)preference).owner = this;
		EditTextPreference etp = (EditTextPreference)findPreference("unlock_code");
		EditText et = etp.getEditText();
		// DigitsKeyListener with no sign and no decimal point allows only the digits 0 to 9.
		et.setKeyListener(DigitsKeyListener.getInstance(false, false));
		LicenseServiceConnection.startLicenseCheck(getApplicationContext());
		CheckBoxPreference cbp = (CheckBoxPreference)findPreference("patternlock_enable");
		// Licensed installs get an empty summary on the pattern-lock checkbox.
		if (isLicensed(this)) {
			cbp.setSummary("");
		}
		
		PreferenceScreen donateWords = (PreferenceScreen)findPreference("donate_words");
		// The donate entry's summary is chosen by the same license check.
		if (isLicensed(this)) {
			donateWords.setSummary(R.string.setting_about_donate_summary2);
		} else {
			donateWords.setSummary(R.string.setting_about_donate_summary);
		}
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.PreferenceScreen, android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
        // The null check is needed because a preference may have no key.
        if (preference.getKey() != null &&
        		preference.getKey().equals("set_pattern_btn")) {
            final Intent intent = new Intent();
            intent.setClass(this, ChooseLockPattern.class);
            // FLAG_ACTIVITY_FORWARD_RESULT passes any result request on to ChooseLockPattern.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("key_lock_method", "pattern");
            startActivity(intent);
            // Returning true consumes the click, so default handling is skipped for this entry.
            return true;
        }
        
		if (preference.getKey() != null &&
				preference.getKey().equals("protect_enable")) {
			SharedPreferences sp = preference.getSharedPreferences();
			// The checkbox has already saved its toggled value when this runs, so the read
			// reflects the new state.
			if (sp.getBoolean("protect_enable", false)) {
				MonitorService.startMonitor(this);
			} else {
				MonitorService.stopMonitor(this);
			}
		}
		// All other preferences, and the toggle after starting or stopping the service, fall
		// through to default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public final void openMarketPage() {
		// Opens the store's details page for a separate license package through a market URI;
		// startActivity throws ActivityNotFoundException if nothing handles it.
		Intent it = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=com.milavan.applic"));
		startActivity(it);
	}
	
}
