/*
 * Checks that the settings screen, opened from the main screen, writes what the static readers of
 * AppProtectSetting return. It also checks that ChooseLockPattern builds a pattern from taps on
 * the pad. Preferences are clicked through their list positions, so their real click handlers and
 * dialogs run. Service starts and stops and launched activities are only recorded by the shadows
 * and read back from them.
 */
package com.milavan.approtect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.milavan.approtect.MonitorService;
import com.milavan.approtect.R;
import com.milavan.approtect.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppProtectSettingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.installLicenceStandIn();
	}

	/**
	 * Matches the row by identity with findPreference, then performs a real item click. If no row
	 * holds that preference, the test fails with the key as its message.
	 */
	private static void click(AppProtectSetting settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(key);
	}

	@Test
	public void settingsChangeWhatTheAppReads() {
		AppProtectListActivity main = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		main.findViewById(R.id.applist_btn_setting).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(AppProtectSetting.class.getName(), opened.getComponent().getClassName());
		AppProtectSetting settings = Robolectric.buildActivity(AppProtectSetting.class, opened).setup().get();
		for (String key : new String[] {"protect_enable", "unlock_code", "code_reminding", "unlock_email",
				"viberate_enable", "auto_unlock", "lock_setting", "patternlock_enable", "set_pattern_btn",
				"pattern_visible", "buyit", "donate_words"}) {
			// findPreference searches nested groups too, so this only proves that each key exists
			// somewhere in the hierarchy.
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals(app.getString(R.string.setting_about_donate_summary), settings.findPreference("donate_words").getSummary());

		click(settings, "unlock_code");
		EditTextPreference code = (EditTextPreference) settings.findPreference("unlock_code");
		// The field is cleared and then typed into through onKeyDown, so its input filtering
		// applies: the A is expected to be dropped, leaving 42.
		code.getEditText().setText("");
		for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2}) {
			code.getEditText().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click and the preference change finish before the code is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Any other string, such as 8888, must fail the check.
		assertTrue(AppProtectSetting.checkUnlockCode(app, "42"));
		assertFalse(AppProtectSetting.checkUnlockCode(app, "8888"));

		// The preference starts checked: the first click turns protection off and stops
		// MonitorService, and the second turns it back on and starts it.
		click(settings, "protect_enable");
		assertFalse(AppProtectSetting.isProtectEnabled(app));
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Clears the recorded starts, so getNextStartedService below can only return the start
		// caused by the second click.
		shadowOf(app).clearStartedServices();
		click(settings, "protect_enable");
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		click(settings, "buyit");
		// buyit must open the market details page of the licence package.
		assertEquals("market://details?id=com.milavan.applic", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void patternIsTappedOnThePadAndAnEmptyOneIsRefused() {
		AppProtectSetting settings = Robolectric.buildActivity(AppProtectSetting.class).setup().get();
		click(settings, "set_pattern_btn");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChooseLockPattern.class.getName(), opened.getComponent().getClassName());
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class, opened).setup().get();
		// Saving with no cell tapped must show the empty-pattern toast, store nothing and keep the
		// screen open.
		choose.findViewById(R.id.pattern_btn_save).performClick();
		assertEquals(app.getString(R.string.pattern_empty), ShadowToast.getTextOfLatestToast());
		assertNull(AppProtectSetting.getLockPattern(app));
		assertFalse(choose.isFinishing());

		// The second tap on cell5 adds nothing, so the saved pattern is 357.
		for (int cell : new int[] {R.id.cell3, R.id.cell5, R.id.cell7, R.id.cell5}) {
			choose.findViewById(cell).performClick();
		}
		choose.findViewById(R.id.pattern_btn_save).performClick();
		assertEquals("357", AppProtectSetting.getLockPattern(app));
		assertTrue(choose.isFinishing());
		// Saving a pattern does not turn pattern lock on; only the separate patternlock_enable
		// preference does that.
		assertFalse(AppProtectSetting.hasPatternLock(app));
		click(settings, "patternlock_enable");
		assertTrue(AppProtectSetting.hasPatternLock(app));
	}
}
