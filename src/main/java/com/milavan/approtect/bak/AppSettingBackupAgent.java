/*
 * Registers three helpers with the backup framework: the default shared preferences file (package
 * name plus "_preferences"), the file "approtect.db" through FileBackupHelper, and
 * AppDbBackupHelper for the exported protected-app list.
 */
package com.milavan.approtect.bak;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * 这是一个BackupAgentHelper类，用于处理配置系统配置的备份和恢复。
 */
public class AppSettingBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
        SharedPreferencesBackupHelper preferHelper = 
            new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper("approtect_prefs", preferHelper);
        
        FileBackupHelper fileHelper = new FileBackupHelper(this, "approtect.db");
        addHelper("approtect_db", fileHelper);
        
        AppDbBackupHelper appHelper = new AppDbBackupHelper(this);
        addHelper("approtect_db", appHelper);
    }
	
}
