/*
 * Stand-in: the callback that the separate licence app (com.milavan.applic) answers through.
 */
package com.milavan.applic;

import android.os.Binder;

public abstract class LicenseCallbackStub extends Binder {

	public abstract void onLicensed();

	public abstract void onUnlicensed(String message);

	public abstract void onCheckError();
}
