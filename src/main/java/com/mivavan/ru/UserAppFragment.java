/*
 * Lists the user-installed apps with a header showing their count and storage use, and lets the
 * user check rows for a batch uninstall or tap a row to act on one app. AppMan supplies the app
 * list and reports load, add, change and remove events through listener callbacks, which refresh
 * the adapter and header. The checked count and byte total live in fragment fields, changed by the
 * adapter's checkbox clicks and rebuilt on view creation and after the uninstall dialog, and they
 * drive the uninstall button. What a tap does depends on root access and on whether the app is a
 * device administrator.
 */
package com.mivavan.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.ru.ui.AppInstallComparator90;
import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.BaseFragment;
import com.belrolia.ru.ui.CONST;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;
import org.dalritro.rootapps.utils.Util;

public class UserAppFragment extends BaseFragment implements AppMan.OnAppLoaderListener, AdapterView.OnItemClickListener
		, CONST, View.OnClickListener, AdapterView.OnItemLongClickListener {
	private AppListAdapter mAdapter;
	private AppMan mAm;
	/**
	 * Byte total of the checked apps, kept in step with mSelectedCount; both feed
	 * updateUninstallButton.
	 */
	public long mSelectedSize;

	private ListView mListView;

	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;

	private Button mbuttonUninstall;

	private final static int ACTIVITY_APP_DETAIL = 1000;
	private final static int ACTIVITY_UNINSTALL = 1001;
	protected static final int REQUEST_CODE_ENABLE_ADMIN = 10;
	protected static final int REQUEST_CODE_NONE = 0;
	protected static final int REQUEST_CODE_UNINSTALL = 11;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;
	/**
	 * Adapter index of the last tapped row, which is the list position minus one for the header;
	 * it is read again after the user returns from another screen.
	 */
	private int mCurCheckPosition;
	private App mCurCheckItem;
	private int mSelectedCount = 0;
	/**
	 * Set before leaving for the device-admin screen; onResume acts on it and then resets it to
	 * REQUEST_CODE_NONE, so each return is handled once.
	 */
	private int mRequestCode = REQUEST_CODE_NONE;
	
	public static UserAppFragment newInstance() {
		return new UserAppFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userapp, null);

		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) view.findViewById(R.id.empty_progress);

		// The listener added here is removed in onDestroyView, so AppMan callbacks that touch the
		// views arrive only while the view exists.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);

		mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
				mAm.getUserApp());
		// The header goes in before setAdapter, because older ListView releases reject
		// addHeaderView once an adapter is set.
		addHeaderView();
		mListView.setAdapter(mAdapter);

		mbuttonUninstall = (Button) view.findViewById(R.id.action_uninstall);
		mbuttonUninstall.setOnClickListener(this);
		// The checked flags live on the App objects, so the totals are rebuilt from them; two
		// checked apps of 10 MB and 5 MB give a count of 2 and 15 MB.
		calculateSelectedCount();
		return view;
	}

	private void calculateSelectedCount() {
		ArrayList<App> apps = mAm.getUserApp();
		mSelectedCount = 0;
		mSelectedSize = 0;
		// Counting runs under the list's monitor, so code that synchronizes on the same list
		// cannot change it mid-count.
		synchronized (apps) {
			for (App app : apps) {
				if (app.isChecked()) {
					mSelectedCount++;
					mSelectedSize += app.getSizeBytes();
				}
			}
		}
		updateUninstallButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void addHeaderView() {
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_user_app, null);
		mHeaderAppCountView = (TextView) headerView
				.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) headerView
				.findViewById(R.id.text2);
		mListView.addHeaderView(headerView);
		notifyHeaderDataChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAm.removeAppLoadListener(this);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is the header, so position 1 maps to adapter index 0; a tap on the header
		// gives -1, which equals INVALID_POSITION and is ignored.
		int checkedIndex=position-1;
		if (checkedIndex!=ListView.INVALID_POSITION) {
			mCurCheckPosition = checkedIndex;
			App item = mAdapter.getItem(checkedIndex);
			showDetails(item);
		}
		return true;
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
		default:
			break;
		}
	}

	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App app=mCurCheckItem;
			// If the package is gone after the system uninstall screen, the app is marked deleted
			// instead of frozen and dropped from the list; any failure is only logged.
			if (!Util.hasPackage(getActivity(), app.getPackage())) {
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			onAppOperationFinished();
		}
	}

	private void onAppOperationFinished() {
		int count = mAdapter.getCount();
		// Bounds check, because the adapter may have shrunk while the other screen was open.
		if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
			App item = mAdapter.getItem(mCurCheckPosition);
			maybeRemoveApp(item);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void maybeRemoveApp(App app) {
		// Only apps whose package is no longer installed are removed, so a cancelled operation
		// leaves the row in place.
		if (Util.hasPackage(getActivity(), app.getPackage())==false) {
			removeApp(app);
		}
	}

	public void removeApp(App app) {
		if (app != null) {
			if (mAdapter != null) {
				mAdapter.remove(app);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filtering waits until AppMan reports STATUS_APP_DONE, so a query typed during loading is
		// not applied.
		if (mAdapter != null && mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null constraint brings back the unfiltered list.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	public void onAppLoaded() {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	private Comparator<App> getSorter() {
		// A stored value of 0 sorts by name, 1 by size and 3 by install order; 2 or any other
		// value falls back to name order.
		int sorter = Config.get(getActivity()).getSortUserApp();
		Comparator<App> comparator;
		switch (sorter) {
		case 0:
			comparator = new AppNameComparatorAZ();
			break;
		case 1:
			comparator = new AppSizeComparator90();
			break;
		case 3:
			comparator = new AppInstallComparator90();
			break;
		default:
			comparator = new AppNameComparatorAZ();
			break;
		}
		return comparator;
	}
	@Override
	protected void setSorter(int sorter) {
		Config.get(getActivity()).setSortUserApp(sorter);
		applySorter();
	}

	@Override
	public void onAppLoadError(String msg) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int checkedIndex=position-1;
		if (checkedIndex!=ListView.INVALID_POSITION) {
			mCurCheckPosition = checkedIndex;
			App item = mAdapter.getItem(checkedIndex);
			// With root the detail screen is opened. Without root, a device-admin app must first
			// lose that status, so the admin screen is shown and onResume checks again on return.
			if (RootTools.isAccessGiven()) {
				showDetails(item);
			} else {
				if (PackageUtil.isDeviceAdminEnabled(getActivity(),
						item.getPackage())) {
					PackageUtil.showDeviceAdmin(getActivity(), item);
					mRequestCode = REQUEST_CODE_ENABLE_ADMIN;
				} else {
					item.showUninstall(getActivity());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the admin screen: if the app is still an administrator a toast explains that
		// it cannot be uninstalled, otherwise the system uninstall starts.
		if (mRequestCode == REQUEST_CODE_ENABLE_ADMIN) {
			if (mCurCheckPosition >= 0 && mCurCheckPosition < mAdapter.getCount()) {
				App app = mAdapter.getItem(mCurCheckPosition);
				boolean deviceAdminEnabled = PackageUtil.isDeviceAdminEnabled(getActivity(), app.getPackage());
				if (deviceAdminEnabled) {
					String msg = getString(
							R.string.cannot_uninstall_device_administrator_app,
							app.getName());
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
							.show();
				} else {
					app.showUninstall(getActivity());
				}
			}
		} else if (mRequestCode == REQUEST_CODE_UNINSTALL) {
			try {
				onAppOperationFinished();
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
		mRequestCode = REQUEST_CODE_NONE;
	}
	
	protected void showDetails(App app) {
		Intent intent = new Intent(getActivity(), AppDetail.class);
		intent.putExtra("extra_pkg", app.getPackage());
		startActivityForResult(intent, ACTIVITY_APP_DETAIL);
	}

	public void updateUninstallButton() {
		mbuttonUninstall.setVisibility((mSelectedCount == 0) ? View.GONE
				: View.VISIBLE);
		// The button text is the uninstall label followed by the formatted byte total in
		// parentheses.
		String text = getString(R.string.uninstall) +" (" + Formatter.formatFileSize(getActivity(), mSelectedSize)+")";
		mbuttonUninstall.setText(text);
	}

	@Override
	public void onAppChanged(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) {
			// System apps are skipped so this list keeps only user apps.
			if (!app.isSystemApp()) {
				mAdapter.add(app);
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			}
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

	private void notifyHeaderDataChanged() {
		// The count comes from AppMan's full list, so an active search filter does not change it.
		mHeaderAppCountView.setText(getString(R.string.apps_, mAm.getUserApp()
				.size()));
		String useStr = Formatter.formatFileSize(getActivity(),
				mAm.getUserAppStorageSize());
		
        StatFs statFs =  new StatFs(Environment.getDataDirectory()
                .getAbsolutePath());
        
        long total;
        // The sizes are multiplied as long: for example, 4096-byte blocks times 1,000,000 blocks
        // is 4,096,000,000, which is beyond int range. Older releases use the int getters, and the
        // product is still long because blockSize is declared long.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            long blockSize = statFs.getBlockSizeLong();
            total = blockSize * statFs.getBlockCountLong();
        } else {
            long blockSize = statFs.getBlockSize();
            total = blockSize * statFs.getBlockCount();
        }
        String totalStr = Formatter.formatFileSize(getActivity(),
        		total);

		mHeaderAppStorageView.setText(getString(R.string.storage_use_total,
				useStr, totalStr));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.action_uninstall) {
			// The checked apps are gathered from AppMan's full list, so checked apps hidden by the
			// search filter are included.
			final ArrayList<App> apps = mAm.getUserApp();
			final ArrayList<App> selectedApps = new ArrayList<App>();
			for (App data : apps) {
				if (data.isChecked()) {
					selectedApps.add(data);
				}
			}
			UninstallDialogFragment.show(getFragmentManager(), selectedApps,
					new UninstallDialogFragment.Callback() {

						@Override
						public void onDone() {
							onDoneUninstall(selectedApps);
						}
					});

		}
	}

	/**
	 * After the dialog, apps that are no longer installed leave both the list and the adapter,
	 * while those still installed stay checked and are counted again. For example, if 3 were
	 * selected and 1 uninstalled, the count becomes 2.
	 */
	protected void onDoneUninstall(ArrayList<App> selectedApps) {
		if (selectedApps != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			ArrayList<App> apps = AppMan.get(getActivity()).getUserApp();
			for (App app : selectedApps) {
				boolean hasPackage = Util.hasPackage(getActivity(),
						app.getPackage());
				if (!hasPackage) {
					apps.remove(app);
					onAppRemoved(app);
				} else {
					mSelectedCount++;
					mSelectedSize += app.getSizeBytes();
				}
			}
			updateUninstallButton();
		}
	}

	private void uninstallApp(App data) {
		// Requests the system uninstall screen for this package; its result comes back under
		// ACTIVITY_UNINSTALL to onUninstallResult.
		Uri packageURI = Uri.parse("package:" + data.getPackage());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivityForResult(uninstallIntent, ACTIVITY_UNINSTALL);
	}
	
	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp;
	}

	/**
	 * An inner class, so its checkbox handler can update the fragment's selection fields and
	 * button.
	 */
	class AppListAdapter extends ArrayAdapter<App> implements
			View.OnClickListener {
		/**
		 * Background color for rows of frozen apps; other rows are reset to transparent because
		 * rows are recycled.
		 */
		private int mBgColorFrozen;

		class ItemItemHolder {
			public TextView mName;
			public TextView mSize;
			public TextView mFlags;
			public ImageView mIcon;
			public CheckBox mCheck;
			public View mSelectView;


		}

		private Context mContext;

		protected LayoutInflater mInflater;

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorFrozen = context.getResources().getColor(
					R.color.bg_app_frozen);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ItemItemHolder holder;
			// A new row is inflated only when there is none to recycle; its child views are kept
			// in a holder stored as the row's tag.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_user_app, null);

				holder = new ItemItemHolder();
				holder.mIcon = (ImageView) v
						.findViewById(R.id.app_icon);
				holder.mName = (TextView) v
						.findViewById(R.id.app_name);
				holder.mFlags = (TextView) v
						.findViewById(R.id.app_flags);
				holder.mSize = (TextView) v
						.findViewById(R.id.app_size);
				holder.mCheck = (CheckBox) v.findViewById(R.id.check);
				// The program's rows, which share the layout, hide it.
				holder.mCheck.setVisibility(View.VISIBLE);
				holder.mSelectView = v.findViewById(R.id.select_view);
				v.setTag(holder);
			} else {
				holder = (ItemItemHolder) v.getTag();
			}
			App data = getItem(position);
			holder.mSize.setText(data.getSize(mContext));
			if (data.isFrozen()) {
				v.setBackgroundColor(mBgColorFrozen);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			// The checked state, click listener and tag are set on every bind, because a recycled
			// checkbox still carries the previous app's tag.
			holder.mCheck.setChecked(data.isChecked());
			holder.mCheck.setOnClickListener(this);
			holder.mCheck.setTag(data);
			holder.mName.setText(data.getName());
			
			// An icon is shown from the cached drawable, then the bitmap, then the default image;
			// an app not yet loaded gets the default image while IconLoaderTask fetches its icon.
			if (data.isIconLoaded) {
				if (data.cachedIcon != null) {
					holder.mIcon.setImageDrawable(data.cachedIcon);
				} else {
					Bitmap icon = data.getIcon();
					if (icon == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else {
						holder.mIcon.setImageBitmap(icon);
					}
				}
			} else {
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, data, holder.mIcon).executeParalel();
			}
			
			holder.mFlags.setText(getFlagsText(data));
			return v;
		}
		
		private CharSequence getFlagsText(App app) {
			StringBuffer buff = new StringBuffer();
			// The first flag is written without a separator, so an app on external storage that is
			// also frozen shows "sdcard|frozen".
			boolean first=true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
					&& (app.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				buff.append(first?"":"|").append("sdcard");
				first=false;
			}
			if (app.isBackup()) {
				buff.append(first?"":"|").append("backup");
				first=false;
			}
			if (app.isFrozen()) {
				buff.append(first?"":"|").append("frozen");
				first=false;
			}
			if (app.isDelete()) {
				buff.append(first?"":"|").append("deleted");
			}
			return buff.toString();
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Clicking toggles the app's checked flag and adds or subtracts its size, so
			// unchecking a 5 MB app lowers the total by 5 MB and the count by one.
			if (id == R.id.select_view || id == R.id.check) {
				App data = (App) v.getTag();
				data.setChecked(!data.isChecked());
				if (data.isChecked()) {
					mSelectedCount++;
					mSelectedSize += data.getSizeBytes();
				} else {
					mSelectedCount--;
					mSelectedSize -= data.getSizeBytes();
				}
				// The row is redrawn and the button updated, so it hides once the count reaches
				// zero.
				notifyDataSetChanged();
				updateUninstallButton();
			}
		}
	}
}
