/*
 * Loads the launcher app list off the main thread while holding the launcherApps lock, so
 * ScanInstalledAppsThread, which locks the same list, waits until this load ends.
 */
package com.milavan.approtect.ui;

import android.content.Context;

/**
 * 在后台读取启动器应用列表的线程。
 */
public class BackgroundSyncThread extends Thread {

	private final AppProtectListActivity activity;

	private final Context context;

	public BackgroundSyncThread(AppProtectListActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		synchronized (activity.launcherApps) {
			AppProtectListActivity.loadInstalledApps(activity, context);
		}
	}
}
