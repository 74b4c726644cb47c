/*
 * Orders two AppItems by label ignoring case; any other object type throws ClassCastException.
 */
package com.milavan.approtect.ui;

import java.util.Comparator;

/**
 * 按显示名称排序应用列表项。
 */
public class AppItemComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		return ((AppItem) a).label.compareToIgnoreCase(((AppItem) b).label);
	}
}
