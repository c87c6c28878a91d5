/*
 * Sorts apps by their integer state in ascending order, comparing a's state with b's through
 * Integer.compare.
 */
package com.belrolia.ru.ui;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Lowest state flags first (the reverse of AppStateComparatorP).
 */
public class AppStateComparatorM implements Comparator<App> {
	public int compare(App a, App b) {
		return Integer.compare(a.getState(), b.getState());
	}
}
