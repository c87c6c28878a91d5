/*
 * Plain string order on absolute paths, which is case-sensitive: /sdcard/B.apk sorts before
 * /sdcard/a.apk.
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import org.dalritro.rootapps.model.FileItem;

/**
 * Orders APK files by path; it needs no loaded package info.
 */
public class FileItemComparator implements Comparator<FileItem> {

	@Override
	public int compare(FileItem lhs, FileItem rhs) {
		return lhs.getFile().getAbsolutePath().compareTo(rhs.getFile().getAbsolutePath());
	}
}
