/*
 * A preference whose click is handed to the owning settings screen's openMarketPage.
 */
package com.milavan.approtect.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 点击后打开授权程序市场页面的设置项。
 */
public class ButtonPreference extends Preference {

	//所在的设置界面
	AppProtectSetting owner = null;

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		// owner starts null and must be assigned before the preference is clicked, or this call
		// throws NullPointerException.
		owner.openMarketPage();
	}
}
