/*
 * Main screen that lists protected apps and adds or removes them. onCreate starts the monitor
 * service and a background sync thread, binds ProtectedAppListAdapter in multiple-choice mode, and
 * wires the add, delete and setting buttons. Add shows a wait dialog while ScanInstalledAppsThread
 * runs; the selection dialog built in onCreateDialog lists candidates through
 * InstalledAppListAdapter, and its OK button runs AddSelectedAppsThread, while addSelectedApps
 * stores checked candidates and raises the backup sequence that AppDbBackupHelper compares. A
 * ProtectionStateReceiver is registered only between onResume and onPause.
 */
package com.milavan.approtect.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.milavan.approtect.MonitorService;
import com.milavan.approtect.R;
import com.milavan.approtect.check.IconScaler;
import com.milavan.approtect.check.LicenseServiceConnection;
import com.milavan.approtect.check.SignatureHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Approtect应用主界面，用于管理被保护的应用列表。界面上可以列出当前加入保护，以及未加入保护的应用列表，
 * 可以列每一个应用列表项上勾选列表项中的应用条目，然后点上面的删除和增加保护按钮，可以对勾选中的应用进行
 * 删除或加入保护的操作。
 */
public class AppProtectListActivity extends ListActivity
						implements View.OnClickListener {

	//根据当前的窗口大小进行图标大小缩放
	private IconScaler iconScaler = null;
	
	//存放启动器应用列表的变量
	ArrayList launcherApps = new ArrayList();
	
	//存放没保护应用列表的变量
	ArrayList candidateApps = new ArrayList();
	
	//应用帮助菜单的ID
	private final int helpMenuId = 0;
	
	//应用设置菜单的ID
	private final int settingMenuId = 1;
	
	//应用关于菜单的ID
	private final int aboutMenuId = 2;
	
	//应用审核日志菜单的ID
	private final int auditMenuId = 3;
	
	//选择应用对话框的ID
	final int selectDialogId = 1;
	
	//等待对话框的ID
	final int waitDialogId = 8;
	
	//默认选择项值
	private final int defaultChoiceFlag = 1;
	
	/**
	 * 存储选择应用列表的变量
	 */
	ListView selectionList = null;

	//状态变化广播接收
	ProtectionStateReceiver stateReceiver = null;
	
	/**
	 * 构造方法。
	 */
	public AppProtectListActivity() {
	}
	
	/**
	 * 读取所有启动器应用以及安装器界面，排序后存入列表。
	 * @param activity 界面对象
	 * @param context 上下文对象
	 */
	static void loadInstalledApps(AppProtectListActivity activity, Context context) {
		PackageManager pm = context.getPackageManager();
		// Cleared first so a repeated scan does not duplicate entries.
		activity.launcherApps.clear();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// One AppItem per launchable activity, so an app with two launcher activities gives two
		// items.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		if (infos != null) {
			int size = infos.size();
			for (int i = 0; i < size; i++) {
				ResolveInfo info = infos.get(i);
				AppItem item = new AppItem();
				item.packageName = info.activityInfo.packageName;
				item.className = info.activityInfo.name;
				// Concatenating with an empty string turns the CharSequence label into a String.
				item.label = "" + info.activityInfo.loadLabel(pm);
				activity.launcherApps.add(item);
			}
			
			//加入安装程序的界面
			try {
				// Also offers the system package installer's activity whose name contains
				// "PackageInstallerActivity", so it can be chosen like a launcher app; if the
				// package is absent the exception is printed and the launcher results are kept.
				PackageInfo pi = pm.getPackageInfo("com.android.packageinstaller", PackageManager.GET_ACTIVITIES);
				if (pi != null && pi.activities != null) {
					for (int i = 0; i < pi.activities.length; i++) {
						if (pi.activities[i].name.contains("PackageInstallerActivity")) {
							AppItem item = new AppItem();
							item.packageName = pi.packageName;
							item.className = pi.activities[i].name;
							item.label = "" + pi.activities[i].loadLabel(pm);
							activity.launcherApps.add(item);
							// Only the first matching installer activity is added.
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sorting, like the installer lookup, happens only when the query returned a non-null
			// list; order comes from AppItemComparator.
			Collections.sort(activity.launcherApps, new AppItemComparator());
		}
	}
	
	/**
	 * 检查应用是否已被保护。
	 * @param activity 界面对象
	 * @param packageName 包名
	 * @param className 类名
	 * @return 是否已被保护
	 */
	static boolean isAppProtected(AppProtectListActivity activity, String packageName, String className) {
		// Reloads the whole stored list on every call; a null result from findApp means the app is
		// not protected.
		return ProtectedAppStore.findApp(ProtectedAppStore.loadProtectedApps(activity), packageName, className) != null;
	}
	
	/**
	 * 刷新列表。
	 */
	final void refreshListView() {
		// Re-attaches the empty view and redraws; clearChoices drops checkmarks, since after a
		// change the same positions may point to different apps.
		this.getListView().setEmptyView(findViewById(R.id.empty));
		this.getListView().invalidateViews();
		this.getListView().clearChoices();
	}
	
	/**
	 * 将选择对话框中勾选的应用加入保护，并增加备份序号。
	 * @param activity 界面对象
	 */
	static void addSelectedApps(AppProtectListActivity activity) {
		// Relies on position i in the selection list matching index i in candidateApps.
		for (int i = 0; i < activity.selectionList.getCount(); i++) {
			if (activity.selectionList.isItemChecked(i)) {
				AppItem item = (AppItem) activity.candidateApps.get(i);
				ProtectedAppStore.addProtectedApp(activity, item.packageName, item.className, item.label);
			}
		}
		// Raised once per call, even when nothing was checked.
		raiseBackupSeq(activity);
	}

	/**
	 * 增加备份序号，使下次备份时重新备份被保护的应用。
	 * @param activity 界面对象
	 */
	static void raiseBackupSeq(AppProtectListActivity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// Example: a stored 3 becomes 4; when unset, the default 1 becomes 2, which differs from
		// the 1 written after a restore, so the next backup writes the list.
		int seq = pref.getInt("backupSeq", 1);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("backupSeq", seq + 1);
		edit.commit();
	}

	/**
	 * 获得被保存的应用课表。
	 * @return 被保护应用列表
	 */
	public final ArrayList getProtectedApps() {
		// Loads a fresh list from the store on each call.
		return ProtectedAppStore.loadProtectedApps(this);
	}

	/**
	 * 返回按窗口大小缩放图标的对象。
	 * @return IconScaler
	 */
	protected final IconScaler getIconScaler() {
		// Created on first call from the current display metrics, then reused.
		if (iconScaler == null) {
			Resources res = getResources();
			iconScaler = new IconScaler(res.getDisplayMetrics());
		}
		return iconScaler;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Refreshes only when the request code is selectDialogId and the result code is 1.
    	if (requestCode == selectDialogId && resultCode == 1) {
    		refreshListView();
    	}
    }
    
    @Override
    public void onClick(View v) {
		if (v.getId() == R.id.add_apps_btn_ok) {
			showDialog(waitDialogId);
			// Disabling OK keeps a second tap from starting another add thread while the first
			// runs.
			v.setEnabled(false);
			new Thread(new AddSelectedAppsThread(this)).start();
		} else if (v.getId() == R.id.add_apps_btn_cancel) {
			// removeDialog discards the dialog, so the next open rebuilds it in onCreateDialog
			// with a fresh adapter and selectionList.
			removeDialog(selectDialogId);
		} else if (v.getId() == R.id.applist_btn_setting) {
        	Intent it = new Intent(this, AppProtectSetting.class);
        	this.startActivity(it);            		
		} else if (v.getId() == R.id.applist_btn_add) {
        	showDialog(waitDialogId);
			// Scanning runs off the UI thread behind the non-cancelable wait dialog.
			new Thread(new ScanInstalledAppsThread(this)).start();
		} else if (v.getId() == R.id.applist_btn_delete) {
			showDialog(waitDialogId);
			new Thread(new RemoveSelectedAppsThread(this)).start();
		}
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //启动监控服务
        MonitorService.startMonitor(this);
        
        //启动后台线程
        new BackgroundSyncThread(this, this).start();
        
        //设置显示对象
        this.setContentView(R.layout.app_protection);

        //设置应用列表
        this.setListAdapter(new ProtectedAppListAdapter(this, this));
        // Multiple choice lets the delete action act on several checked rows at once.
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //设置监听器
        findViewById(R.id.applist_btn_add).setOnClickListener(this);
        findViewById(R.id.applist_btn_delete).setOnClickListener(this);
        findViewById(R.id.applist_btn_setting).setOnClickListener(this);

        //在列表为空时，提示点菜单
        this.getListView().setEmptyView(findViewById(R.id.empty));

        //创建状态接收对象
        stateReceiver = new ProtectionStateReceiver(this);
        
        //验证签名
        String token = "157789190";
        // When the hash string from SignatureHash differs from the expected token, only the add
        // button is disabled; the rest of the screen still works.
        if (!SignatureHash.getSignatureHashString(this).equals(token)) {
        	findViewById(R.id.applist_btn_add).setEnabled(false);
        }
        
        // Uses the application context, which outlives this activity.
        LicenseServiceConnection.startLicenseCheck(getApplicationContext());
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids leave dlg null, and null is returned.
		Dialog dlg = null;
		if (id == selectDialogId) {
			dlg = new Dialog(this);
			dlg.setContentView(R.layout.app_selection);
			dlg.setTitle(R.string.app_dlg_select_apps);
			// selectionList is assigned only here, so the select dialog must be created before
			// addSelectedApps reads it.
			selectionList = (ListView) dlg.findViewById(android.R.id.list);
			selectionList.setAdapter(new InstalledAppListAdapter(this, this));
			selectionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			dlg.findViewById(R.id.add_apps_btn_ok).setOnClickListener(this);
			dlg.findViewById(R.id.add_apps_btn_cancel).setOnClickListener(this);
		}
		
		if (id == waitDialogId) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dlg = progressDialog;
			progressDialog.setMessage(getString(R.string.app_dlg_wait_message));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the back key cannot dismiss the wait dialog.
            progressDialog.setCancelable(false);
		}
		return dlg;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids must match the cases in onOptionsItemSelected; shown order is help, setting,
		// audit, about.
		menu.add(Menu.NONE, helpMenuId, Menu.NONE, R.string.optionmenu_help).setIcon(getResources().getDrawable(R.drawable.ic_info));
		menu.add(Menu.NONE, settingMenuId, Menu.NONE, R.string.optionmenu_setting).setIcon(getResources().getDrawable(R.drawable.ic_setting));
		menu.add(Menu.NONE, auditMenuId, Menu.NONE, R.string.optionmenu_audit).setIcon(getResources().getDrawable(R.drawable.ic_audit));
		menu.add(Menu.NONE, aboutMenuId, Menu.NONE, R.string.optionmenu_about).setIcon(getResources().getDrawable(R.drawable.ic_about));
		return true;
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case helpMenuId:
        		startActivity(new Intent(this, HelpActivity.class));
        		break;
        	case settingMenuId:
        		startActivity(new Intent(this, AppProtectSetting.class));
        		break;
        	case aboutMenuId:
        		startActivity(new Intent(this, AboutActivity.class));
        		break;
        	case auditMenuId:
        		startActivity(new Intent(this, AuditListActivity.class));
        		break;
        }
        // Returns true for every item, including ids no case handles.
        return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registration in onResume; unregistering a receiver that was never registered
		// throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(stateReceiver);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Receives only ProtectionStateReceiver.ACTION broadcasts, and only while the screen is in
		// the foreground.
		registerReceiver(stateReceiver, new IntentFilter(ProtectionStateReceiver.ACTION));
	}
	
}
