/*
 * A language list preference built from the display_language_values array. init reads the saved
 * code through LocaleUtil and turns each value into a Locale. Each label is the language named in
 * its own language plus the country, with a capitalised first letter. Labels are sorted
 * case-insensitively, then fill entries and entry values in matching order. The summary shows the
 * saved code's label. The dialog gets a cancel button that does nothing and a button that opens
 * the localization URL.
 */
package com.mivavan.ru.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.common.utils.LocaleUtil;
import com.belrolia.pro.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguagePreference extends ListPreference {

	private String mSelectedLang;

	public LanguagePreference(Context context) {
		super(context);
		init(context);
	}

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mSelectedLang = LocaleUtil.getLangCode(context);
		
		String currentLang;
		// An empty saved code means no choice yet, so the summary shows default_; a saved code
		// missing from the array leaves the summary blank.
		if(!TextUtils.isEmpty(mSelectedLang)){
			currentLang = "";
		} else {
			currentLang = context.getString(R.string.default_);
		}
		
		this.setTitle(R.string.language);
		this.setDialogTitle(R.string.language);
		
		String [] values = context.getResources().getStringArray(R.array.display_language_values);
		
		final List<Lang> locales = new ArrayList<Lang>();  
		if(values != null) {
			for(String value: values) {

				Locale locale = null;
				// "pt_BR" splits into language and country, while "pt" gives a language only. A
				// value that splits into nothing leaves locale null, and the value is skipped.
				if(value.contains("_")) {
					String[] formatLocale = value.split("_");
					if(formatLocale.length == 1) {
						locale = new Locale(formatLocale[0]);
					}else if(formatLocale.length > 1) {
						locale = new Locale(formatLocale[0], formatLocale[1] );
					}
				}else {
					locale = new Locale(value);
				}

				if(locale != null) {
					// On an English device "de_AT" becomes "Deutsch (Austria)": the language uses
					// its own locale and the country uses the default one.
					String language = locale.getDisplayLanguage(locale);
					if(TextUtils.isEmpty(language))
						language = context.getString(R.string.default_);
					
					// The country name is in the device's default locale, not in this one.
					String country = locale.getDisplayCountry();
					if(!TextUtils.isEmpty(country))
						language += " ("  +country + ")";

					if(language.length() >= 1) {
						// Only the first char changes, using the default locale's case rules, so
						// "português" becomes "Português".
						language = language.substring(0, 1).toUpperCase() + language.substring(1);
					}
					if(mSelectedLang !=null && mSelectedLang.equals(value)) {
						currentLang = language;
					}
					locales.add(new Lang(value, language));
				}
			}
		}
		
		try {
			// Sorting uses this plain case-insensitive compare, not Lang's Collator-based
			// compareTo; an exception inside a compare counts as equal.
			Collections.sort(locales, new Comparator<Lang>() {
				@Override
				public int compare(Lang lhs, Lang rhs) {
					try {
						return lhs.display.compareToIgnoreCase(rhs.display);
					} catch (Throwable e) {
						
					} 
					return 0;
				}
			});
		} catch (Throwable e) {
			
		}

		final String[] entries = new String[locales.size()];
		final String[] entryValues = new String[locales.size()];

		this.setSummary(currentLang);

		// entries and entryValues stay index-aligned, so picking entry i stores code i.
		for(int i =0,size = locales.size();i<size; i++){
			Lang lang = locales.get(i);
			entries[i] = lang.display;
			entryValues[i] = lang.code;
		}
		this.setEntries(entries);
		this.setEntryValues(entryValues);
		
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// The cancel listener is empty, so this button only closes the dialog.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		
		// Row taps are still handled by ListPreference; this button only opens the localization
		// page in a viewer.
		builder.setPositiveButton(R.string.translate, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getContext().getString(R.string.get_localization_url)));
				getContext().startActivity(intent);
			}
		});

	}
	
	/**
	 * Pairs a stored code with its shown label, which toString returns. compareTo uses one
	 * Collator shared by all instances, but the sort in init does not call it.
	 */
	private static class Lang implements Comparable<Object>{				
		String code;
		String display;
		public Lang(String code, String display){
			this.code = code;
			this.display = display;
		}
		
		private static Collator sCollator = Collator.getInstance();
		
		@Override public int compareTo(Object o) {
			return sCollator.compare(display, ((Lang)o).display);
		}
		
		@Override
		public String toString(){
			return this.display;	
		}
	}
	

}
