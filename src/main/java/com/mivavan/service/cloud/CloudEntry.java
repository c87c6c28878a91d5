/*
 * Describes one remote entry by name, path and parent, and offers a case-insensitive name lookup
 * over a list of entries.
 */
package com.mivavan.service.cloud;

import android.text.TextUtils;

import java.util.List;

public class CloudEntry {

	public String name;
	public String path;
	public String parent;

	public static boolean contains(List<CloudEntry> list, String fileName) {
		for (CloudEntry cloudEntry : list) {
			// Entries with a null or empty name never match; with case ignored, "A.txt" matches
			// "a.TXT".
			if (!TextUtils.isEmpty(cloudEntry.name) && cloudEntry.name.equalsIgnoreCase(fileName))
				return true;
		}
		return false;
	}
}
