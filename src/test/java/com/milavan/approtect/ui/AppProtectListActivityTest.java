/*
 * Exercises the main list screen on Robolectric over the real ProtectedAppStore. Before each test,
 * the refusing licence service and three other launcher apps are installed. Selecting and deleting
 * apps finish asynchronously, so the tests wait with TestHost.waitFor, which both sleeps and
 * advances the main looper, before checking the list, the store and backupSeq. The labels helpers
 * turn adapter items into their AppItem labels, so whole lists can be compared in order.
 */
package com.milavan.approtect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.milavan.approtect.R;
import com.milavan.approtect.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppProtectListActivityTest {

	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestHost.installLicenceStandIn();
		TestHost.installLauncherApp("com.example.notes", "com.example.notes.Main", "Notes");
		TestHost.installLauncherApp("com.example.bank", "com.example.bank.Main", "Bank");
		TestHost.installLauncherApp("com.example.chat", "com.example.chat.Main", "Chat");
	}

	/**
	 * Every element must be an AppItem, or the cast throws ClassCastException.
	 */
	private static List<String> labels(List<?> apps) {
		List<String> labels = new ArrayList<String>();
		for (Object app : apps) {
			labels.add(((AppItem) app).label);
		}
		return labels;
	}

	/**
	 * Reads items from the adapter rather than from child views, so rows that are not laid out
	 * still count.
	 */
	private static List<String> labels(ListView list) {
		List<Object> apps = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			apps.add(list.getAdapter().getItem(i));
		}
		return labels(apps);
	}

	private static Dialog openSelection(AppProtectListActivity activity) throws InterruptedException {
		// Calls onClick directly, so a disabled add button does not stop the selection.
		activity.onClick(activity.findViewById(R.id.applist_btn_add));
		// Waits until the selection dialog exists, and then requires the wait dialog to be gone.
		TestHost.waitFor(() -> shadowOf(activity).getDialogById(activity.selectDialogId) != null);
		assertNull(shadowOf(activity).getDialogById(activity.waitDialogId));
		return shadowOf(activity).getDialogById(activity.selectDialogId);
	}

	@Test
	public void mainScreenListsStoredAppsInLabelOrderBehindTheChecks() {
		// Set true here and expected false after setup: with the refusing licence service, the
		// screen is expected to clear this flag, disable adding and unbind, which the single
		// unbound connection confirms.
		pref.edit().putBoolean("protect_license2", true).commit();
		AppProtectListActivity empty = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
		assertFalse(empty.findViewById(R.id.applist_btn_add).isEnabled());
		assertFalse(pref.getBoolean("protect_license2", true));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		ProtectedAppStore.addProtectedApp(empty, "com.example.notes", "com.example.notes.Main", "Notes");
		ProtectedAppStore.addProtectedApp(empty, "com.example.bank", "com.example.bank.Main", "Bank");
		AppProtectListActivity activity = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		// getChildCount counts rendered rows. The order checked below is Bank before Notes,
		// although Notes was added first.
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < 2; i++) {
			CheckedTextView row = (CheckedTextView) list.getChildAt(i);
			assertEquals(Arrays.asList("Bank", "Notes").get(i), row.getText().toString());
			// Index 0 is the left compound drawable, which must not be null.
			assertNotNull(row.getCompoundDrawables()[0]);
		}
	}

	@Test
	public void addStoresTheCheckedAppsAndOffersOnlyTheOthersNextTime() throws Exception {
		AppProtectListActivity activity = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		Dialog dialog = openSelection(activity);
		// Cancelling must close the dialog without storing anything.
		dialog.findViewById(R.id.add_apps_btn_cancel).performClick();
		assertNull(shadowOf(activity).getDialogById(activity.selectDialogId));
		assertEquals(0, ProtectedAppStore.loadProtectedApps(activity).size());

		dialog = openSelection(activity);
		ListView selection = (ListView) dialog.findViewById(android.R.id.list);
		// The candidates are sorted by label and include this app's own launcher entry, Approtect.
		assertEquals(Arrays.asList("Approtect", "Bank", "Chat", "Notes"), labels(selection));
		// In that order, indexes 1 and 3 are Bank and Notes.
		selection.setItemChecked(1, true);
		selection.setItemChecked(3, true);
		dialog.findViewById(R.id.add_apps_btn_ok).performClick();
		TestHost.waitFor(() -> activity.getListView().getCount() == 2);
		assertNull(shadowOf(activity).getDialogById(activity.selectDialogId));
		assertNull(shadowOf(activity).getDialogById(activity.waitDialogId));
		assertEquals(Arrays.asList("Bank", "Notes"), labels(activity.getListView()));
		assertEquals(Arrays.asList("Bank", "Notes"), labels(ProtectedAppStore.loadProtectedApps(activity)));
		// Storing the apps is expected to raise backupSeq from the default 1 to 2.
		assertEquals(2, pref.getInt("backupSeq", 1));

		dialog = openSelection(activity);
		// Apps that are already protected are left out of the next selection.
		assertEquals(Arrays.asList("Approtect", "Chat"), labels((ListView) dialog.findViewById(android.R.id.list)));
	}

	@Test
	public void deleteRemovesTheCheckedApps() throws Exception {
		ProtectedAppStore.addProtectedApp(RuntimeEnvironment.getApplication(), "com.example.notes", "com.example.notes.Main", "Notes");
		ProtectedAppStore.addProtectedApp(RuntimeEnvironment.getApplication(), "com.example.bank", "com.example.bank.Main", "Bank");
		AppProtectListActivity activity = Robolectric.buildActivity(AppProtectListActivity.class).setup().get();
		// Row 0 is Bank because the list is in label order, so only Notes should remain.
		activity.getListView().setItemChecked(0, true);
		activity.onClick(activity.findViewById(R.id.applist_btn_delete));
		TestHost.waitFor(() -> activity.getListView().getCount() == 1);
		assertEquals(Arrays.asList("Notes"), labels(activity.getListView()));
		assertEquals(Arrays.asList("Notes"), labels(ProtectedAppStore.loadProtectedApps(activity)));
		// No check may survive the delete.
		assertEquals(0, activity.getListView().getCheckedItemCount());
		// A delete must also raise backupSeq, just as an add does.
		assertEquals(2, pref.getInt("backupSeq", 1));
	}
}
