/*
 * Lists the activity's audit entries, reading activity.auditEntries on every call so it follows
 * whatever list the activity holds. Each row takes its title from the matching entry in the
 * activity's protectedApps, or the package name for an app no longer protected. The row icon comes
 * from ProtectedAppListAdapter.loadIcon, and the entry time is formatted with the default locale's
 * date and time format.
 */
package com.milavan.approtect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * 审核日志列表的适配器，每行是应用的图标、名称和解锁失败的时间。
 */
public class AuditLogAdapter extends BaseAdapter {

	private final AuditListActivity activity;

	private final Context context;

	public AuditLogAdapter(AuditListActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * 在被保护的应用中找到日志项的名称，找不到时用包名。
	 */
	private String labelOf(AuditEntry entry) {
		AppItem item = ProtectedAppStore.findApp(activity.protectedApps, entry.packageName, entry.className);
		return item != null ? item.label : entry.packageName;
	}

	@Override
	public int getCount() {
		return activity.auditEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.auditEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids change when the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row from the ListView is reused; the two-line platform layout is inflated
		// only when none is given.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AuditEntry entry = (AuditEntry) activity.auditEntries.get(position);
		TextView label = (TextView) row.findViewById(android.R.id.text1);
		label.setText(labelOf(entry));
		label.setCompoundDrawablesWithIntrinsicBounds(ProtectedAppListAdapter.loadIcon(context,
				activity.getIconScaler(), entry.packageName, entry.className), null, null, null);
		((TextView) row.findViewById(android.R.id.text2)).setText(
				DateFormat.getDateTimeInstance().format(new Date(entry.time)));
		return row;
	}
}
