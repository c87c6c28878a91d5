/*
 * Swaps the operands of Long.compare, so apps with no source path count as 0 bytes and come last.
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Largest app first.
 */
public class AppSizeComparator90 implements Comparator<App> {
	public int compare(App a, App b) {
		return Long.compare(b.getSizeBytes(), a.getSizeBytes());
	}
}
