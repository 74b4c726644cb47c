package com.milavan.approtect.ui;

/**
 * 审核日志项，记录一次解锁失败的应用和时间。
 */
public class AuditEntry {

	//包名
	public String packageName;

	//类名
	public String className;

	//时间（毫秒）
	public long time;
}
