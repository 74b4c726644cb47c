/*
 * Keeps two SQLite tables: apps, keyed by package and class, and audit, one row per failed unlock
 * with its time. Every public call builds a fresh helper, opens the database, does its work and
 * closes it. The synchronized static methods lock on the class, so database access from the
 * monitor, the lock screen and the list threads runs one call at a time. Export writes one
 * tab-separated line per app in label order, and import replaces the whole apps table from such
 * text in one transaction.
 */
package com.milavan.approtect.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 被保护应用和审核日志的数据库（approtect.db）。导出格式为每行一个应用：包名、类名、名称，以制表符分隔。
 */
public final class ProtectedAppStore extends SQLiteOpenHelper {

	private ProtectedAppStore(Context context) {
		// The helper holds the application context, not the caller's; the schema exists only at
		// version 1 and onUpgrade does nothing.
		super(context.getApplicationContext(), "approtect.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key allows one row per package and class pair, so two activities
		// of one package are protected separately.
		db.execSQL("CREATE TABLE apps (package TEXT NOT NULL, class TEXT NOT NULL, label TEXT,"
				+ " PRIMARY KEY (package, class))");
		db.execSQL("CREATE TABLE audit (package TEXT NOT NULL, class TEXT NOT NULL, time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 读取被保护的应用，按名称排序。
	 * @param context 上下文对象
	 * @return AppItem列表
	 */
	public static synchronized ArrayList loadProtectedApps(Context context) {
		ArrayList apps = new ArrayList();
		ProtectedAppStore store = new ProtectedAppStore(context);
		Cursor c = store.getReadableDatabase().query("apps", new String[] {"package", "class", "label"},
				null, null, null, null, null);
		while (c.moveToNext()) {
			AppItem item = new AppItem();
			item.packageName = c.getString(0);
			item.className = c.getString(1);
			item.label = c.getString(2);
			apps.add(item);
		}
		c.close();
		store.close();
		// The query has no order; sorting is done here by label ignoring case, and the stable sort
		// keeps database order for equal labels.
		Collections.sort(apps, new AppItemComparator());
		return apps;
	}

	/**
	 * 在应用列表中找到包名和类名都相同的应用。
	 * @param apps AppItem列表
	 * @return 找到的应用，没有时为{@code null}
	 */
	public static AppItem findApp(ArrayList apps, String packageName, String className) {
		// Linear scan over the given list; it touches no database, so it needs no lock.
		for (Object o : apps) {
			AppItem item = (AppItem) o;
			if (item.packageName.equals(packageName) && item.className.equals(className)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 加入被保护的应用。
	 */
	public static synchronized void addProtectedApp(Context context, String packageName, String className, String label) {
		ProtectedAppStore store = new ProtectedAppStore(context);
		insertApp(store.getWritableDatabase(), packageName, className, label);
		store.close();
	}

	private static void insertApp(SQLiteDatabase db, String packageName, String className, String label) {
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("class", className);
		values.put("label", label);
		// CONFLICT_REPLACE turns a second add of the same package and class into an update of its
		// label instead of a failure.
		db.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 取消应用的保护。
	 */
	public static synchronized void removeProtectedApp(Context context, String packageName, String className) {
		ProtectedAppStore store = new ProtectedAppStore(context);
		store.getWritableDatabase().delete("apps", "package = ? AND class = ?", new String[] {packageName, className});
		store.close();
	}

	/**
	 * 导出被保护的应用，每行一个。
	 * @param context 上下文对象
	 * @return 导出的文本
	 */
	public static String exportData(Context context) {
		StringBuilder sb = new StringBuilder();
		// Each app becomes "package\tclass\tlabel\n"; the tests' Bank entry exports as
		// com.example.bank, tab, com.example.bank.Main, tab, Bank, newline.
		for (Object o : loadProtectedApps(context)) {
			AppItem item = (AppItem) o;
			sb.append(item.packageName).append('\t').append(item.className).append('\t').append(item.label).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 用导出的文本替换被保护的应用。
	 * @param context 上下文对象
	 * @param data {@link #exportData(Context)}导出的文本
	 */
	public static synchronized void importData(Context context, String data) {
		ProtectedAppStore store = new ProtectedAppStore(context);
		SQLiteDatabase db = store.getWritableDatabase();
		// The delete and all inserts commit together; an exception skips setTransactionSuccessful,
		// so endTransaction rolls back and the old list stays.
		db.beginTransaction();
		try {
			db.delete("apps", null, null);
			// String.split drops trailing empty strings, so the final newline adds no extra line.
			for (String line : data.split("\n")) {
				// The limit of 3 keeps any tab inside the label in the third field; lines with
				// fewer than three fields, such as blank ones, are skipped.
				String[] fields = line.split("\t", 3);
				if (fields.length == 3) {
					insertApp(db, fields[0], fields[1], fields[2]);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			store.close();
		}
	}

	/**
	 * 记录一次解锁失败。
	 */
	public static synchronized void addAuditEntry(Context context, String packageName, String className) {
		ProtectedAppStore store = new ProtectedAppStore(context);
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("class", className);
		// Wall-clock milliseconds, the value AuditLogAdapter formats as a date.
		values.put("time", System.currentTimeMillis());
		store.getWritableDatabase().insert("audit", null, values);
		store.close();
	}

	/**
	 * 读取审核日志，最新的在前。
	 * @param context 上下文对象
	 * @return AuditEntry列表
	 */
	public static synchronized ArrayList loadAuditEntries(Context context) {
		ArrayList entries = new ArrayList();
		ProtectedAppStore store = new ProtectedAppStore(context);
		Cursor c = store.getReadableDatabase().query("audit", new String[] {"package", "class", "time"},
				null, null, null, null, "time DESC");
		while (c.moveToNext()) {
			AuditEntry entry = new AuditEntry();
			entry.packageName = c.getString(0);
			entry.className = c.getString(1);
			entry.time = c.getLong(2);
			entries.add(entry);
		}
		c.close();
		store.close();
		return entries;
	}

	/**
	 * 清空审核日志。
	 */
	public static synchronized void clearAuditLog(Context context) {
		ProtectedAppStore store = new ProtectedAppStore(context);
		// Deletes only audit rows; the protected apps are untouched.
		store.getWritableDatabase().delete("audit", null, null);
		store.close();
	}
}
