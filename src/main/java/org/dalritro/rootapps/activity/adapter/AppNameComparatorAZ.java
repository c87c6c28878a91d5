/*
 * String.valueOf turns a null name into the text "null", so a null name sorts as that word instead
 * of throwing.
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Names A to Z, ignoring case.
 */
public class AppNameComparatorAZ implements Comparator<App> {
	public int compare(App a, App b) {
		return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
	}
}
