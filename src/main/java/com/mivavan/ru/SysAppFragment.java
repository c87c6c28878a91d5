/*
 * Shows the list returned by AppMan.getSysApp under a header with the app count and the used
 * versus total size of the data partition. onCreateView registers the fragment as an AppMan load
 * listener and builds the adapter and header, and onDestroyView unregisters it. Load, add, change
 * and remove callbacks refresh the list and header, and a finished load applies the sort stored in
 * Config. A tap or long press records the row in mCurCheckPosition and opens AppDetail for a
 * result; a RESULT_OK reply uses that index to drop the app if it reports it should be removed.
 */
package com.mivavan.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.AppStateComparatorM;
import com.belrolia.ru.ui.BaseFragment;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;

public class SysAppFragment extends BaseFragment implements AppMan.OnAppLoaderListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code for AppDetail; onActivityResult routes only this code to onAppDetailResult.
	 */
	private static final int ACTIVITY_APP_DETAIL = 1;

	private ListView mListView;
	private ArrayList<App> mData;
	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	private AppMan mAm;
	private AppListAdapter mAdapter;
	/**
	 * Adapter index of the last opened row, with the header row already subtracted;
	 * onAppDetailResult reads it back.
	 */
	private int mCurCheckPosition;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sysapp, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

		// The listener added here is removed in onDestroyView, so callbacks stop once the views
		// are gone.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);

		mData = mAm.getSysApp();

		mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
				mData);
		// The header is added before setAdapter, and notifyHeaderDataChanged inside it uses mAm,
		// so mAm must already be set at this point.
		addHeaderView();

		mListView.setAdapter(mAdapter);

		return view;
	}

	private void addHeaderView() {
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_system_app,
				null);
		mHeaderAppCountView = (TextView) headerView.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) headerView.findViewById(R.id.text2);

		mListView.addHeaderView(headerView);
		notifyHeaderDataChanged();
	}

	public SysAppFragment() {
		super();
	}

	public static SysAppFragment newInstance() {
		return new SysAppFragment();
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

		default:
			break;
		}
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (mAdapter != null) {
				int count = mAdapter.getCount();
				// The index is checked against the current count because the list may have changed
				// while AppDetail was open, for example through onAppRemoved.
				if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
					App item = mAdapter.getItem(mCurCheckPosition);
					maybeRemoveApp(item);
				}
				notifyDataChanged();
			}

			// With extra_stop set to true the host activity is closed as well.
			boolean stop = data.getBooleanExtra("extra_stop", false);
			if (stop) {
				getActivity().finish();
			}
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filtering starts only once AppMan reports STATUS_APP_DONE; text typed before that is not
		// applied later by this method.
		if (mAdapter != null
				&& mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}	
	}
	
	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			mAdapter.getFilter().filter(null);
		}
	}

	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void maybeRemoveApp(App app) {
		if (app.shouldBeRemove(getActivity())) {
			removeApp(app);
		}

	}

	public void removeApp(App app) {
		if (app != null) {
			if (mData != null) {
				mData.remove(app);
				mAdapter.remove(app);
			}
			notifyDataChanged();
		}
	}

	class AppListAdapter extends ArrayAdapter<App> {

		private Context mContext;
		protected LayoutInflater mInflater;
		private int mBgColorFrozen;

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
		}

		public View getView(int position, View v, ViewGroup parent) {
			ItemItemHolder holder = null;
			// Rows are inflated only when no recycled view is given; the holder stored as the tag
			// saves repeated findViewById calls.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_sys_app, null);
				holder = new ItemItemHolder();
				holder.mIcon = (ImageView) v.findViewById(R.id.app_icon);
				holder.mName = (TextView) v.findViewById(R.id.app_name);
				holder.mSize = (TextView) v.findViewById(R.id.app_size);
				v.setTag(holder);
			}
			holder = (ItemItemHolder) v.getTag();
			App data = getItem(position);
			holder.mSize.setText(data.getSize(mContext));
			
			// Both branches set the background because a recycled row may still carry the frozen
			// colour of an earlier app.
			if (data.isFrozen()) {
				v.setBackgroundColor(mBgColorFrozen);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.mName.setText(data.getName());

			// A loaded app shows its cached drawable, then its bitmap, then the placeholder; an
			// app not yet loaded shows the placeholder while an IconLoaderTask is started with the
			// app and this ImageView.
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
				new IconLoaderTask(mContext, data, holder.mIcon)
						.executeParalel();
			}
			return v;
		}

		private CharSequence getFlagsText(App app) {
			// Joins the set flags with a bar, the first one without a leading bar: a backed-up
			// frozen app gives "Bak|Frozen", an app with no flag an empty string.
			StringBuffer buff = new StringBuffer();
			boolean first = true;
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
			public TextView mSize;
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
		Comparator<App> comparator;
		// Config values 0, 1 and 2 select the three imported comparators; any other value falls
		// back to SystemTypeComparator.
		int sorter = Config.get(getActivity()).getSortSysApp();
		switch (sorter) {
		case 0:
			comparator = new AppNameComparatorAZ();
			break;
		case 1:
			comparator = new AppSizeComparator90();
			break;
		case 2:
			comparator = new AppStateComparatorM();
			break;
		default:
			comparator = new SystemTypeComparator();
			break;
		}
		return comparator;
	}

	@Override
	protected void setSorter(int sort) {
		// The choice is stored before sorting so that getSorter reads the new value.
		Config.get(getActivity()).setSortSysApp(sort);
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
		// Position 0 is the header, so list positions are shifted down by one; tapping the header
		// gives -1, which equals ListView.INVALID_POSITION and is ignored.
		int i = position - 1; // Header
		if(i != ListView.INVALID_POSITION) {
			mCurCheckPosition = i;
			App app = mAdapter.getItem(i);
			// With root access the AppDetail screen is opened for a result; otherwise
			// App.showAppDetail is called instead.
			if (RootTools.isAccessGiven()) {
				showDetails(mAdapter.getItem(i));
			} else {
				app.showAppDetail(getActivity());
			}
		}
	}

	protected void showDetails(App app) {
		Intent intent = new Intent(getActivity(), AppDetail.class);
		intent.putExtra("extra_pkg", app.getPackage());
		startActivityForResult(intent, ACTIVITY_APP_DETAIL);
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
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}
	
	private void notifyHeaderDataChanged() {
		mHeaderAppCountView.setText(getString(R.string.apps_, mAm.getSysApp().size()));
		String useStr = Formatter.formatFileSize(getActivity(), mAm.getSystemAppStorageSize());
		// The total is the block size times the block count of the file system holding the data
		// directory.
		StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long totalSize;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			totalSize=statFs.getBlockSizeLong()*statFs.getBlockCountLong();
		} else {
			// Before KITKAT the int block size is cast to long before multiplying, so 4096 bytes
			// times 2,000,000 blocks gives 8,192,000,000 instead of overflowing int.
			totalSize=(long) statFs.getBlockSize()*statFs.getBlockCount();
		}
		String totalStr = Formatter.formatFileSize(getActivity(), totalSize);
		mHeaderAppStorageView.setText(getString(R.string.storage_use_total, useStr, totalStr));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		int i = position - 1; // Header
		if(i != ListView.INVALID_POSITION) {
			mCurCheckPosition = i;
			showDetails(mAdapter.getItem(i));	
		}
		// Returning true consumes the long press, so no click follows it; unlike a tap, this opens
		// AppDetail with or without root.
		return true;
	}
	
	protected int getMenuResId(){
		return R.menu.menu_appman_system;
	}

}
