/*
 * Checks the secondary screens, each built on Robolectric with the refusing licence service bound.
 * It covers the targets of the options menu, the audit log with and without the licence
 * preference, the version and device-id lines of the about screen, and the help text. Launched
 * activities are read back from the shadow's started-activity queue and are not run.
 */
package com.milavan.approtect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.milavan.approtect.R;
import com.milavan.approtect.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.installLicenceStandIn();
	}

	@Test
	public void menuOpensHelpSettingsAuditLogAndAbout() {
		AppProtectListActivity main = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// Calls onCreateOptionsMenu directly on a RoboMenu, so items can be read by position; they
		// are expected in the order Help, Settings, Audit log, About.
		main.onCreateOptionsMenu(menu);
		Class<?>[] screens = {HelpActivity.class, AppProtectSetting.class, AuditListActivity.class, AboutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// Each item must carry an icon as well as start its screen.
			assertNotNull(menu.getItem(i).getIcon());
			main.onOptionsItemSelected(menu.getItem(i));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void auditLogListsEntriesWhileLicensedAndClears() {
		ProtectedAppStore.addProtectedApp(app, "com.example.bank", "com.example.bank.Main", "Bank");
		ProtectedAppStore.addAuditEntry(app, "com.example.bank", "com.example.bank.Main");
		// Without protect_license, opening the log is expected to wipe the stored entries, so the
		// count is 0 although one was just added.
		AuditListActivity unlicensed = Robolectric.buildActivity(AuditListActivity.class).setup().get();
		assertEquals(0, ProtectedAppStore.loadAuditEntries(app).size());
		unlicensed.findViewById(R.id.getlic_btn).performClick();
		// The get-licence button must open the market details page of the licence package.
		assertEquals("market://details?id=com.milavan.applic", shadowOf(unlicensed).getNextStartedActivity().getDataString());

		// With the licence flag set, a new entry is added, because the earlier one was wiped.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("protect_license", true).commit();
		ProtectedAppStore.addAuditEntry(app, "com.example.bank", "com.example.bank.Main");
		AuditListActivity audit = Robolectric.buildActivity(AuditListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The button is hidden but still takes up its space.
		assertEquals(View.INVISIBLE, audit.findViewById(R.id.getlic_btn).getVisibility());
		ListView list = audit.getListView();
		TextView label = (TextView) list.getChildAt(0).findViewById(android.R.id.text1);
		assertEquals("Bank", label.getText().toString());
		assertNotNull(label.getCompoundDrawables()[0]);
		// The second line must be the entry time in the default date-time format; the time is read
		// from auditEntries so the comparison is exact.
		assertEquals(java.text.DateFormat.getDateTimeInstance().format(((AuditEntry) audit.auditEntries.get(0)).time),
				((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

		// The button with the delete id clears the whole log, after which the empty view is shown.
		audit.findViewById(R.id.applist_btn_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, audit.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ProtectedAppStore.loadAuditEntries(app).size());
	}

	@Test
	public void aboutShowsTheVersionAndTheDeviceId() {
		// The shadow TelephonyManager supplies the device id that the about screen reads.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version title format must be filled with 1.0.
		assertEquals(String.format(app.getString(R.string.app_about_version_title), "1.0"),
				((TextView) about.findViewById(R.id.main_version)).getText().toString());
		// The screen must show the hash code of the id, not the id itself.
		assertEquals("ID: " + "356938035643809".hashCode(), ((TextView) about.findViewById(R.id.id_disp)).getText().toString());
	}

	@Test
	public void helpShowsItsText() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The help text is expected in the first child of the first view under the content root.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}
}
