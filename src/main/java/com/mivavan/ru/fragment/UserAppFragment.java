package com.mivavan.ru.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.iv;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.ru.App;
import com.mivavan.ru.App$AppInstallComparator90;
import com.mivavan.ru.App$AppNameComparatorAZ;
import com.mivavan.ru.App$AppSizeComparator90;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.AppMan;
import com.mivavan.ru.AppMan$OnAppLoaderListener;
import com.mivavan.ru.Config;
import com.mivavan.ru.Logging;
import com.mivavan.ru.PackageUtil;
import com.mivavan.ru.view.ListViewRu;
import com.belrolia.pro.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.dalritro.ad.AdUtil;

/**
 * Lists the user apps under a header row that shows the app count and storage use, and lets
 * several apps be checked for one batch uninstall. The fragment listens to AppMan only while its
 * view exists.
 */
public class UserAppFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AppMan$OnAppLoaderListener {
	
	private ListViewRu mListView;

	private UserAppFragment$AppListAdapter mAdapter;

	private TextView mEmptyTextView;

	private ProgressBar mEmptyProgressView;

	private int mCurCheckPosition;

	int mSelectedCount = 0;
	public long mSelectedSize;
	private Button mbuttonUninstall;
	private App mCurCheckItem;
	String totalStr;
	AppMan mAm;

	UninstallDialogFragment dialogFragment;

	public static UserAppFragment newInstance() {
		UserAppFragment as = new UserAppFragment();
		return as;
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
		// This listener is removed in onDestroyView. Keep the two calls paired so AppMan never
		// calls back into views that are gone.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);

		// The adapter is built over AppMan's user-app list, and the header row reads its app count
		// from that same list.
		mAdapter = new UserAppFragment$AppListAdapter(this, getActivity().getApplicationContext(),
				mAm.getUserApp());

		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long total;
		// API 19 added the long-returning StatFs getters. Older levels only have the int ones.
		if (Build.VERSION.SDK_INT >= 19) {
			long blockSizeLong = stat.getBlockSizeLong();
			long blockCountLong = stat.getBlockCountLong();
			total = blockCountLong * blockSizeLong;
		} else {
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			total = blockSize * blockCount;
		}

		// Total data-partition size, formatted once per view creation. The header shows this
		// string beside the user-app storage use.
		totalStr = Formatter.formatFileSize(getActivity(), total);

		// The header is row 0 of the adapter, not a ListView header view, so refreshing the
		// adapter is all it needs.
		addHeaderView(view);

		mListView.setAdapter(mAdapter);
		mbuttonUninstall = (Button) view.findViewById(R.id.action_uninstall);
		mbuttonUninstall.setOnClickListener(this);
		// Adds the number of apps already checked in AppMan's list to mSelectedCount.
		calculateSelectedCount();
		return view;
	}

	private void addHeaderView(View view) {
		notifyHeaderDataChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Check flags live on the shared App objects, so they are cleared here to keep the next
		// view from starting with a stale selection.
		selectNone();
		mAm.removeAppLoadListener(this);
	}

	private void notifyHeaderDataChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView parent, View convertView, int position,
			long id) {
		// position 0 is the header row
		position = position - 1;

		// After the shift, -1 means the header row was tapped.
		if (position != -1) {
			mCurCheckPosition = position;
			App item = (App) mAdapter.getItem(position);
			if (item != null) {
				if (iv.c()) {
					showDetails(item);
				} else if (PackageUtil.isDeviceAdminEnabled(getActivity(),
						item.getPackage())) {
					PackageUtil.showDeviceAdmin(getActivity(), item);
					// onResume reads this code when the user comes back from the device-admin
					// screen. A still-active admin gets a toast, otherwise the uninstall starts.
					mRequestCode = REQUEST_CANNOT_UNINSTALL;
				} else {
					item.showUninstall(getActivity());
				}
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
			// A long click always opens details, whatever iv.c() returns, and returning true
			// consumes the event.
			showDetails(item);
		}
		return true;
	}

	protected void showDetails(App item) {
		if (item != null) {
			Intent intent = new Intent(getActivity(), AppDetail.class);
			intent.putExtra("extra_pkg", item.getPackage());
			startActivityForResult(intent, REQUEST_DETAILS);
		}
	}

	/**
	 * REQUEST_DETAILS and REQUEST_UNINSTALL are startActivityForResult codes. The other two are
	 * only ever stored in mRequestCode for onResume.
	 */
	private final int REQUEST_DETAILS = 1000;
	private final int REQUEST_UNINSTALL = 1001;
	private final int REQUEST_CANNOT_UNINSTALL = 10;
	private final int REQUEST_DETAIL_UNINSTALL = 11;

	private int mRequestCode = 0;

	@Override
	public void onResume() {
		super.onResume();
		// Each pending code is acted on once, because it is reset to 0 at the end of this method.
		if (mRequestCode == REQUEST_CANNOT_UNINSTALL) {
			if (mCurCheckPosition >= 0 && mCurCheckPosition < mAdapter.getCount()) {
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
			// Failures here are printed and swallowed so that resuming still completes.
			try {
				onAppOperationFinished();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		mRequestCode = 0;
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		// Only RESULT_OK from the detail screen counts as a finished operation, and only then is
		// the interstitial shown.
		if (resultCode == Activity.RESULT_OK) {
			onAppOperationFinished();
			getAppManager().displayInterstitial();
		}
	}

	private void onAppOperationFinished() {
		int count = mAdapter.getCount();
		// The bounds check guards against the list shrinking between the tap and the return.
		if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
			App app = (App) mAdapter.getItem(mCurCheckPosition);
			maybeRemoveApp(app);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void onUninstallResult(int resultCode, Intent data) {
		// If the package is gone, the stored item moves from frozen to deleted state. Any
		// exception is printed and swallowed.
		try {
			App app = mCurCheckItem;
			if (!PackageUtil.hasPackage(getActivity(), app.getPackage())) {
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removal depends on whether the package is still installed, not on any result code. An app
	 * that is still installed stays listed.
	 */
	public void maybeRemoveApp(App app) {
		if (app != null
				&& !PackageUtil.hasPackage(getActivity(), app.getPackage())) {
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

	private void calculateSelectedCount() {
		ArrayList<App> list = mAm.getUserApp();
		if (list != null) {
			// Iterates while holding the list's monitor, so it excludes other code that locks the
			// same list.
			synchronized (list) {
				Iterator<App> it = list.iterator();
				while (it.hasNext()) {
					App ri = it.next();
					if (ri.mChecked) {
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
			final ArrayList<App> list = mAm.getUserApp();
			// This is a snapshot of the apps checked at click time. The done callback works on
			// this copy, not on later check changes.
			final ArrayList<App> checked = new ArrayList<App>();
			Iterator<App> it = list.iterator();
			while (it.hasNext()) {
				App ri = it.next();
				if (ri.mChecked) {
					checked.add(ri);
				}
			}
			try {
				dialogFragment = UninstallDialogFragment.create(checked,
						new DoneUninstallListener() {

							@Override
							public void onDoneUninstall() {
								UserAppFragment.this.onDoneUninstall(checked);
							}
						});
				dialogFragment.show(getFragmentManager(), UninstallDialogFragment.class.getSimpleName());
			} catch (Throwable e) {
				// If creating or showing the dialog fails, the error is logged and the click has
				// no effect.
				Logging.e(e);
			}

			break;
		}

	}
	

	/**
	 * Rebuilds the selection from the batch. Apps whose package is gone leave both AppMan's list
	 * and the adapter. Apps still installed stay counted: with 3 checked, 2 removed and one 12 MB
	 * app left, the result is count 1 and size 12 MB.
	 */
	protected void onDoneUninstall(final ArrayList<App> checked) {
		if (checked != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			ArrayList<App> list = AppMan.get(getActivity()).getUserApp();
			for (App app : checked) {
				if (!PackageUtil.hasPackage(getActivity(), app.getPackage())) {
					list.remove(app);
					onAppRemoved(app);
					AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
				} else {
					mSelectedCount++;
					mSelectedSize += app.getSize();
				}
			}
			updateUninstallButton();
		}
	}

	public void updateUninstallButton() {
		// The button is hidden when nothing is selected. Its label is the uninstall text followed
		// by the formatted selected size in parentheses.
		mbuttonUninstall.setVisibility(mSelectedCount == 0 ? View.GONE
				: View.VISIBLE);
		String content = getString(R.string.uninstall) + " ("
				+ Formatter.formatFileSize(getActivity(), mSelectedSize) + ")";
		mbuttonUninstall.setText(content);
	}

	private void selectNone() {
		ArrayList<App> apps = mAm.getUserApp();
		for (App app : apps) {
			if (app != null) {
				app.mChecked = false;
			}
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp;
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null filter clears the search and brings back the full list.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Search is ignored until AppMan reports that loading is done.
		if (mAdapter != null && mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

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

	private Comparator getSorter() {
		Comparator comparator = null;
		// Type 1 sorts by size and 3 by install time. Type 0 and any unknown value sort by name.
		switch (Config.get(getActivity()).getSortUserApp()) {
		case 0: // name
			comparator = new App$AppNameComparatorAZ();
			break;
		case 3: // latest install
			comparator = new App$AppInstallComparator90();
			break;
		case 1: // largest size
			comparator = new App$AppSizeComparator90();
			break;
		default:
			comparator = new App$AppNameComparatorAZ();
		}
		return comparator;
	}

	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) {
			// Only non-system apps are added to this list.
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

	public void removeApp(App app) {
		// This only changes the adapter, not AppMan's list.
		if (app != null && mAdapter != null) {
			mAdapter.remove(app);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppLoaded() {
		// Once loading finishes, the empty view swaps its spinner for the no-application text and
		// the list is sorted by the saved preference.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	@Override
	public void onAppLoadError(String error) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(error);
	}
}
