/*
 * Walks the rows of the main list, removes each checked app from the database, raises the backup
 * sequence and reports CHANGED so the receiver reloads the list.
 */
package com.milavan.approtect.ui;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 将主界面列表中勾选的应用取消保护。
 */
public class RemoveSelectedAppsThread implements Runnable {

	private final AppProtectListActivity activity;

	public RemoveSelectedAppsThread(AppProtectListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// The adapter reloads its list only in notifyDataSetChanged, so deleting rows here does
		// not shift positions during the loop.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (list.isItemChecked(i)) {
				AppItem item = (AppItem) adapter.getItem(i);
				ProtectedAppStore.removeProtectedApp(activity, item.packageName, item.className);
			}
		}
		AppProtectListActivity.raiseBackupSeq(activity);
		ProtectionStateReceiver.report(activity, ProtectionStateReceiver.CHANGED);
	}
}
