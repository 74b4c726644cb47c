/*
 * Reuses the protected-list rows but shows activity.candidateApps, the list filled by
 * ScanInstalledAppsThread.
 */
package com.milavan.approtect.ui;

import android.content.Context;

import java.util.ArrayList;

/**
 * 选择对话框的适配器，列出还没有被保护的应用。
 */
public class InstalledAppListAdapter extends ProtectedAppListAdapter {

	public InstalledAppListAdapter(AppProtectListActivity activity, Context context) {
		super(activity, context);
	}

	@Override
	ArrayList loadApps() {
		// Returns the list itself; this runs from the base constructor, after its activity field
		// is set.
		return activity.candidateApps;
	}
}
