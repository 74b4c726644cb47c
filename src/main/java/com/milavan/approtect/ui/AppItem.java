package com.milavan.approtect.ui;

/**
 * 应用列表项，保存应用的包名、类名和显示名称。
 */
public class AppItem {

	//包名
	public String packageName;

	//类名
	public String className;

	//显示名称
	public String label;
}
