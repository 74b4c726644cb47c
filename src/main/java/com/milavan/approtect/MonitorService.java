/*
 * Polls the front task every half second on the main-thread handler and starts the lock screen
 * when its top activity is a stored protected app missing from the unlocked set. The unlocked set
 * is static: unlockApp, called from the lock screen, fills it. It is emptied by the screen-off or
 * widget broadcast, by a lock setting of "0" on each change of front app, and when the service is
 * created. lastTop makes each front app be handled once, until it changes or a relock resets it.
 */
package com.milavan.approtect;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.milavan.approtect.ui.AppItem;
import com.milavan.approtect.ui.AppProtectSetting;
import com.milavan.approtect.ui.LockScreenActivity;
import com.milavan.approtect.ui.ProtectedAppStore;

import java.util.HashSet;
import java.util.List;

/**
 * 监控服务。定时查看前台的应用，被保护且未解锁的应用到前台时启动锁屏界面。已解锁的应用在关屏、
 * 收到桌面小插件的广播（com.milavan.approtect.APPCLR）时重新锁定；锁定设置为"0"时，换到别的应用也会重新锁定。
 */
public class MonitorService extends Service {

	//查看前台应用的间隔（毫秒）
	private static final long POLL_INTERVAL = 500;

	//已解锁的应用，包名/类名
	private static final HashSet<String> unlockedApps = new HashSet<String>();

	/**
	 * Built on the thread that creates the service, the main thread, so poll and checkFrontApp run
	 * on its looper and never overlap.
	 */
	private final Handler handler = new Handler();

	//上次查看到的前台应用
	private ComponentName lastTop = null;

	/**
	 * 保护开启时启动监控服务。
	 * @param context 上下文对象
	 */
	public static void startMonitor(Context context) {
		if (AppProtectSetting.isProtectEnabled(context)) {
			context.startService(new Intent(context, MonitorService.class));
		}
	}

	/**
	 * 停止监控服务。
	 * @param context 上下文对象
	 */
	public static void stopMonitor(Context context) {
		context.stopService(new Intent(context, MonitorService.class));
	}

	/**
	 * 锁屏界面解锁了应用。
	 */
	public static void unlockApp(String packageName, String className) {
		// Key form is "package/class", the same string isUnlocked builds, e.g.
		// com.example.bank/com.example.bank.Main.
		unlockedApps.add(packageName + "/" + className);
	}

	private static boolean isUnlocked(ComponentName app) {
		return unlockedApps.contains(app.getPackageName() + "/" + app.getClassName());
	}

	//关屏或小插件广播时锁定全部应用
	private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unlockedApps.clear();
			// Resetting lastTop makes the next poll handle the current front app again even though
			// it did not change, so an app left open is locked at once.
			lastTop = null;
		}
	};

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			checkFrontApp();
			// Reposts itself after each check; only removeCallbacks in onDestroy stops the loop.
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	/**
	 * 前台应用改变时，按锁定设置重新锁定，被保护且未解锁的应用启动锁屏界面。
	 */
	void checkFrontApp() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// getRunningTasks(1) gives at most the front task; a null or empty answer just skips this
		// round.
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return;
		}
		// Skipping the lock screen keeps lastTop at the protected app behind it, so when the lock
		// screen finishes after an unlock, that app is seen as unchanged and a "0" setting does
		// not clear the set on the way.
		ComponentName top = tasks.get(0).topActivity;
		//锁屏界面和没有改变的前台应用不处理
		if (top.getClassName().equals(LockScreenActivity.class.getName()) || top.equals(lastTop)) {
			return;
		}
		lastTop = top;
		// With "0", every change of front app, even to an unprotected one, forgets all unlocks, so
		// leaving and coming back asks again.
		if ("0".equals(AppProtectSetting.getLockSetting(this))) {
			unlockedApps.clear();
		}
		if (isUnlocked(top)) {
			return;
		}
		// The protected list is read from the database on each change of front app, so edits take
		// effect without restarting the service.
		AppItem item = ProtectedAppStore.findApp(ProtectedAppStore.loadProtectedApps(this),
				top.getPackageName(), top.getClassName());
		if (item != null) {
			Intent intent = new Intent(this, LockScreenActivity.class);
			// NEW_TASK is needed to start an activity from a service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("packageName", item.packageName);
			intent.putExtra("className", item.className);
			intent.putExtra("label", item.label);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The set is static and outlives a stopped service in the same process; clearing it here
		// makes a restarted monitor lock everything.
		unlockedApps.clear();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.milavan.approtect.APPCLR");
		registerReceiver(lockReceiver, filter);
		handler.post(poll);
	}

	@Override
	public void onDestroy() {
		// Polling stops before the receiver goes away, so no check runs after teardown.
		handler.removeCallbacks(poll);
		unregisterReceiver(lockReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
