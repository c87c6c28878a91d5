/*
 * Translates one of five theme name strings into the matching built-in Android style resource id.
 */
package com.mivavan.theme.adapter.utils;

public class ThemeParser {
	public static int parseStringToId(String themeName){
		if(themeName.equals("Theme.Light")){
			return android.R.style.Theme_Light;
		} else if (themeName.equals("Theme.Black")){
			return android.R.style.Theme_Black;
		} else if (themeName.equals("Theme.Black.NoTitleBar")){
			return android.R.style.Theme_Black_NoTitleBar;
		} else if (themeName.equals("Theme.Dialog")){
			return android.R.style.Theme_Dialog;
		} else if (themeName.equals("Theme.Light.NoTitleBar")){
			return android.R.style.Theme_Light_NoTitleBar;
		}
		// Any unmatched name, including a difference only in case, returns 0, since matching uses
		// exact equals.
		return 0;
	}
}
