/*
 * Runs a one-shot licence check by binding to a remote licence service and storing the verdict in
 * AppProtectSetting. startLicenseCheck creates the single static instance and binds it.
 * onServiceConnected then registers the instance as the callback and requests the check. Whichever
 * verdict callback arrives stores the result, and release unregisters, unbinds and clears the
 * instance so that a later call can start again.
 */
package com.milavan.approtect.check;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.milavan.applic.AppCheckLicStub;
import com.milavan.applic.IAppCheckLic;
import com.milavan.applic.LicenseCallbackStub;
import com.milavan.approtect.ui.AppProtectSetting;

public class LicenseServiceConnection extends LicenseCallbackStub implements ServiceConnection {

	/** 许可服务 */
	private IAppCheckLic licenseService;

	/** 环境上下文 */
	Context context = null;

	/** 实例 */
	static LicenseServiceConnection instance = null;

	/** 开始许可验证 */
	public static void startLicenseCheck(Context context) {
		// Once the result is stored as licensed, no service is bound again.
		if (AppProtectSetting.isProtectLicensed(context))
			return;

		// 开始绑定服务
		if (instance == null) {
			// Double-checked creation, so that callers arriving together start at most one
			// binding.
			synchronized (LicenseServiceConnection.class) {
				// 准备绑定远程服务验证许可
				if (instance == null) {
					instance = new LicenseServiceConnection();
					instance.context = context;

					boolean canCheck = true;

					// 判断是否已安装了服务
					int sigHash = PackageChecker.getPackageSignatureHash(instance.context, "com.milavan.applic");
					// -1 means the service package could not be resolved. In that case the token
					// check is skipped and binding is still attempted.
					if (sigHash != -1) {
						canCheck = AppProtectSetting.verifyToken(instance.context, sigHash);
					}

					if (canCheck) {
						Intent intent = new Intent("com.milavan.approtect.lic.BIND");
						intent.setPackage("com.milavan.applic");
						// Flag 1 is Context.BIND_AUTO_CREATE. bindService returns false when no
						// matching service can be bound.
						canCheck = instance.context.bindService(intent, instance, 1);
					}
					if (!canCheck) {
						AppProtectSetting.setLicensed2(instance.context, false);
						// A failed start records "unlicensed" and clears the instance, so the next
						// call tries again.
						instance = null;
					}
				}
			}
		}
	}

	/** 释放服务连接 */
	private void release() {
		try {
			licenseService.unregisterCallback(this);
			context.unbindService(this);
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 验证通过 */
	@Override
	public final void onLicensed() {
		AppProtectSetting.setLicensed2(context, true);
		release();
	}

	/** 验证不通过 */
	@Override
	public final void onUnlicensed(String message) {
		AppProtectSetting.setLicensed2(context, false);
		release();
	}

	/** 连接错误 */
	@Override
	public final void onCheckError() {
		AppProtectSetting.setLicensed2(context, false);
		release();
	}

	/** 连接服务 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		licenseService = AppCheckLicStub.asInterface(service);

		try {
			// The callback is registered before checkLicense so that the verdict has somewhere to
			// arrive.
			licenseService.registerCallback(this);

			// 验证
			licenseService.checkLicense();

		} catch (RemoteException ignored) {
			// Ignored.
		}
	}

	/** 断开服务 */
	@Override
	public void onServiceDisconnected(final ComponentName className) {
		// A disconnect records no verdict and only clears state, so the next startLicenseCheck
		// binds anew.
		licenseService = null;
		instance = null;
	}

}
