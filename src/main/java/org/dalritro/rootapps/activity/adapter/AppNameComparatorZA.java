/*
 * Swaps the operands of the A-to-Z comparison; a null name still sorts as the text "null".
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Names Z to A, ignoring case.
 */
public class AppNameComparatorZA implements Comparator<App> {
	public int compare(App a, App b) {
		return String.valueOf(b.getName()).compareToIgnoreCase(String.valueOf(a.getName()));
	}
}
