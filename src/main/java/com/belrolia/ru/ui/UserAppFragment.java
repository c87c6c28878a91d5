/*
 * Shows the user-installed apps in a list and lets the user open an app's detail screen or
 * uninstall it. The list is empty until AppMan reports through onAppLoaded; then the adapter is
 * built, sorted by a stored preference and attached. Later add, remove and change callbacks keep
 * it current. Tapping a row starts the detail activity and the delete icon starts the system
 * uninstaller, both for a result. mCurCheckPosition and mCurCheckItem record which app was acted
 * on so the result handlers can find it. mAdapter stays null until the first load, which is why
 * most callbacks check it.
 */
package com.belrolia.ru.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.pref.MCIntegerPreference;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorZA;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator09;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.Util;

public class UserAppFragment extends BaseFragment implements AppMan.OnAppLoaderListener,
		AdapterView.OnItemClickListener, View.OnClickListener, CONST {
	/**
	 * Request codes that onActivityResult uses to route each returning activity to its handler.
	 */
	private static final int ACTIVITY_APP_DETAIL = 1000;
	private static final int ACTIVITY_UNINSTALL = 1001;

	private AppMan mAm;
	private AppListAdapter mAdapter;
	private ListView mListView;
	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	/**
	 * Set in onClick just before the uninstaller starts and read back in onUninstallResult.
	 */
	private App mCurCheckItem;
	/**
	 * Adapter position of the last tapped row; it only points at the same app while the adapter's
	 * order and filter are unchanged.
	 */
	private int mCurCheckPosition;

	public static Fragment newInstance() {
		return new UserAppFragment();
	}

	public UserAppFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userapp, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

		// Registered here and removed in onDestroyView, so loader callbacks reach the fragment
		// only while its view exists.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAm.removeAppLoadListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_APP_DETAIL:
			onAppDetailResult(resultCode, data);
			break;
		case ACTIVITY_UNINSTALL:
			onUninstallResult(resultCode, data);
			break;
		}
	}

	private void onUninstallResult(int resultCode, Intent data) {
		try {
			// The uninstaller's result code is ignored; whether the package is still installed
			// decides the outcome. Any Throwable, such as from a null mCurCheckItem, is only
			// logged.
			App app = mCurCheckItem;
			if (!Util.hasPackage(getActivity(), app.getPackage())) {
				// A removed app is marked deleted rather than frozen before its row is dropped.
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		// Only RESULT_OK is handled. The tapped app's row is removed if its package is gone, and
		// all rows are redrawn so state changes made on the detail screen show.
		if (resultCode == Activity.RESULT_OK) {
			int count = mAdapter.getCount();
			if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
				App item = mAdapter.getItem(mCurCheckPosition);
				maybeRemoveApp(item);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// When the detail screen returns STOP as true, the host activity is closed too.
			Boolean stop = data.getBooleanExtra(AppDetail.STOP, false);
			if (stop != null && stop)
				getActivity().finish();
		}
	}

	/**
	 * Removes the row only when the package is no longer installed; removeApp removes it
	 * unconditionally.
	 */
	public void maybeRemoveApp(App app) {
		if (!Util.hasPackage(getActivity(), app.getPackage()))
			removeApp(app);
	}

	public void removeApp(App app) {
		if (app == null || mAdapter == null)
			return;
		mAdapter.remove(app);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds one App to a row with icon, name, size, flag text and a delete button, and colours the
	 * background by the app's state.
	 */
	class AppListAdapter extends ArrayAdapter<App> {
		private Context mContext;
		protected LayoutInflater mInflater;

		private int mBgColorBackup;
		private int mBgColorFrozen;

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorBackup = context.getResources().getColor(
					R.color.bg_app_backup);
			mBgColorFrozen = context.getResources().getColor(
					R.color.bg_app_frozen);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ItemItemHolder holder;
			// A newly inflated row looks up its child views once and keeps them in a holder stored
			// in its tag; recycled rows reuse that holder. The delete click listener is attached
			// only at inflation.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_user_app, null);
				holder = new ItemItemHolder();
				holder.mIcon = (ImageView) v.findViewById(R.id.app_icon);
				holder.mName = (TextView) v.findViewById(R.id.app_name);
				holder.mFlags = (TextView) v.findViewById(R.id.app_flags);
				holder.mSize = (TextView) v.findViewById(R.id.app_size);
				holder.mDelete = (ImageView) v.findViewById(R.id.app_delete);
				holder.mDelete.setOnClickListener(UserAppFragment.this);

				v.setTag(holder);
			} else {
				holder = (ItemItemHolder) v.getTag();
			}
			App data = getItem(position);
			// The delete button carries the bound App in its tag so onClick knows which app to
			// uninstall.
			holder.mDelete.setTag(data);

			holder.mSize.setText(data.getSize(mContext));

			// A deleted or frozen app always gets the frozen colour, even if it is also backed up.
			// Transparent clears a colour left over from a recycled row.
			if (data.isDelete() || data.isFrozen()) {
				v.setBackgroundColor(mBgColorFrozen);
			} else {
				if (data.isBackup())
					v.setBackgroundColor(mBgColorBackup);
				else
					v.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.mDelete.setTag(data);
			holder.mDelete.setVisibility(View.VISIBLE);
			holder.mName.setText(data.getName());
			// For a loaded icon the cached drawable is used first, then the bitmap, then the
			// default image. An unloaded icon shows the default while IconLoaderTask fills the
			// image view.
			if (data.isIconLoaded) {
				if (data.cachedIcon != null)
					holder.mIcon.setImageDrawable(data.cachedIcon);
				else {
					Bitmap icon = data.getIcon();
					if (icon == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else
						holder.mIcon.setImageBitmap(icon);
				}
			} else {
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, data, holder.mIcon).execute();
			}

			holder.mFlags.setText(getFlagsText(data));
			return v;
		}

		/**
		 * Joins state labels with "|" in a fixed order. A backed-up, frozen app on external
		 * storage gives "sdcard|Bak|Frozen", and an app with no flags gives an empty string. The
		 * external-storage flag is only checked above API level 7.
		 */
		private CharSequence getFlagsText(App app) {
			StringBuffer buff = new StringBuffer();
			boolean first = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
					&& (app.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				buff.append(first ? "" : "|").append("sdcard");
				first = false;
			}
			if (app.isBackup()) {
				buff.append(first ? "" : "|").append("Bak");
				first = false;
			}
			if (app.isFrozen()) {
				buff.append(first ? "" : "|").append("Frozen");
				first = false;
			}
			if (app.isDelete()) {
				buff.append(first ? "" : "|").append("Deleted");
			}
			return buff.toString();
		}

		class ItemItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mFlags;
			public TextView mSize;
			public ImageView mDelete;
		}

	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filters the visible rows by the search text; closing the search passes null to show all
		// rows again.
		if (mAdapter != null)
			mAdapter.getFilter().filter(newText);
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null)
			mAdapter.getFilter().filter(null);
	}

	@Override
	public void onAppLoaded() {
		// The empty view changes from a spinner to a "no application" message, shown if the loaded
		// list is empty.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		ArrayList<App> data = mAm.getUserApp();
		// Uses the application context, so the adapter does not hold on to the activity.
		mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
				data);
		// Sorting happens before the adapter is attached, so the first draw is already in order.
		applySorter();
		mListView.setAdapter(mAdapter);
		// Runs LoadEnableSettingTask over the same list and redraws the rows on each progress
		// update.
		new LoadEnableSettingTask() {
			@Override
			protected void onProgressUpdate(Void[] values) {
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}.executeParalel(data);
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	private Comparator<App> getSorter() {
		MCIntegerPreference sorterPref = new MCIntegerPreference(
				getActivity(), R.string.key_sort_userapp);
		// Codes come in pairs: 0/1 name, 2/3 size, 4/5 state, 6/7 install. For example, a stored 3
		// picks AppSizeComparator90. A missing preference reads as 0, and any unknown value falls
		// to the default name A-Z order.
		int sorter = sorterPref.getValue(0);
		Comparator comparator = null;
		switch (sorter) {
		case 0:
		default:
			comparator = new AppNameComparatorAZ();
			break;
		case 1:
			comparator = new AppNameComparatorZA();
			break;
		case 2:
			comparator = new AppSizeComparator09();
			break;
		case 3:
			comparator = new AppSizeComparator90();
			break;
		case 4:
			comparator = new AppStateComparatorP();
			break;
		case 5:
			comparator = new AppStateComparatorM();
			break;
		case 6:
			comparator = new AppInstallComparator09();
			break;
		case 7:
			comparator = new AppInstallComparator90();
			break;
		}
		return comparator;
	}

	protected void setSorter(int sorter) {
		MCIntegerPreference sorterPref = new MCIntegerPreference(
				getActivity(), R.string.key_sort_userapp);
		// The choice is saved before re-sorting, so the same order is used after the next load.
		sorterPref.setValue(sorter);
		applySorter();
	}

	protected void onSortByNameAz() {
		setSorter(0);
	}

	protected void onSortBySize09() {
		setSorter(2);
	}

	protected void onSortByStateP() {
		setSorter(4);
	}

	protected void onSortByNameZa() {
		setSorter(1);
	}

	protected void onSortBySize90() {
		setSorter(3);
	}

	protected void onSortByStateM() {
		setSorter(5);
	}

	@Override
	protected void onSortByInstallM() {
		setSorter(7);
	}

	@Override
	protected void onSortByInstallP() {
		setSorter(6);
	}

	@Override
	public void onAppLoadError(String msg) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// An invalid position means there is no real row to open.
		if (position == AdapterView.INVALID_POSITION)
			return;
		// Saved before the detail screen opens so onAppDetailResult can find the row.
		mCurCheckPosition = position;
		showDetails(mAdapter.getItem(position));

	}

	protected void showDetails(App app) {
		Intent intent = new Intent(getActivity(), AppDetail.class);
		intent.putExtra(AppDetail.EXTRA_PKG, app.getPackage());
		startActivityForResult(intent, ACTIVITY_APP_DETAIL);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.app_delete:
			App app = (App) view.getTag();
			if (app != null) {
				try {
					// The app is remembered before the uninstaller starts. A failure to start it
					// shows a toast instead of crashing.
					mCurCheckItem = app;
					Uri packageURI = Uri.parse("package:"
							+ app.getPackage());
					Intent uninstallIntent = new Intent(
							Intent.ACTION_DELETE, packageURI);
					startActivityForResult(uninstallIntent,
							ACTIVITY_UNINSTALL);
				} catch (Throwable e) {
					Toast.makeText(getActivity(), R.string.uninstall_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			// Sent on every delete click, even when the tag is null or the uninstaller failed to
			// start.
			Analytics.sendMainAction(getActivity(), "Uninstall", "");
			break;
		}
	}

	@Override
	public void onAppChanged(App app) {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAppAdded(App app) {
		// System apps are skipped. New user apps go to the top of the list whatever the current
		// sort order.
		if (mAdapter != null && !app.isSystemApp()) {
			mAdapter.insert(app, 0);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			// Drops the app's row on any reported removal, without checking whether its package is
			// installed.
			mAdapter.remove(app);
			mAdapter.notifyDataSetChanged();
		}
	}
}
