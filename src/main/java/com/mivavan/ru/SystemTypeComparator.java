/*
 * A null-tolerant comparator that ranks apps by one flag bit and then by name. For example, an
 * updated app named "Maps" sorts before a plain "Alarm", because the flag is checked before the
 * name.
 */
package com.mivavan.ru;

import android.content.pm.ApplicationInfo;

import java.util.Comparator;

import org.dalritro.rootapps.model.App;

/**
 * System type order: updated system apps (a newer version installed over the system one) first,
 * then the others; by name A-Z within each type.
 */
public class SystemTypeComparator implements Comparator<App> {
	public int compare(App a, App b) {
		boolean updatedA = (a.getFlags() & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		boolean updatedB = (b.getFlags() & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		if (updatedA != updatedB) {
			return updatedA ? -1 : 1;
		}
		// String.valueOf turns a null name into "null", so a nameless app is sorted among the n's
		// instead of throwing.
		return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
	}
}
