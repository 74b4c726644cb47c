/*
 * Runs the static addSelectedApps for the activity, then reports CHANGED so the receiver closes
 * the dialogs and reloads the protected list on the main thread.
 */
package com.milavan.approtect.ui;

/**
 * 将选择对话框中勾选的应用加入保护。
 */
public class AddSelectedAppsThread implements Runnable {

	private final AppProtectListActivity activity;

	public AddSelectedAppsThread(AppProtectListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AppProtectListActivity.addSelectedApps(activity);
		ProtectionStateReceiver.report(activity, ProtectionStateReceiver.CHANGED);
	}
}
