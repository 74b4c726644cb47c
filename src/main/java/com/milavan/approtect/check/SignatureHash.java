/*
 * Returns the String hashCode of the app's first signing certificate as a non-negative decimal
 * string. If the lookup throws, the preset string is returned instead.
 */
package com.milavan.approtect.check;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class SignatureHash {

	/** 获取签名哈希码 */
	public static String getSignatureHashString(Context context) {
		String sigHashCode = "2011";
		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			sigHashCode = info.signatures[0].toCharsString().hashCode() + "";
			int sigHashCodeInt = Integer.parseInt(sigHashCode);
			if (sigHashCodeInt < 0) {
				// A negative hash is negated, so -123 becomes "123", while positive values stay as
				// they are.
				sigHashCode = (-sigHashCodeInt) + "";
			}
		} catch (Exception e) {
			// Ignored.
		}
		return sigHashCode;
	}
}
