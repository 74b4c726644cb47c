/*
 * Stand-in: the binder side of the separate licence app's service (com.milavan.applic), which is
 * not part of this project. asInterface turns the binder handed to onServiceConnected back into
 * the service.
 */
package com.milavan.applic;

import android.os.Binder;
import android.os.IBinder;

public abstract class AppCheckLicStub extends Binder implements IAppCheckLic {

	static final String DESCRIPTOR = "com.milavan.applic.IAppCheckLic";

	protected AppCheckLicStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static IAppCheckLic asInterface(IBinder binder) {
		// Remote binders give null here; AIDL's generated asInterface returns a proxy.
		return binder == null ? null : (IAppCheckLic) binder.queryLocalInterface(DESCRIPTOR);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
