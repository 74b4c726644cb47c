/*
 * Carries the outcome of the background runnables back to the list activity. report sends an
 * app-local broadcast with a state extra. onReceive closes the wait and select dialogs, then opens
 * the select dialog after a scan or reloads the list adapter after a change.
 */
package com.milavan.approtect.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * 接收后台线程的结果，在主线程上更新主界面：关闭等待对话框，扫描后显示选择对话框，增删后刷新列表。
 */
public class ProtectionStateReceiver extends BroadcastReceiver {

	static final String ACTION = "com.milavan.approtect.STATE_CHANGED";

	//扫描完成
	static final int SCANNED = 0;

	//被保护的应用已改变
	static final int CHANGED = 1;

	private final AppProtectListActivity activity;

	public ProtectionStateReceiver(AppProtectListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 发送后台线程的结果。
	 * @param context 上下文对象
	 * @param state {@link #SCANNED}或{@link #CHANGED}
	 */
	static void report(Context context, int state) {
		Intent intent = new Intent(ACTION);
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("state", state);
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Removing the managed select dialog makes a later showDialog build it again from the
		// current candidateApps instead of reusing the old one.
		activity.removeDialog(activity.waitDialogId);
		activity.removeDialog(activity.selectDialogId);
		// A broadcast without the state extra counts as CHANGED.
		if (intent.getIntExtra("state", CHANGED) == SCANNED) {
			activity.showDialog(activity.selectDialogId);
		} else {
			((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
			activity.refreshListView();
		}
	}
}
