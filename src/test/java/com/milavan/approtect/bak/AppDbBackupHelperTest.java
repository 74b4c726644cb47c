/*
 * Drives AppDbBackupHelper and AppSettingBackupAgent through Robolectric's backup shadows. The old
 * state file holds the sequence number of the last backup. performBackup is expected to write an
 * entity only when the stored backupSeq differs from it, and to record the new number in the new
 * state. The restore half deletes the database and expects the agent to rebuild an identical
 * export from that entity.
 */
package com.milavan.approtect.bak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.milavan.approtect.ui.ProtectedAppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppDbBackupHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ParcelFileDescriptor state(String name) throws Exception {
		// Opens the file in the cache dir, creating it if needed, with read and write access.
		return ParcelFileDescriptor.open(new File(app.getCacheDir(), name),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	@Test
	public void backupThenRestoreIntoAnEmptyStore() throws Exception {
		ProtectedAppStore.addProtectedApp(app, "com.example.notes", "com.example.notes.Main", "My Notes");
		ProtectedAppStore.addProtectedApp(app, "com.example.bank", "com.example.bank.Main", "Bank");
		String export = ProtectedAppStore.exportData(app);
		try (DataOutputStream old = new DataOutputStream(new FileOutputStream(new File(app.getCacheDir(), "old")))) {
			// The old state records sequence 1, and no backupSeq is stored yet, so nothing counts
			// as changed.
			old.writeInt(1);
		}
		AppDbBackupHelper helper = new AppDbBackupHelper(app);
		BackupDataOutput unchanged = BackupDataOutputFactory.newInstance();
		helper.performBackup(state("old"), unchanged, state("new"));
		assertEquals(0, shadowOf(unchanged).getEntities().size());

		// Raising backupSeq to 2 makes the data newer than the old state's 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("backupSeq", 2).commit();
		BackupDataOutput changed = BackupDataOutputFactory.newInstance();
		helper.performBackup(state("old"), changed, state("new"));
		BackupDataEntity entity = shadowOf(changed).getEntities().get(0);
		assertEquals("app_db", entity.key());
		// The entity payload must match the store's exportData text exactly.
		assertEquals(export, new String(entity.data()));
		try (DataInputStream newState = new DataInputStream(new FileInputStream(new File(app.getCacheDir(), "new")))) {
			assertEquals(2, newState.readInt());
		}

		app.deleteDatabase("approtect.db");
		AppSettingBackupAgent agent = Robolectric.buildBackupAgent(AppSettingBackupAgent.class).create().get();
		agent.onRestore(BackupDataInputBuilder.newBuilder()
				.addEntity(BackupDataEntity.create("approtect_db:app_db", entity.data())).build(), 1, state("restored"));
		assertEquals(export, ProtectedAppStore.exportData(app));
	}
}
