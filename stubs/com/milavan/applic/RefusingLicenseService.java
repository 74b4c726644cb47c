/*
 * Stand-in for the licence app's service (com.milavan.applic), which is not part of this project.
 * It grants nothing: every checkLicense answers onUnlicensed. The host binds it for the intent
 * com.milavan.approtect.lic.BIND in place of the real licence app.
 */
package com.milavan.applic;

public final class RefusingLicenseService extends AppCheckLicStub {

	private LicenseCallbackStub callback;

	@Override
	public void registerCallback(LicenseCallbackStub callback) {
		this.callback = callback;
	}

	@Override
	public void unregisterCallback(LicenseCallbackStub callback) {
		this.callback = null;
	}

	@Override
	public void checkLicense() {
		callback.onUnlicensed("not licensed");
	}
}
