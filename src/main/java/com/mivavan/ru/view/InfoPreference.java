/*
 * A preference whose tap action is chosen by one uri attribute read at construction. init stores
 * that value, adds a version summary when it equals the version_uri string, and installs a click
 * listener that forwards to doOnClick. doOnClick sends http, https and file uris to the URL opener
 * and the version uri to this app's store page. Any other value is started as an activity
 * component.
 */
package com.mivavan.ru.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.mivavan.about.Intents;
import com.belrolia.pro.R;

public class InfoPreference extends Preference {
	
	private String mUri;

	public InfoPreference(Context context) {
		this(context, null);
	}

	public InfoPreference(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr);		
	}
	
	/**
	 * mUri comes from the uri attribute and is null when that attribute is absent.
	 */
	private void init(Context context, AttributeSet attr) {
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.InfoPreference);		
		mUri = a.getString(R.styleable.InfoPreference_uri);
		a.recycle();
		
		// The resource string is compared first, so a null mUri cannot throw here; the summary
		// reads as the version label, a space, then the installed versionName.
		if(context.getString(R.string.version_uri).equals(mUri) ) {
			try {
				PackageInfo info = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);
				setSummary(context.getString(R.string.version) + " " + info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Any exception from doOnClick, such as no activity matching a component, is
				// printed and the click is reported as not handled.
				try {
					return doOnClick(preference);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}
	
	protected boolean doOnClick(Preference preference) {		
		String uriScheme = Uri.parse(mUri).getScheme();
		if( ("http".equals(uriScheme) || "https".equals(uriScheme)) ) {			// onclick to open browser
			Intents.openUrl(getContext(), mUri);
		} else if( ("file".equals(uriScheme)) ) {								// onclick to show file
			Intents.openUrl(getContext(), mUri);
		} else  if( getContext().getString(R.string.version_uri).equals(mUri) ){
			Intents.startMarketAppActivity(getContext(), getContext().getPackageName());
		} else {																// onclick for component			
			ComponentName cn = null;
			// A value like "com.example/.Settings" is read as package/class; a bare class name is
			// resolved against this app's package.
			if(mUri.contains("/")) {
				cn = ComponentName.unflattenFromString(mUri);
			} else {
				cn = new ComponentName(getContext(), mUri);
			}
			Intent i = new Intent();
			i.setComponent(cn);
			getContext().startActivity(i);
		}
		return false;
	}
}
