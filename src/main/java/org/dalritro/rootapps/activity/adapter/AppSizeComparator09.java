/*
 * Compares getSizeBytes, which reads the APK length once and gives 0 when there is no source path.
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Smallest app first.
 */
public class AppSizeComparator09 implements Comparator<App> {
	public int compare(App a, App b) {
		return Long.compare(a.getSizeBytes(), b.getSizeBytes());
	}
}
