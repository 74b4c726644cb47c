/*
 * Stand-in: the interface of the separate licence app (com.milavan.applic), which is not part of
 * this project. Only the members that LicenseServiceConnection calls.
 */
package com.milavan.applic;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAppCheckLic extends IInterface {

	void registerCallback(LicenseCallbackStub callback) throws RemoteException;

	void unregisterCallback(LicenseCallbackStub callback) throws RemoteException;

	void checkLicense() throws RemoteException;
}
