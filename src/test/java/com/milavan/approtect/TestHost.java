/*
 * Prepares the shared Robolectric application for the app's tests. It maps the licence bind intent
 * onto a local service object and registers other apps' launcher activities with the shadow
 * package manager. It also pumps the main looper until asynchronous work has finished. Each call
 * changes state that activities read when they are built, so it must come before the activity is
 * built.
 */
package com.milavan.approtect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.time.Duration;

import com.milavan.applic.RefusingLicenseService;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the host device gives the app: the licence app (the refusing stand-in) and other launcher apps. */
public final class TestHost {

	/** Binds the licence stand-in for the intent that LicenseServiceConnection binds. */
	public static void installLicenceStandIn() {
		Intent intent = new Intent("com.milavan.approtect.lic.BIND");
		intent.setPackage("com.milavan.applic");
		// A later bindService with a matching intent connects in-process to this
		// RefusingLicenseService binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.milavan.applic", "LicenseService"), new RefusingLicenseService());
	}

	/** Installs a launcher activity of another app. */
	public static void installLauncherApp(String packageName, String className, String label) {
		ComponentName name = new ComponentName(packageName, className);
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
		// This label is what launcher queries then report for the activity.
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	/** Runs the main looper until the background work has reported, 5 s at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about 5 s in all. Each pass sleeps so background threads
		// can run, then advances the paused main looper by the same 20 ms so the results they
		// posted are delivered.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Fails the test with an AssertionError if the condition never became true.
		assertTrue(done.getAsBoolean());
	}
}
