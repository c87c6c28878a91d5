/*
 * Sorts apps by install time in ascending order; Long.compare gives the sign without subtracting
 * the two times.
 */
package com.belrolia.ru.ui;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Earliest installed first.
 */
public class AppInstallComparator09 implements Comparator<App> {
	public int compare(App a, App b) {
		return Long.compare(a.getInstallTime(), b.getInstallTime());
	}
}
