/*
 * Posts one form with the email, encoded code and device id to the address in the
 * approtect.unlock.url system property, or to a built-in default when the property is unset.
 */
package com.milavan.approtect.ui;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把邮箱、编码后的解锁码和设备ID发送给解锁请求服务器，由服务器把解锁码发到邮箱。服务器地址取自
 * 系统属性approtect.unlock.url。
 */
public class UnlockRequestThread extends Thread {

	private final String email;
	private final String encodedCode;
	private final String deviceId;

	public UnlockRequestThread(String email, String encodedCode, String deviceId) {
		this.email = email;
		this.encodedCode = encodedCode;
		this.deviceId = deviceId;
	}

	@Override
	public void run() {
		// Every failure, from a bad address to a refused connection, is only printed, so the
		// caller gets no result either way.
		try {
			// Each value is URL-encoded in UTF-8, so an & or = inside a value cannot split the
			// form into extra fields.
			String form = "email=" + URLEncoder.encode(email, "UTF-8")
					+ "&code=" + URLEncoder.encode(encodedCode, "UTF-8")
					+ "&device=" + URLEncoder.encode(deviceId, "UTF-8");
			URL url = new URL(System.getProperty("approtect.unlock.url", "http://localhost:8990/unlock"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Reading the response code sends the request and waits for the reply; the code itself
			// is not used.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
