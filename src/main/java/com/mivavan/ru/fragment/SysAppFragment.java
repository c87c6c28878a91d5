package com.mivavan.ru.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.ru.App;
import com.mivavan.ru.AppNameComparatorAZ;
import com.mivavan.ru.AppSizeComparator90;
import com.mivavan.ru.AppStateComparatorM;
import com.mivavan.ru.SystemTypeComparator;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.AppMan;
import com.mivavan.ru.OnAppLoaderListener;
import com.mivavan.ru.Config;
import com.mivavan.ru.view.ListViewRu;
import com.belrolia.pro.R;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.ad.AdUtil;

/**
 * Lists system apps from AppMan. The adapter puts a header at row 0, so each list position is one
 * more than its data index.
 */
public class SysAppFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnAppLoaderListener {
	private ListViewRu mListView;
	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	private int mCurCheckPosition;
	private ArrayList mData;
	private AppListAdapter mAdapter;
	AppMan mAm;
	String totalStr;

	public static SysAppFragment newInstance() {
		SysAppFragment f = new SysAppFragment();
		return f;
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_system;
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

		mAm = AppMan.get(getActivity());
		// Removed again in onDestroyView, so callbacks stop once this view is gone.
		mAm.addAppLoadListener(this);

		mData = mAm.getSysApp();
		mAdapter = new AppListAdapter(this, getActivity().getApplicationContext(), mData);

		// Total size of the data partition, shown in the header. Before KITKAT the block size is
		// widened to long before multiplying, so 4096 * 3,000,000 blocks = 12,288,000,000 does not
		// overflow int.
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long bytesTotal = 0;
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
		// Position 0 is the header. An index of -1 means the header was tapped, which is ignored.
		int correctedIndex = position - 1;
		if (correctedIndex != -1) {			
			mCurCheckPosition = correctedIndex;
			
			App app = (App) mAdapter.getItem(mCurCheckPosition);
			if (app != null) {
				// When iv.c() is true, the in-app detail screen opens. Otherwise App.showAppDetail
				// is used.
				if (iv.c()) {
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
		int correctedIndex = position - 1;
		if (correctedIndex != -1) {
			mCurCheckPosition = correctedIndex;
			showDetails((App) mAdapter.getItem(mCurCheckPosition));
		}
		// The long press is always consumed, including on the header.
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
	 * Only on RESULT_OK is the last clicked app rechecked for removal. The extra_stop flag
	 * finishes the hosting activity.
	 */
	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (mAdapter != null) {
				int count = mAdapter.getCount();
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
		// Request code 1 is the one showDetails starts AppDetail with.
		case 1:
			onAppDetailResult(resultCode, data);
			getAppManager().displayInterstitial();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filtering waits until AppMan reports STATUS_APP_DONE.
		if (mAdapter != null && mAm.getAppStatus() == AppMan.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void setSorter(int item) {
		Config.get(getActivity()).setSortSysApp(item);
		applySorter();
	}
}
