/*
 * Backs up and restores the protected-app list as one backup entity keyed "app_db", whose payload
 * is the text ProtectedAppStore.exportData produces and ProtectedAppStore.importData reads back.
 * performBackup writes the entity only when the integer in the old state file differs from the
 * "backupSeq" preference, then stores that integer in the new state file so unchanged data is
 * skipped next time. After a restore, writeNewStateDescription sets both the preference and the
 * state file to 1, so they match until the sequence is raised again.
 */
package com.milavan.approtect.bak;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.milavan.approtect.ui.ProtectedAppStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 这是一个用于处理被保护应用数据的备份和恢复的备份助手类。与
 * {@link android.app.backup.FileBackupHelper}不同，它使用程序导入导出数据的方式，具体恢复和备份的过程
 * 写在{@link #restoreEntity(BackupDataInputStream)}和
 * {@link #performBackup(ParcelFileDescriptor, BackupDataOutput, ParcelFileDescriptor)}
 * 方法里。
 */
public final class AppDbBackupHelper implements BackupHelper {

	/**
	 * Set once by the constructor; used for preference access and every ProtectedAppStore call.
	 */
	Context context = null;
	
	/**
	 * 构造函数。
	 * @param context 上下文对象
	 */
	public AppDbBackupHelper(Context context) {
		this.context = context;
	}
	
    //备份
    @Override
    public final void performBackup(ParcelFileDescriptor oldState, 
			BackupDataOutput data, ParcelFileDescriptor newState) {
    	
    	//得到旧的状态变量
        int oldStateSeq = 0;
    	// With no old state, or if reading it fails, oldStateSeq stays 0, which differs from the
    	// preference default of 1, so the entity is written.
    	if (oldState != null) {
	    	try {
		        FileInputStream oldfis = new FileInputStream(oldState.getFileDescriptor());
		        DataInputStream oldin = new DataInputStream(oldfis);
		        
		        oldStateSeq = oldin.readInt();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    	
    	//取状态变量的值
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// Defaults to 1 when never written; AppProtectListActivity.raiseBackupSeq increments it
    	// after apps are added.
    	int appSeq = pref.getInt("backupSeq", 1);
    	
    	// Example: the old state holds 2 and the preference now holds 3, so the list is written
    	// again; if both hold 3, nothing is written and the new state file is left untouched.
    	if (oldStateSeq != appSeq) {
	    	//两个状态变量值不一样，需要重新备份
	    	try {
	    		//直接取出程序自定义保护应用数据的交换格式，然后备份
				String export = ProtectedAppStore.exportData(context);
				byte[] buffer = export.getBytes();
				
				// Header size and data length both come from the byte count in the platform
				// default charset, the same charset restoreEntity uses to decode.
				data.writeEntityHeader("app_db", buffer.length);
				data.writeEntityData(export.getBytes(), buffer.length);
				
				//关键在于更新备份状态变量的值。
				FileOutputStream outfis = new FileOutputStream(newState.getFileDescriptor());
		        DataOutputStream newout = new DataOutputStream(outfis);
		        // Storing the sequence that was just backed up is what lets the next call compare
		        // against it and skip.
		        newout.writeInt(appSeq);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    	
    }
    
    //还原
    @Override
    public final void restoreEntity(BackupDataInputStream data) {
    	try {
			String key = data.getKey();
			// The size comes from the entity header, so the buffer holds exactly the payload
			// written by performBackup.
			int size = data.size();
			// Entities with any other key are ignored.
			if ("app_db".equals(key)) {
				byte[] buffer = new byte[size];
				data.read(buffer, 0, size);
				// Decoded with the platform default charset, matching getBytes in performBackup.
				String s = new String(buffer);
				
				//导入数据
				ProtectedAppStore.importData(context, s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    //写新的状态变量的值
    @Override
	public final void writeNewStateDescription(ParcelFileDescriptor newState) {
    	try {
			//重新设置状态变量的值
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edt = pref.edit();
			// Both the preference and the state file get 1, so the next performBackup sees equal
			// values and writes nothing until the sequence is raised.
			edt.putInt("backupSeq", 1);
			edt.commit();
			
			//写新的状态变量的值
        	FileOutputStream outfis = new FileOutputStream(newState.getFileDescriptor());
	        DataOutputStream newout = new DataOutputStream(outfis);
	        newout.writeInt(1);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
}
