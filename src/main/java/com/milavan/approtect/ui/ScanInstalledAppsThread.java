/*
 * Builds the select dialog's candidates from launcherApps minus the apps already protected, then
 * reports SCANNED so the receiver shows the dialog.
 */
package com.milavan.approtect.ui;

import java.util.ArrayList;

/**
 * 找出还没有被保护的启动器应用，作为选择对话框的候选列表。
 */
public class ScanInstalledAppsThread implements Runnable {

	private final AppProtectListActivity activity;

	public ScanInstalledAppsThread(AppProtectListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ArrayList candidates = new ArrayList();
		// Shares the launcherApps lock with BackgroundSyncThread; an empty list is loaded here
		// while the lock is held.
		synchronized (activity.launcherApps) {
			if (activity.launcherApps.isEmpty()) {
				AppProtectListActivity.loadInstalledApps(activity, activity);
			}
			for (Object o : activity.launcherApps) {
				AppItem item = (AppItem) o;
				if (!AppProtectListActivity.isAppProtected(activity, item.packageName, item.className)) {
					candidates.add(item);
				}
			}
		}
		// Assigned only after the whole list is built, before the broadcast that makes
		// InstalledAppListAdapter read it.
		activity.candidateApps = candidates;
		ProtectionStateReceiver.report(activity, ProtectionStateReceiver.SCANNED);
	}
}
