/*
 * Runs under Robolectric with native graphics, so drawing the decor view produces real pixels
 * instead of a blank bitmap. start binds the licence service through TestHost first and finds the
 * launcher activity through the package manager instead of naming a class. It then drives that
 * activity through setup and drains the main looper before reading anything. print walks the view
 * tree depth-first and prints only what is visible.
 */
package com.milavan.approtect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the activity that the manifest names MAIN/LAUNCHER. Prints what the
 * screen shows and writes target/screenshot.png. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void start() throws Exception {
		// Registered before the activity is built, so any bind the app makes for that intent
		// resolves to a local service.
		TestHost.installLicenceStandIn();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws IndexOutOfBoundsException if the manifest declares no launcher activity;
		// with several, the first one the package manager returns is used.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible, so the window is attached and
		// laid out before it is drawn.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		// Runs work posted during resume, so the dump shows the settled screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		View root = activity.getWindow().getDecorView();
		// Takes the decor view's laid-out size; a width or height of zero would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream cannot be opened.
		File out = new File("target/screenshot.png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * A view that is GONE or INVISIBLE hides its whole subtree. Each level adds two spaces of
	 * indent, and TextView subclasses such as buttons print under their own simple class name.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
