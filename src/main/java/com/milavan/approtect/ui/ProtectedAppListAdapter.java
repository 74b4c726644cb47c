/*
 * Backs a checkable list of AppItems taken from loadApps, which subclasses override to change the
 * source. The list is read once in the constructor and again only in notifyDataSetChanged, so rows
 * keep their positions while the database changes, until the next refresh. Each row shows the
 * label and the activity's icon passed through the activity's IconScaler.
 */
package com.milavan.approtect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.milavan.approtect.check.IconScaler;

import java.util.ArrayList;

/**
 * 被保护应用列表的适配器，每行是可勾选的应用图标和名称。数据改变时由
 * {@link #notifyDataSetChanged()}重新读取。
 */
public class ProtectedAppListAdapter extends BaseAdapter {

	final AppProtectListActivity activity;

	private final Context context;

	private ArrayList apps;

	public ProtectedAppListAdapter(AppProtectListActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
		// activity is assigned first because an overriding loadApps, such as
		// InstalledAppListAdapter's, reads it while this constructor runs.
		this.apps = loadApps();
	}

	/**
	 * 读取列表显示的应用。
	 * @return AppItem列表
	 */
	ArrayList loadApps() {
		return activity.getProtectedApps();
	}

	/**
	 * 读取应用的图标并缩放。
	 */
	static Drawable loadIcon(Context context, IconScaler scaler, String packageName, String className) {
		Drawable icon = null;
		try {
			// A missing component leaves icon null, which is still handed to scaleToIcon.
			icon = context.getPackageManager().getActivityIcon(new ComponentName(packageName, className));
		} catch (PackageManager.NameNotFoundException e) {
			// 没有图标时显示空白
		}
		return scaler.scaleToIcon(icon);
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloading before the base call makes getCount and getView see the new list when the
		// ListView redraws.
		apps = loadApps();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The multiple-choice platform layout's root is a CheckedTextView, so a recycled row can
		// be cast back.
		CheckedTextView row = (CheckedTextView) convertView;
		if (row == null) {
			row = (CheckedTextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
		AppItem item = (AppItem) apps.get(position);
		row.setText(item.label);
		row.setCompoundDrawablesWithIntrinsicBounds(
				loadIcon(context, activity.getIconScaler(), item.packageName, item.className), null, null, null);
		return row;
	}
}
