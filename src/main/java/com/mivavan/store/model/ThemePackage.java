/*
 * Adds two boolean flags and an initially empty, mutable list of ThemeInfo entries to the
 * inherited package info.
 */
package com.mivavan.store.model;

import com.mivavan.theme.adapter.model.ThemeInfo;
import com.mivavan.theme.adapter.model.ThemePackageInfo;

import java.util.ArrayList;

public class ThemePackage extends ThemePackageInfo{
	public boolean inUse;
	public boolean isNew;
	public ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
}
