/*
 * Fills the about screen with the installed package's versionName, formatted through a string
 * resource, and with "ID: " followed by the hash of the telephony device ID. Any exception, such
 * as a missing package or a null device ID, is printed, and any view not yet set keeps its layout
 * text.
 */
package com.milavan.approtect.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.milavan.approtect.R;

/**
 * 关于信息界面类。显示关于相关的信息，包括程序的版本和设备的ID。
 */
public class AboutActivity extends Activity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_about);
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo("com.milavan.approtect", PackageManager.GET_META_DATA);
			
			String str = pi.versionName;
			str = String.format(getResources().getString(R.string.app_about_version_title), str);
			TextView txt = (TextView) findViewById(R.id.main_version);
			txt.setText(str);
			
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// Only the hash is shown, as a signed int from String.hashCode, so it can be negative;
			// the same hash is returned by AppProtectSetting.requestDeviceUnlock.
			str = "ID: " + Integer.toString(deviceId.hashCode());
			txt = (TextView) findViewById(R.id.id_disp);
			txt.setText(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
