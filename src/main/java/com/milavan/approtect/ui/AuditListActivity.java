/*
 * Shows the audit log of protected apps. onCreate starts the license check and loads the protected
 * apps and audit entries into fields before creating AuditLogAdapter with this activity.
 * Unlicensed installs have their stored log cleared before loading, so their list starts empty,
 * and get a button that opens the store page. The delete button clears the stored log and the
 * in-memory list together.
 */
package com.milavan.approtect.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.milavan.approtect.R;
import com.milavan.approtect.check.IconScaler;
import com.milavan.approtect.check.LicenseServiceConnection;

import java.util.ArrayList;

/**
 * 审核日志界面类。这个界面显示被保护应用的审核日志列表的信息。
 */
public class AuditListActivity extends ListActivity
						implements View.OnClickListener {

	//根据当前的窗口大小进行图标大小缩放
	private IconScaler iconScaler = null;
	
	//存放被保护应用审核日志列表的变量
	ArrayList auditEntries = null;
	
	//应用包管理器对象
	PackageManager packageManager = null;
	
	//已经保护的应用列表
	ArrayList protectedApps = null;
	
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
    public void onClick(View v) {
		if (v.getId() == R.id.applist_btn_delete) {
			// The in-memory list is cleared too, so the screen does not keep showing entries the
			// store no longer holds.
			ProtectedAppStore.clearAuditLog(this);
			auditEntries.clear();
			this.getListView().setEmptyView(findViewById(R.id.empty));
			this.getListView().invalidateViews();
		} else if (v.getId() == R.id.getlic_btn) {
			Intent it = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=com.milavan.applic"));
			startActivity(it);
		}
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		LicenseServiceConnection.startLicenseCheck(getApplicationContext());

        packageManager = getPackageManager();
        // Loaded before the adapter is set, so both fields are ready when it is created.
        protectedApps = ProtectedAppStore.loadProtectedApps(this);

        //设置显示对象
        this.setContentView(R.layout.app_audit_list);

        //未授权时清空当前审核日志
        if (!AppProtectSetting.isLicensed(this)) {
        	// Must run before loadAuditEntries so the loaded list reflects the cleared log.
        	ProtectedAppStore.clearAuditLog(this);
        }
        
        auditEntries = ProtectedAppStore.loadAuditEntries(this);
        
        //设置应用列表
        this.setListAdapter(new AuditLogAdapter(this, this));

        //设置监听器
        findViewById(R.id.applist_btn_delete).setOnClickListener(this);

        //在列表为空时，提示点菜单
        this.getListView().setEmptyView(findViewById(R.id.empty));

        if (!AppProtectSetting.isLicensed(this)) {
        	// The license button gets a listener only when unlicensed; onClick handles it by
        	// opening the store page.
        	findViewById(R.id.getlic_btn).setOnClickListener(this);
        } else {
        	// INVISIBLE hides both views but keeps their layout space.
        	findViewById(R.id.getlic_desc).setVisibility(View.INVISIBLE);
        	findViewById(R.id.getlic_btn).setVisibility(View.INVISIBLE);
        }
	}
	
}
