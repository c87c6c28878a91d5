/*
 * Classifies packages into four risk levels and looks up carrier descriptions, using three
 * property files bundled as raw resources. The single instance loads all three on the first
 * getInstance call. Each load has its own try, so a file that fails leaves an empty table while
 * the others still work. getRiskLevel checks the level-one list, then level two, then the system
 * flag, and falls back to level four.
 */
package org.valvidex.toolkit.root;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.InputStream;
import java.util.Properties;

import org.dalritro.rootapps.R;

public class RiskManager {
	
	public static enum RiskLevel {
		LEVEL1,
		LEVEL2,
		LEVEL3,
		LEVEL4
	}
	
	private Properties mPropLevel1;
	private Properties mPropLevel2;
	private Properties mCarrier;
	
	private static RiskManager instance = null;
	
	private RiskManager() {
		
	}
	
	public static RiskManager getInstance(Context c) {
		if (instance == null) {
			synchronized (RiskManager.class) {
				instance = new RiskManager();
				instance.load(c);
			}
		}
		return instance;
	}

	private void load(Context c) {
		try {
			mPropLevel1 = new Properties();
			InputStream is1 = c.getResources().openRawResource(R.raw.level1);
			mPropLevel1.load(is1);
			is1.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			mPropLevel2 = new Properties();
			InputStream is2 = c.getResources().openRawResource(R.raw.level2);
			mPropLevel2.load(is2);
			is2.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		try {
			mCarrier = new Properties();
			InputStream is2 = c.getResources().openRawResource(R.raw.carrier);
			mCarrier.load(is2);
			is2.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	public boolean isCarrierApp(String pkg) {
		return mCarrier.containsKey(pkg);
	}
	
	public String getCarrierDesc(String pkg) {
		return mCarrier.getProperty(pkg);
	}
	
	public RiskLevel getRiskLevel(ApplicationInfo info) {
		// A null info counts as level one, the same as a package listed in the first file.
		if (info == null) return RiskLevel.LEVEL1;
		if (mPropLevel1.containsKey(info.packageName)) return RiskLevel.LEVEL1;
		if (mPropLevel2.containsKey(info.packageName)) return RiskLevel.LEVEL2;
		// The lists take precedence: a system app named in either file gets that file's level, not
		// LEVEL3.
		if (AppUtil.isSystem(info)) return RiskLevel.LEVEL3;
		return RiskLevel.LEVEL4;
	}
}
