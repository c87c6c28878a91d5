/*
 * Shows the apps in the shared app manager's user-app list in a list whose first row is a header
 * with the app count and storage use. Users can check rows and remove them in one batch through an
 * uninstall dialog. A tap opens the details screen or starts an uninstall, and a pending-action
 * code carries the follow-up into the next onResume. The fragment registers as the manager's load
 * listener while its view exists, so load, add, change and remove events keep the adapter and
 * header current. Check flags live on the shared App objects, and the fragment keeps a running
 * count and byte total of the checked apps for the uninstall button.
 */
package com.mivavan.ru.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.ru.ui.AppInstallComparator90;
import com.belrolia.ru.ui.AppMan;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.Config;
import com.mivavan.ru.PackageUtil;
import com.mivavan.ru.UninstallDialogFragment;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.view.ListViewRu;
import com.stericson.RootTools.RootTools;
import com.belrolia.pro.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;
import org.dalritro.rootapps.utils.Util;

public class UserAppFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AppMan.OnAppLoaderListener {
	
	private ListViewRu mListView;

	private AppListAdapter mAdapter;

	private TextView mEmptyTextView;

	private ProgressBar mEmptyProgressView;

	/**
	 * Data index of the last tapped row, with the header already subtracted; onResume and
	 * onAppOperationFinished read it back after another screen returns.
	 */
	private int mCurCheckPosition;

	/**
	 * Number of checked apps; it drives the uninstall button's visibility and is changed by the
	 * adapter's check handler, calculateSelectedCount, onDoneUninstall and selectNone.
	 */
	int mSelectedCount = 0;
	/**
	 * Sum of getSizeBytes over the checked apps, shown in the uninstall button's label.
	 */
	public long mSelectedSize;
	private Button mbuttonUninstall;
	private App mCurCheckItem;
	/**
	 * Formatted total size of the data partition, shown in the header next to the user apps'
	 * storage use.
	 */
	String totalStr;
	AppMan mAm;

	UninstallDialogFragment dialogFragment;

	public static UserAppFragment newInstance() {
		return new UserAppFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userapp, null);

		mListView = (ListViewRu) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);
		// The listener is added here and removed in onDestroyView, so events only reach the
		// fragment while its views exist.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);

		mAdapter = new AppListAdapter(this, getActivity().getApplicationContext(),
				mAm.getUserApp());

		// Total capacity is the block count times the block size; for example, 1,000,000 blocks of
		// 4096 bytes give 4,096,000,000 bytes. KitKat and later use the long-returning getters.
		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long total;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			long blockSizeLong = stat.getBlockSizeLong();
			long blockCountLong = stat.getBlockCountLong();
			total = blockCountLong * blockSizeLong;
		} else {
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			total = blockSize * blockCount;
		}

		totalStr = Formatter.formatFileSize(getActivity(), total);

		// The header is row 0 of the adapter, not a ListView header view, so showing it only needs
		// the adapter refreshed.
		addHeaderView(view);

		mListView.setAdapter(mAdapter);
		mbuttonUninstall = (Button) view.findViewById(R.id.action_uninstall);
		mbuttonUninstall.setOnClickListener(this);
		// Counts apps that are still checked in the shared list, adding to the current
		// mSelectedCount rather than resetting it.
		calculateSelectedCount();
		return view;
	}

	private void addHeaderView(View view) {
		notifyHeaderDataChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Check flags live on the shared App objects, so they and the selected count and size are
		// cleared here to keep the next view from starting with a stale selection.
		selectNone();
		mAm.removeAppLoadListener(this);
	}

	private void notifyHeaderDataChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// position 0 is the header row
		position = position - 1;

		// After the shift, -1 means the header was tapped and nothing happens.
		if (position != -1) {
			mCurCheckPosition = position;
			App item = (App) mAdapter.getItem(position);
			if (item != null) {
				// With root access the details screen opens. Without it, a device-admin app first
				// goes to the device-admin screen, and any other app goes straight to the
				// uninstall flow.
				if (RootTools.isAccessGiven()) {
					showDetails(item);
				} else if (PackageUtil.isDeviceAdminEnabled(getActivity(),
						item.getPackage())) {
					PackageUtil.showDeviceAdmin(getActivity(), item);
					// Marks the tap so that onResume, on returning from the device-admin screen,
					// checks again and either warns or starts the uninstall.
					mRequestCode = REQUEST_CANNOT_UNINSTALL;
				} else {
					item.showUninstall(getActivity());
				}
				// Each tap on an app row counts toward the interstitial ad.
				AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		position = position - 1;

		if (position != -1) {
			mCurCheckPosition = position;
			App item = (App) mAdapter.getItem(position);
			// A long click always opens details, whatever RootTools.isAccessGiven() returns, and returning true
			// consumes the event.
			showDetails(item);
		}
		return true;
	}

	/**
	 * The package name goes to AppDetail as "extra_pkg", and the result comes back through
	 * onActivityResult under REQUEST_DETAILS.
	 */
	protected void showDetails(App item) {
		if (item != null) {
			Intent intent = new Intent(getActivity(), AppDetail.class);
			intent.putExtra("extra_pkg", item.getPackage());
			startActivityForResult(intent, REQUEST_DETAILS);
		}
	}

	private final int REQUEST_DETAILS = 1000;
	private final int REQUEST_UNINSTALL = 1001;
	/**
	 * This value and REQUEST_DETAIL_UNINSTALL are only compared with mRequestCode in onResume and
	 * are never passed to startActivityForResult in this class.
	 */
	private final int REQUEST_CANNOT_UNINSTALL = 10;
	private final int REQUEST_DETAIL_UNINSTALL = 11;

	/**
	 * Pending follow-up for the next onResume; it is reset to 0 there so each action runs at most
	 * once.
	 */
	private int mRequestCode = 0;

	@Override
	public void onResume() {
		super.onResume();
		if (mRequestCode == REQUEST_CANNOT_UNINSTALL) {
			// The adapter count includes the header row, so valid data indexes stop at count minus
			// 2.
			if (mCurCheckPosition >= 0 && mCurCheckPosition < mAdapter.getCount() - 1) {
				App item = (App) mAdapter.getItem(mCurCheckPosition);
				if (item != null) {
					if (PackageUtil.isDeviceAdminEnabled(getActivity(),
							item.getPackage())) {
						Toast.makeText(
								getActivity(),
								getString(R.string.cannot_uninstall_device_administrator_app,
										item.getName()), Toast.LENGTH_LONG)
								.show();
					} else {
						item.showUninstall(getActivity());
					}
				}
			}
		} else if (mRequestCode == REQUEST_DETAIL_UNINSTALL) {
			// Any throwable from the refresh is printed and swallowed, so a failure cannot break
			// onResume.
			try {
				onAppOperationFinished();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		mRequestCode = 0;
	}

	/**
	 * Only RESULT_OK from the details screen triggers the check for a removed package and the
	 * interstitial.
	 */
	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			onAppOperationFinished();
			AdUtil.displayInterstitial();
		}
	}

	/**
	 * Drops the last tapped app if its package is gone, then refreshes every row, including the
	 * header.
	 */
	private void onAppOperationFinished() {
		int count = mAdapter.getCount();
		// The bounds check guards against the list shrinking between the tap and the return; the
		// count includes the header row.
		if (mCurCheckPosition >= 0 && mCurCheckPosition < count - 1) {
			App app = (App) mAdapter.getItem(mCurCheckPosition);
			maybeRemoveApp(app);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Relies on mCurCheckItem being set before the result arrives. If the package is gone, the app
	 * is marked deleted rather than frozen and then removed from the list; any throwable is
	 * printed and ignored.
	 */
	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App app = mCurCheckItem;
			if (!Util.hasPackage(getActivity(), app.getPackage())) {
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null or still-installed apps are left in place; only apps whose package is no longer present
	 * are removed from the adapter.
	 */
	public void maybeRemoveApp(App app) {
		if (app != null
				&& !Util.hasPackage(getActivity(), app.getPackage())) {
			removeApp(app);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_DETAILS:
			onAppDetailResult(resultCode, data);
			break;
		case REQUEST_UNINSTALL:
			onUninstallResult(resultCode, data);
			break;
		}
	}

	/**
	 * Iterates while holding the shared list's lock, so it cannot interleave with other code that
	 * synchronizes on the same list.
	 */
	private void calculateSelectedCount() {
		ArrayList<App> list = mAm.getUserApp();
		if (list != null) {
			synchronized (list) {
				Iterator<App> it = list.iterator();
				while (it.hasNext()) {
					App app = it.next();
					if (app.isChecked()) {
						mSelectedCount++;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_uninstall:
			// The checked apps are copied into a new list, and the dialog callback receives that
			// same snapshot, so later check changes do not alter the batch.
			final ArrayList<App> list = mAm.getUserApp();
			final ArrayList<App> checked = new ArrayList<App>();
			Iterator<App> it = list.iterator();
			while (it.hasNext()) {
				App app = it.next();
				if (app.isChecked()) {
					checked.add(app);
				}
			}
			try {
				dialogFragment = UninstallDialogFragment.create(checked,
						new UninstallDialogFragment.Callback() {

							@Override
							public void onDone() {
								UserAppFragment.this.onDoneUninstall(checked);
							}
						});
				dialogFragment.show(getFragmentManager(), UninstallDialogFragment.class.getSimpleName());
			} catch (Throwable e) {
				// Any throwable from creating or showing the dialog is logged, and the click has
				// no further effect.
				Logging.e(e);
			}

			break;
		}

	}
	

	/**
	 * Recounts the selection from scratch: uninstalled apps leave the manager's list and the
	 * adapter, while apps still installed stay checked and counted. For example, if three apps are
	 * checked, two are removed and the third is 5 MB, the result is a count of 1, a size of 5 MB
	 * and a visible button.
	 */
	protected void onDoneUninstall(final ArrayList<App> checked) {
		if (checked != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			ArrayList<App> list = AppMan.get(getActivity()).getUserApp();
			for (App app : checked) {
				if (!Util.hasPackage(getActivity(), app.getPackage())) {
					list.remove(app);
					onAppRemoved(app);
					AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
				} else {
					mSelectedCount++;
					mSelectedSize += app.getSizeBytes();
				}
			}
			updateUninstallButton();
		}
	}

	/**
	 * Visibility follows the count, not the size, and the label is the uninstall string with the
	 * formatted byte total in parentheses.
	 */
	public void updateUninstallButton() {
		mbuttonUninstall.setVisibility(mSelectedCount == 0 ? View.GONE
				: View.VISIBLE);
		String content = getString(R.string.uninstall) + " ("
				+ Formatter.formatFileSize(getActivity(), mSelectedSize) + ")";
		mbuttonUninstall.setText(content);
	}

	/**
	 * Null entries in the list are skipped; the count and size are zeroed to match the cleared
	 * flags.
	 */
	private void selectNone() {
		ArrayList<App> apps = mAm.getUserApp();
		for (App app : apps) {
			if (app != null) {
				app.setChecked(false);
			}
		}
		mSelectedCount = 0;
		mSelectedSize = 0;
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp;
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null query is passed to the adapter's filter when the search closes.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Text changes are ignored until the manager reports STATUS_APP_DONE, so a list still
		// loading is never filtered.
		if (mAdapter != null && mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	/**
	 * The choice is saved in Config first, because applySorter reads the sort type back from
	 * there.
	 */
	@Override
	protected void setSorter(int type) {
		Config.get(getActivity()).setSortUserApp(type);
		applySorter();
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	/**
	 * Stored type 0 sorts by name, 1 by size and 3 by install time; any other value, such as 2,
	 * falls back to name.
	 */
	private Comparator getSorter() {
		Comparator comparator = null;
		switch (Config.get(getActivity()).getSortUserApp()) {
		case 0: // name
			comparator = new AppNameComparatorAZ();
			break;
		case 3: // latest install
			comparator = new AppInstallComparator90();
			break;
		case 1: // largest size
			comparator = new AppSizeComparator90();
			break;
		default:
			comparator = new AppNameComparatorAZ();
		}
		return comparator;
	}

	/**
	 * System apps reported by the manager are skipped, so only user apps join this list.
	 */
	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) {
			if (!app.isSystemApp()) {
				mAdapter.add(app);
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			}
		}
	}

	@Override
	public void onAppChanged(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			mAdapter.remove(app);
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	/**
	 * Unlike onAppRemoved, this does not call notifyHeaderDataChanged, though the adapter refresh
	 * it makes redraws the header row as well.
	 */
	public void removeApp(App app) {
		if (app != null && mAdapter != null) {
			mAdapter.remove(app);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Once loading ends, the progress spinner is replaced by the no-apps text for an empty list,
	 * and the sorter saved in Config is applied.
	 */
	@Override
	public void onAppLoaded() {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	@Override
	public void onAppLoadError(String error) {
		// The loader's error message replaces the empty-view text.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(error);
	}

	/**
	 * Row 0 is the header and row n shows data item n-1. Check boxes toggle the shared App flags
	 * and update the fragment's selection count and size directly.
	 */
	static class AppListAdapter extends ArrayAdapter implements View.OnClickListener {
		final UserAppFragment fragment;
		private final ArrayList mData;
		private int mBgColorFrozen;
		private Context mContext;
		protected LayoutInflater mInflater;

		public AppListAdapter(UserAppFragment fragment, Context context, ArrayList objects) {
			super(context, objects);
			this.fragment = fragment;
			mData = objects;
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
		}

		// one extra row for the header
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Type 0 is the header layout and type 1 the app row layout, so recycled views are never
		 * mixed between the two.
		 */
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HeaderHolder headerHolder;
			ItemItemHolder itemHolder;
			App item;
			int type = getItemViewType(position);
			if (type == 0) {
				headerHolder = new HeaderHolder(this);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.header_system_app, null);
					headerHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
					headerHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
					convertView.setTag(headerHolder);
				} else {
					headerHolder = (HeaderHolder) convertView.getTag();
				}

				// The count comes from the manager's full user-app list, not the filtered adapter,
				// so a search does not change the header.
				long userAppStorageUse = fragment.mAm.getUserAppStorageSize();
				String storage = Formatter.formatFileSize(fragment.getActivity(), userAppStorageUse);

				headerHolder.text1.setText(fragment.getString(R.string.apps_, fragment.mAm.getUserApp()
						.size()));
				headerHolder.text2.setText(fragment.getString(R.string.storage_use_total,
						storage, fragment.totalStr));
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_user_app, null);
					itemHolder = new ItemItemHolder(this);
					itemHolder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
					itemHolder.mName = (TextView) convertView.findViewById(R.id.app_name);
					itemHolder.mFlags = (TextView) convertView.findViewById(R.id.app_flags);
					itemHolder.mSize = (TextView) convertView.findViewById(R.id.app_size);
					itemHolder.mCheck = (CheckBox) convertView.findViewById(R.id.check);
					// The program's rows, which share the layout, hide it.
					itemHolder.mCheck.setVisibility(View.VISIBLE);
					itemHolder.mSelectView = convertView.findViewById(R.id.select_view);
					convertView.setTag(itemHolder);
				} else {
					itemHolder = (ItemItemHolder) convertView.getTag();
				}
				// Maps the list row to a data index. If the adapter returns null, the same index
				// is tried in the manager's list with any exception ignored, and if that also
				// fails the row is returned unbound.
				item = (App) getItem(position - 1);
				if (item == null) {
					try {
						item = fragment.mAm.getUserApp().get(position - 1);
					} catch (Throwable th) {
					}
					if (item == null) {
						return convertView;
					}
				}
				itemHolder.mSize.setText(item.getSize(mContext));
				if (item.isFrozen()) {
					convertView.setBackgroundColor(mBgColorFrozen);
				} else {
					// A transparent background clears the frozen colour from a recycled row.
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				itemHolder.mCheck.setChecked(item.isChecked());
				itemHolder.mCheck.setOnClickListener(this);
				itemHolder.mCheck.setTag(item);
				itemHolder.mName.setText(item.getName());
				// An unloaded icon shows the placeholder and starts an IconLoaderTask for this app
				// and image view. A loaded one uses the cached drawable, then the bitmap, then the
				// placeholder.
				if (item.isIconLoaded) {
					if (item.cachedIcon != null) {
						itemHolder.mIcon.setImageDrawable(item.cachedIcon);
					} else {
						Bitmap icon = item.getIcon();
						if (icon == null) {
							itemHolder.mIcon.setImageResource(R.drawable.app);
						} else {
							itemHolder.mIcon.setImageBitmap(icon);
						}
					}
				} else {
					itemHolder.mIcon.setImageResource(R.drawable.app);
					new IconLoaderTask(mContext, item, itemHolder.mIcon).execute();
				}
				itemHolder.mFlags.setText(getFlagsText(item));
			}
			return convertView;
		}

		/**
		 * Each check box is tagged with its App, so a click toggles that app and moves the running
		 * totals. For example, checking a 3 MB app when 2 apps totalling 10 MB are checked gives 3
		 * apps and 13 MB.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.check:
				case R.id.select_view:
					App tag = (App) v.getTag();
					tag.setChecked(!tag.isChecked());
					if (tag.isChecked()) {
						this.fragment.mSelectedCount++;
						this.fragment.mSelectedSize += tag.getSizeBytes();
					} else {
						this.fragment.mSelectedCount--;
						this.fragment.mSelectedSize -= tag.getSizeBytes();
					}
					notifyDataSetChanged();
					this.fragment.updateUninstallButton();
					return;
				default:
					return;
			}
		}

		/**
		 * Joins the app's flags with "|" in a fixed order; for example, an app on external storage
		 * that is also frozen gives "sdcard|frozen". FLAG_EXTERNAL_STORAGE is only checked on API
		 * levels above ECLAIR_MR1.
		 */
		private CharSequence getFlagsText(App item) {
			boolean noFlag = true;
			StringBuffer buffer = new StringBuffer();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && (item.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				noFlag = false;
				buffer.append("").append("sdcard");
			}
			if (item.isBackup()) {
				buffer.append(noFlag ? "" : "|").append("backup");
				noFlag = false;
			}
			if (item.isFrozen()) {
				buffer.append(noFlag ? "" : "|").append("frozen");
				noFlag = false;
			}
			if (item.isDelete()) {
				buffer.append(noFlag ? "" : "|").append("deleted");
			}
			return buffer.toString();
		}

		/**
		 * Caches the header's two text views; the adapter reference is stored but not read here.
		 */
		static class HeaderHolder {
			public TextView text1;
			public TextView text2;
			final AppListAdapter adapter;

			HeaderHolder(AppListAdapter adapter) {
				this.adapter = adapter;
			}
		}

		/**
		 * Holds an app row's views so a reused row skips the lookups.
		 */
		static class ItemItemHolder {
			final AppListAdapter adapter;
			ImageView mIcon;
			TextView mName;
			TextView mFlags;
			TextView mSize;
			CheckBox mCheck;
			View mSelectView;

			ItemItemHolder(AppListAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}
}
