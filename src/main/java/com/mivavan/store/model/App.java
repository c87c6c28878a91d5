/*
 * Plain public fields carry an app between StoreClient, CacheDb and the screens, and getStatus is
 * the only logic, asking the package manager about pkg. The Parcelable form lets an App travel in
 * intent extras: it writes the app's fields, then the count and the fields of its related apps,
 * and CREATOR reads them back in the same order.
 */
package com.mivavan.store.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivavan.store.util.Intents;

import java.util.ArrayList;

/**
 * One app of the store, as StoreClient reads it and CacheDb keeps it. type: 1, 2 app, 4 plugin,
 * 8 theme; status 2 = NEW; installStatus (set by getStatus): 101 not installed, 102 update,
 * 103 installed.
 */
public class App implements Parcelable {

	public int id;
	public int installCount;
	public int versionCode;
	public int type;
	public int status;
	public int installStatus;
	public String name;
	public String pkg;
	public String desc;
	public String iconUrl;
	public String screenshotUrl;
	public String versionName;
	public double price;
	public double rating;
	public long lastUpdate;
	public ArrayList<App> related = new ArrayList<App>();

	public App() {
	}

	/**
	 * Compares the installed version with versionCode and keeps the answer in installStatus.
	 */
	public int getStatus(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
			// For example, versionCode 7 with version 5 installed gives 102, and 7 or 8 installed
			// gives 103.
			installStatus = info.versionCode < versionCode ? 102 : 103;
		} catch (PackageManager.NameNotFoundException e) {
			installStatus = 101;
		}
		return installStatus;
	}

	public void launchMarket(Context context) {
		Intents.startMarketAppActivity(context, pkg);
	}

	/**
	 * The related apps are written without their own related lists, which may point back here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
		dest.writeInt(related.size());
		for (App app : related) {
			app.writeFields(dest);
		}
	}

	/**
	 * App(Parcel) reads these back in exactly this order, so a field added here must be added
	 * there at the same place.
	 */
	private void writeFields(Parcel dest) {
		dest.writeInt(id);
		dest.writeInt(installCount);
		dest.writeInt(versionCode);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeInt(installStatus);
		dest.writeString(name);
		dest.writeString(pkg);
		dest.writeString(desc);
		dest.writeString(iconUrl);
		dest.writeString(screenshotUrl);
		dest.writeString(versionName);
		dest.writeDouble(price);
		dest.writeDouble(rating);
		dest.writeLong(lastUpdate);
	}

	private App(Parcel in) {
		id = in.readInt();
		installCount = in.readInt();
		versionCode = in.readInt();
		type = in.readInt();
		status = in.readInt();
		installStatus = in.readInt();
		name = in.readString();
		pkg = in.readString();
		desc = in.readString();
		iconUrl = in.readString();
		screenshotUrl = in.readString();
		versionName = in.readString();
		price = in.readDouble();
		rating = in.readDouble();
		lastUpdate = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		@Override
		public App createFromParcel(Parcel in) {
			App app = new App(in);
			// The count written after the fields drives this loop, and each related app comes back
			// with an empty related list.
			for (int i = in.readInt(); i > 0; --i) {
				app.related.add(new App(in));
			}
			return app;
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};
}
