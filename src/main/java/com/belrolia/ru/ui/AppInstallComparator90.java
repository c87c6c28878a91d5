/*
 * Sorts apps by install time in descending order, by passing b before a to Long.compare.
 */
package com.belrolia.ru.ui;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Latest installed first.
 */
public class AppInstallComparator90 implements Comparator<App> {
	public int compare(App a, App b) {
		return Long.compare(b.getInstallTime(), a.getInstallTime());
	}
}
