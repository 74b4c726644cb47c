/*
 * Drives MonitorService under Robolectric with the real store: setUp stores one protected app and
 * creates the service, whose polling runs when the main looper is idled. front sets the shadow
 * ActivityManager's single task and idles one second, about two polls, and lockScreen turns the
 * next started activity into a live LockScreenActivity. The tests cover starting the service and
 * wrong and right codes with audit logging. They also cover the relock rules, auto unlock and the
 * pattern pad, the widget button, and the forgot-code request to a local server.
 */
package com.milavan.approtect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milavan.approtect.check.CustomBase64Encoder;
import com.milavan.approtect.ui.AppProtectSetting;
import com.milavan.approtect.ui.ApprotectWidgetProvider;
import com.milavan.approtect.ui.AuditEntry;
import com.milavan.approtect.ui.LockScreenActivity;
import com.milavan.approtect.ui.ProtectedAppStore;
import com.milavan.server.UnlockRequestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ServiceController<MonitorService> monitor;

	@Before
	public void setUp() {
		ProtectedAppStore.addProtectedApp(app, "com.example.bank", "com.example.bank.Main", "Bank");
		// create runs onCreate, which registers the relock receiver and posts the first poll;
		// destroy in tearDown removes both.
		monitor = Robolectric.buildService(MonitorService.class).create();
	}

	@After
	public void tearDown() {
		monitor.destroy();
	}

	private void front(String packageName, String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Idling runs the queued polls and delivers any broadcast sent before, so the service has
		// seen this app in front when the call returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private LockScreenActivity lockScreen() {
		// Returns null when nothing was started since the last call; each call consumes one
		// recorded start.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
	}

	/**
	 * Types "8888", the code these tests treat as correct with default settings, and asserts the
	 * screen closes.
	 */
	private static void unlock(LockScreenActivity lock) {
		((EditText) lock.findViewById(R.id.lock_code)).setText("8888");
		lock.findViewById(R.id.lock_btn_ok).performClick();
		assertTrue(lock.isFinishing());
	}

	@Test
	public void startMonitorStartsTheServiceOnlyWhileProtectionIsOn() {
		AppProtectSetting.setProtectEnabled(app, false);
		MonitorService.startMonitor(app);
		assertNull(shadowOf(app).getNextStartedService());
		AppProtectSetting.setProtectEnabled(app, true);
		MonitorService.startMonitor(app);
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		MonitorService.stopMonitor(app);
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void protectedAppInFrontIsLockedUntilTheRightCode() {
		front("com.example.chat", "com.example.chat.Main");
		// chat is not in the store, so no activity starts.
		assertNull(shadowOf(app).getNextStartedActivity());
		front("com.example.bank", "com.example.bank.Main");
		LockScreenActivity lock = lockScreen();
		assertEquals("Bank", ((TextView) lock.findViewById(R.id.lock_app_label)).getText().toString());
		assertEquals(app.getString(R.string.code_reminding_default), ((TextView) lock.findViewById(R.id.lock_reminding)).getText().toString());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		EditText code = (EditText) lock.findViewById(R.id.lock_code);
		code.setText("1234");
		lock.findViewById(R.id.lock_btn_ok).performClick();
		// A wrong code keeps the screen open, clears the field and logs one audit entry, which
		// loadAuditEntries returns first as the newest.
		assertFalse(lock.isFinishing());
		assertEquals("", code.getText().toString());
		AuditEntry entry = (AuditEntry) ProtectedAppStore.loadAuditEntries(app).get(0);
		assertEquals("com.example.bank/com.example.bank.Main", entry.packageName + "/" + entry.className);

		code.setText("8888");
		lock.findViewById(R.id.lock_btn_ok).performClick();
		assertTrue(lock.isFinishing());
		// The lock screen never enters the shadow task list, so bank is still lastTop and is also
		// unlocked; two more seconds of polling start nothing.
		front("com.example.bank", "com.example.bank.Main");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void relockRules() {
		// With default preferences, switching to chat and back brings the lock screen again.
		front("com.example.bank", "com.example.bank.Main");
		unlock(lockScreen());
		front("com.example.chat", "com.example.chat.Main");
		front("com.example.bank", "com.example.bank.Main");
		LockScreenActivity again = lockScreen();

		// Setting "1" keeps unlocks across app switches, as the next assertNull shows, until a
		// screen-off broadcast clears them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lock_setting", "1").commit();
		unlock(again);
		front("com.example.chat", "com.example.chat.Main");
		front("com.example.bank", "com.example.bank.Main");
		assertNull(lockScreen());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		front("com.example.bank", "com.example.bank.Main");
		assertTrue(lockScreen() != null);
	}

	@Test
	public void autoUnlockPatternAndBack() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_unlock", true).commit();
		front("com.example.bank", "com.example.bank.Main");
		// With auto_unlock on, setting the text alone closes the screen, without pressing OK.
		LockScreenActivity lock = lockScreen();
		((EditText) lock.findViewById(R.id.lock_code)).setText("8888");
		assertTrue(lock.isFinishing());

		// Pattern "159" is cells 1, 5 and 9; pattern_visible false keeps tapped cells enabled,
		// which the cell1 check confirms.
		AppProtectSetting.saveLockPattern(app, "159");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("patternlock_enable", true)
				.putBoolean("pattern_visible", false).commit();
		// APPCLR clears the unlock from the auto-unlock step, so the pattern lock screen appears.
		app.sendBroadcast(new Intent("com.milavan.approtect.APPCLR"));
		front("com.example.bank", "com.example.bank.Main");
		lock = lockScreen();
		assertEquals(View.GONE, lock.findViewById(R.id.lock_code).getVisibility());
		lock.findViewById(R.id.cell1).performClick();
		assertTrue(lock.findViewById(R.id.cell1).isEnabled());
		// The one-cell pattern "1" fails and is this test's only audit entry; pad.clear lets the
		// next three taps build "159" from scratch.
		lock.findViewById(R.id.lock_btn_ok).performClick();
		assertFalse(lock.isFinishing());
		assertEquals(1, ProtectedAppStore.loadAuditEntries(app).size());
		for (int cell : new int[] {R.id.cell1, R.id.cell5, R.id.cell9}) {
			lock.findViewById(cell).performClick();
		}
		lock.findViewById(R.id.lock_btn_ok).performClick();
		assertTrue(lock.isFinishing());

		app.sendBroadcast(new Intent("com.milavan.approtect.APPCLR"));
		front("com.example.bank", "com.example.bank.Main");
		lock = lockScreen();
		// Back starts the home activity instead of returning to the protected app.
		lock.onBackPressed();
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void widgetButtonLocksEveryAppAgain() {
		front("com.example.bank", "com.example.bank.Main");
		unlock(lockScreen());
		// Builds the widget in the shadow AppWidgetManager and clicks its button; the next front
		// call shows the unlocked app is locked again.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ApprotectWidgetProvider.class, R.layout.approtect_appwidget);
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widgetbutton).performClick();
		front("com.example.bank", "com.example.bank.Main");
		assertTrue(lockScreen() != null);
	}

	@Test
	public void forgotCodeSendsTheUnlockRequestToTheServer() throws Exception {
		// Port 0 lets the server take any free port; its url goes into the property
		// UnlockRequestThread reads.
		UnlockRequestServer server = new UnlockRequestServer(0);
		System.setProperty("approtect.unlock.url", server.url());
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unlock_email", "me@example.org")
					.putString("unlock_code", "2468").commit();
			front("com.example.bank", "com.example.bank.Main");
			LockScreenActivity lock = lockScreen();
			// The click starts the request thread, so the test waits up to five seconds on the
			// server's mail queue for the line it records.
			lock.findViewById(R.id.lock_btn_forgot).performClick();
			assertEquals("to=me@example.org, code=" + CustomBase64Encoder.encode("2468".getBytes()) + ", device=0",
					server.mails.poll(5, TimeUnit.SECONDS));
			assertEquals(app.getString(R.string.lock_request_sent, "0".hashCode()),
					((TextView) lock.findViewById(R.id.lock_request_id)).getText().toString());
		} finally {
			server.stop();
			// Clearing the property in finally keeps this server's address out of later tests.
			System.clearProperty("approtect.unlock.url");
		}
	}
}
