/*
 * Sorts apps by their integer state in descending order, by swapping the arguments to
 * Integer.compare so b comes first.
 */
package com.belrolia.ru.ui;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * Highest state flags first (deleted, then frozen, then backed up, then none).
 */
public class AppStateComparatorP implements Comparator<App> {
	public int compare(App a, App b) {
		return Integer.compare(b.getState(), a.getState());
	}
}
