package com.milavan.approtect.check;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackageChecker {

	/** 获取自身程序所在安装包签名数字摘要 */
	public static int getSelfSignatureHash(Context context) {
		int sigHash = 0;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			sigHash = getApkPathHash(appInfo.sourceDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sigHash;
	}

	/** 获取指定包名程序所在安装包签名数字摘要 */
	public static int getPackageSignatureHash(Context context, String packageName) {
		int sigHash = -1;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			// A package that resolves but whose APK cannot be read gives 0, not -1, because
			// getApkPathHash swallows the error.
			sigHash = getApkPathHash(appInfo.sourceDir);
		} catch (Exception ignored) {
			// Ignored.
		}
		return sigHash;
	}

	/** 以下为工具方法 */

	/** 获取指定安装包路径的签名数字摘要 */
	private static int getApkPathHash(String sourceDir) {
		int sigHash = 0;
		try {
			ZipFile zfile = new ZipFile(sourceDir);
			sigHash = hashRsaSignature(zfile);
		} catch (Exception ignored) {
			// Ignored.
		}
		return sigHash;
	}

	/** 获得Zip文件中相关的签名摘要值 */
	private static int hashRsaSignature(ZipFile zfile) {
		ZipEntry rsaEntry = null;

		// 寻找第一个符合RSA的数字签名文件项
		Enumeration<?> entries = zfile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory())
				continue;
			// Upper-casing makes both the directory and the extension match regardless of case.
			String entryName = entry.getName().toUpperCase();
			if (entryName.startsWith("META-INF/") && entryName.endsWith(".RSA")) {
				rsaEntry = entry;
				break;
			}
		}

		// No RSA entry gives 0, the same value as a read failure.
		if (rsaEntry == null)
			return 0;

		// 计算签名摘要
		int sigHash = 0;
		try {
			InputStream stream = zfile.getInputStream(rsaEntry);
			byte[] bytes = new byte[100];
			// read may return fewer than 100 bytes, and hashLen limits the encoding to the bytes
			// actually read.
			int hashLen = stream.read(bytes, 0, 100);
			sigHash = Base64Codec.encodeLines(bytes, hashLen).hashCode();
		} catch (IOException ioe) {
			// Ignored.
		}
		return sigHash;
	}

}
