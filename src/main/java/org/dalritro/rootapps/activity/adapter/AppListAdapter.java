/*
 * Binds each App in the fragment's list to a recycled row, showing its name, size, flag text, a
 * background colour for its state and its icon. setBatchMode swaps the app_delete image between a
 * delete icon and a checkbox showing isChecked, then calls notifyDataSetChanged. An icon not
 * loaded yet gets a placeholder and an IconLoaderTask that is handed this row's ImageView.
 */
package org.dalritro.rootapps.activity.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.AppListFragment;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;

/**
 * Rows of the old list screen (layout item_user_app). The app_delete button carries its App as the
 * tag and reports to the fragment: it uninstalls, or in batch mode shows and toggles the check.
 */
public class AppListAdapter extends ArrayAdapter<App> {
	private AppListFragment mFragment;
	private LayoutInflater mInflater;
	private boolean mBatchMode;
	/**
	 * Both row colours are read once in the constructor rather than on every bind.
	 */
	private int mBgColorBackup;
	private int mBgColorFrozen;

	public AppListAdapter(AppListFragment fragment, ArrayList<App> data) {
		super(fragment.getActivity(), data);
		mFragment = fragment;
		mInflater = LayoutInflater.from(mContext);
		mBgColorBackup = mContext.getResources().getColor(R.color.bg_app_backup);
		mBgColorFrozen = mContext.getResources().getColor(R.color.bg_app_frozen);
	}

	public void setBatchMode(boolean batchMode) {
		mBatchMode = batchMode;
		notifyDataSetChanged();
	}

	/**
	 * Sorts the rows; sort also refreshes the list.
	 */
	public void setComparator(Comparator<App> comparator) {
		sort(comparator);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = mInflater.inflate(R.layout.item_user_app, null);
			// The click listener is set only when a row is inflated, but the tag is reset on every
			// bind, so a recycled row reports the App it now shows.
			v.findViewById(R.id.app_delete).setOnClickListener(mFragment);
		}
		App app = getItem(position);
		ImageView icon = (ImageView) v.findViewById(R.id.app_icon);
		ImageView delete = (ImageView) v.findViewById(R.id.app_delete);
		delete.setTag(app);
		if (mBatchMode) {
			delete.setImageResource(app.isChecked() ? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
		} else {
			delete.setImageResource(android.R.drawable.ic_menu_delete);
		}
		((TextView) v.findViewById(R.id.app_name)).setText(app.getName());
		((TextView) v.findViewById(R.id.app_size)).setText(app.getSize(mContext));
		((TextView) v.findViewById(R.id.app_flags)).setText(getFlagsText(app));
		// The frozen colour takes priority, so an app that is both frozen and backed up shows the
		// frozen colour.
		if (app.isDelete() || app.isFrozen()) {
			v.setBackgroundColor(mBgColorFrozen);
		} else {
			v.setBackgroundColor(app.isBackup() ? mBgColorBackup : Color.TRANSPARENT);
		}
		if (app.isIconLoaded) {
			Bitmap bitmap = app.getIcon();
			// A cached drawable is preferred over the App's bitmap.
			if (app.cachedIcon != null) {
				icon.setImageDrawable(app.cachedIcon);
			} else if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} else {
				icon.setImageResource(R.drawable.app);
			}
		} else {
			// The placeholder is set first so a recycled row doesn't show the previous app's icon
			// while the task runs.
			icon.setImageResource(R.drawable.app);
			new IconLoaderTask(mContext, app, icon).execute();
		}
		return v;
	}

	private static String getFlagsText(App app) {
		StringBuilder buff = new StringBuilder();
		if ((app.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			buff.append("|sdcard");
		}
		if (app.isBackup()) {
			buff.append("|Bak");
		}
		if (app.isFrozen()) {
			buff.append("|Frozen");
		}
		if (app.isDelete()) {
			buff.append("|Deleted");
		}
		// For a backed-up frozen app the buffer is "|Bak|Frozen", and dropping the first bar gives
		// "Bak|Frozen"; with no flags the result is "".
		return buff.length() == 0 ? "" : buff.substring(1);
	}
}
