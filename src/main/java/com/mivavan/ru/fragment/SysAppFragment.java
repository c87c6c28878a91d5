/*
 * Lists the system apps held by AppMan, with a header row above them that shows the app count and
 * the used and total storage. The fragment registers as AppMan's load listener while its view
 * exists. It sorts the list with the comparator chosen in Config once loading ends and refreshes
 * the adapter on each add, remove or change callback. A tap opens a detail screen with request
 * code 1, and on an OK result the app at mCurCheckPosition is removed if App.shouldBeRemove says
 * so. Because row 0 is the header, every list position is one more than the data index.
 */
package com.mivavan.ru.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.AppMan.OnAppLoaderListener;
import com.belrolia.ru.ui.AppStateComparatorM;
import com.mivavan.ru.SystemTypeComparator;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.Config;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.view.ListViewRu;
import com.stericson.RootTools.RootTools;
import com.belrolia.pro.R;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;

public class SysAppFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAppLoaderListener {
	private ListViewRu mListView;
	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	/**
	 * Data index, with the header excluded, of the last tapped row; onAppDetailResult reads it to
	 * find which app the detail screen was about.
	 */
	private int mCurCheckPosition;
	/**
	 * The list AppMan.getSysApp returns; it is handed to the adapter, and removeApp takes an app
	 * out of both.
	 */
	private ArrayList mData;
	private AppListAdapter mAdapter;
	AppMan mAm;
	/**
	 * Formatted total size of the data partition, computed once in onCreateView and shown in the
	 * header row.
	 */
	String totalStr;

	public static SysAppFragment newInstance() {
		return new SysAppFragment();
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_system_pro;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sysapp, null);
		mListView = (ListViewRu) v.findViewById(R.id.list);
		mListView.setEmptyView(v.findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mEmptyProgressView = (ProgressBar) v.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);	

		// Registered here and removed in onDestroyView, so load callbacks only arrive while the
		// list views exist.
		mAm = AppMan.get(getActivity());
		mAm.addAppLoadListener(this);

		mData = mAm.getSysApp();
		mAdapter = new AppListAdapter(this, getActivity().getApplicationContext(), mData);

		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long bytesTotal = 0;
		// Before KITKAT the int getters are used, and the cast to long comes before the multiply
		// so the product cannot overflow: 4096-byte blocks times 2,000,000 blocks is 8,192,000,000
		// bytes, well past Integer.MAX_VALUE (2,147,483,647).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();
		} else {
			bytesTotal = (long) stat.getBlockSize() * stat.getBlockCount();
		}

		totalStr = Formatter.formatFileSize(getActivity(),
				bytesTotal);

		mListView.setAdapter(mAdapter);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAm.removeAppLoadListener(this);		
	}

	/**
	 * Opens the detail screen of the given app.
	 * @param app app to show
	 */
	protected void showDetails(App app) {
		if (app != null) {
			Intent info = new Intent(getActivity(), AppDetail.class);
			info.putExtra("extra_pkg", app.getPackage());
			startActivityForResult(info, 1);
		}
	}

	@Override
	public void onAppLoaded() {
		// The empty view keeps its progress spinner until loading ends; only then does an empty
		// list show the no-application text.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) { 								
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}
	
	/**
	 * The header row lives in the same adapter, so this refresh also redraws the app count and
	 * storage figures.
	 */
	private void notifyHeaderDataChanged() {
		mAdapter.notifyDataSetChanged();
	} 

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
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
	public void onAppLoadError(String message) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(message);
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {		  
		// Position 0 is the header, so its index -1 is ignored; for example the third row,
		// position 2, maps to data index 1.
		int correctedIndex = position - 1;
		if (correctedIndex != -1) {			
			mCurCheckPosition = correctedIndex;
			
			App app = (App) mAdapter.getItem(mCurCheckPosition);
			if (app != null) {
				// When RootTools.isAccessGiven() is true, the in-app detail screen opens. Otherwise App.showAppDetail
				// is used.
				if (RootTools.isAccessGiven()) {
					showDetails(app);
				} else {
					app.showAppDetail(getActivity());
				}		
				
				AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView l, View v, int position, long id) {
		// Unlike a tap, a long press always opens the in-app detail screen with no root check, and
		// returning true consumes the press so no tap follows.
		int correctedIndex = position - 1;
		if (correctedIndex != -1) {
			mCurCheckPosition = correctedIndex;
			showDetails((App) mAdapter.getItem(mCurCheckPosition));
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void applySorter() {
		if (mAdapter != null) { 			
			Comparator<? super App> sorter = getSorter();			
			mAdapter.sort(sorter);
		}
	}

	@SuppressWarnings("rawtypes")
	private Comparator getSorter() {
		Comparator<App> sorter;

		// 0 sorts by name A-Z, 1 by size and 2 by state; any other value, including Config's
		// default 4, uses SystemTypeComparator.
		int oldSort = Config.get(getActivity()).getSortSysApp();
		
		if(oldSort == 0) {
			sorter = new AppNameComparatorAZ(); 
		}else if(oldSort == 1) {
			sorter = new AppSizeComparator90(); 
		}else if(oldSort == 2) {
			sorter = new AppStateComparatorM();
		}else {
			sorter = new SystemTypeComparator();
		}
		return sorter;
	}
	
	public void maybeRemoveApp(App app) {
		// remove if necessary
		if (app != null && app.shouldBeRemove(getActivity())) {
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
	
	private void notifyDataChanged() {
		if (mAdapter != null) { 						
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs only for RESULT_OK and then expects data to be non-null, since extra_stop is read from
	 * it; a true extra_stop finishes the host activity after the list is updated.
	 */
	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (mAdapter != null) {
				int count = mAdapter.getCount();
				// The bounds check skips the removal when the remembered index no longer falls
				// within the adapter count, for example after the list shrank.
				if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
					App app = (App) mAdapter.getItem(mCurCheckPosition);
					maybeRemoveApp(app);
				}
				notifyDataChanged();
			}
			Boolean killFlag = data.getBooleanExtra("extra_stop", false);
			if (killFlag != null && killFlag) {
				getActivity().finish();
			}
		}			
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Code 1 is the one showDetails uses; the interstitial is shown after every such return,
		// whatever the result code.
		case 1:
			onAppDetailResult(resultCode, data);
			AdUtil.displayInterstitial();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null query is passed when search closes, so the adapter filters with no text.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Queries typed before AppMan reports STATUS_APP_DONE are dropped, not queued.
		if (mAdapter != null && mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void setSorter(int item) {
		// The choice is saved first, so applySorter, which reads it back through getSorter, uses
		// the new value.
		Config.get(getActivity()).setSortSysApp(item);
		applySorter();
	}

	static class AppListAdapter extends ArrayAdapter {
		private Context mContext;
		protected LayoutInflater mInflater;
		private int mBgColorFrozen;

		final SysAppFragment fragment;

		public AppListAdapter(SysAppFragment fragment, Context context,
							  ArrayList data) {
			super(context, data);
			this.fragment = fragment;
			mContext = context;
			mInflater = LayoutInflater.from(context);

			mBgColorFrozen = mContext.getResources().getColor(R.color.bg_app_frozen);
		}

		@Override
		public int getCount() {
			// One extra row for the header, so data item i is shown at position i + 1.
			return super.getCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// getViewTypeCount and getItemViewType keep header and app rows in separate recycling
			// pools, so a reused convertView carries the holder type cast below.
			int type = getItemViewType(position);

			if (type == 0) {
				HeaderHolder holder = new HeaderHolder(this);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.header_system_app, null);
					holder.text1 = (TextView) convertView.findViewById(R.id.text1);
					holder.text2 = (TextView) convertView.findViewById(R.id.text2);
					convertView.setTag(holder);
				} else {
					holder = (HeaderHolder) convertView.getTag();
				}

				// Count and storage come from AppMan, not from the adapter, so a search filter
				// does not change the header figures.
				String usedStr = Formatter.formatFileSize(fragment.getActivity(), fragment.mAm.getSystemAppStorageSize());
				holder.text1.setText(fragment.getString(R.string.apps_, fragment.mAm.getSysApp().size()));

				holder.text2.setText(fragment.getString(R.string.storage_use_total, usedStr, fragment.totalStr));
			} else {
				ItemItemHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_sys_app, null);
					holder = new ItemItemHolder(this);
					holder.mIcon = (ImageView) convertView
							.findViewById(R.id.app_icon);
					holder.mName = (TextView) convertView
							.findViewById(R.id.app_name);
					holder.mSize = (TextView) convertView
							.findViewById(R.id.app_size);
					convertView.setTag(holder);
				} else {
					holder = (ItemItemHolder) convertView.getTag();
				}
				App app = (App) getItem(position - 1);
				if (app == null) {
					try {
						app = fragment.mAm.getUserApp().get(position - 1);
					} catch (Throwable t) {
					}
					if (app == null) {
						Toast.makeText(mContext, R.string.error_messager,
								Toast.LENGTH_SHORT).show();
						return convertView;
					}
				}

				if (app != null) {
					holder.mSize.setText(app.getSize(mContext));
					// Both branches set the background because a recycled row may still carry the
					// frozen colour of a previous app.
					if (app.isFrozen()) {
						convertView.setBackgroundColor(mBgColorFrozen);
					} else {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}

					holder.mName.setText(app.getName());

					// A loaded icon is taken from cachedIcon, then from getIcon, then the
					// placeholder; an unloaded one shows the placeholder while an IconLoaderTask
					// is started with holder.mIcon, and a failure to start it is only logged.
					if (app.isIconLoaded == true) {
						if (app.cachedIcon != null) {
							holder.mIcon.setImageDrawable(app.cachedIcon);
						} else {
							Bitmap bitmap = app.getIcon();
							if (bitmap == null) {
								holder.mIcon.setImageResource(R.drawable.app);
							} else {
								holder.mIcon.setImageBitmap(bitmap);
							}
						}
					} else {

						// set a sample icon before we load the proper one
						holder.mIcon.setImageResource(R.drawable.app);

						IconLoaderTask iconLoaderTask = null;
						try {
							iconLoaderTask = new IconLoaderTask(
									this.mContext, app, holder.mIcon);

							iconLoaderTask.executeParalel();
						} catch (Throwable th) {
							Logging.e(th);
						}
					}
				}
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Two row kinds: 0 for the header at position 0 and 1 for app rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// position 0 is the header row, the rest are apps
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		static class HeaderHolder {
			final AppListAdapter adapter;
			public TextView text1;
			public TextView text2;
	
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
			TextView mSize;

			ItemItemHolder(AppListAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}
}
