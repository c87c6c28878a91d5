/*
 * Shows apps related to the App in the arguments, split into three tabs by type. Cached related
 * apps from CacheDb are shown first, and a non-empty StoreFetcher result then replaces them. load
 * sorts a list into the three type lists, and show rebinds the list view to the chosen list and
 * highlights its tab. Item taps go to the listener set with setListener, if there is one.
 */
package com.mivavan.store.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivavan.store.IOnAppListener;
import com.mivavan.store.R;
import com.mivavan.store.StoreFetcher;
import com.mivavan.store.cache.CacheDb;
import com.mivavan.store.model.App;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;

public class RelateAppFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int MODE_APP = 101;
	private static final int MODE_PLUGIN = 102;
	private static final int MODE_THEME = 103;
	/**
	 * Starts at -1, so the first show call always rebinds, whatever mode it asks for.
	 */
	private int mCurrentMode = -1;
	
	private ListView mRelateList;
	private View mProgress;
	private View mEmpty;
	private View mAppBtn;
	private View mPluginBtn;
	private View mThemeBtn;
	
	/**
	 * These three lists are reused: load clears and refills them, then the adapters are rebuilt
	 * over them.
	 */
	private ArrayList<App> mApps = new ArrayList<App>();
	private ArrayList<App> mPlugins = new ArrayList<App>();
	private ArrayList<App> mThemes = new ArrayList<App>();
	
	private IOnAppListener mListener;
	private App mApp;
	
	public RelateAppFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_store_related_app, null);
		mRelateList = (ListView) root.findViewById(R.id.list_relate);
		mProgress = root.findViewById(R.id.progress_loading);
		mEmpty = root.findViewById(R.id.list_empty);
		mAppBtn = root.findViewById(R.id.btn_app);
		mPluginBtn = root.findViewById(R.id.btn_plugin);
		mThemeBtn = root.findViewById(R.id.btn_theme);
		mAppBtn.setOnClickListener(this);
		mPluginBtn.setOnClickListener(this);
		mThemeBtn.setOnClickListener(this);
		// Both views start hidden; loadRelate makes the progress view the list's empty view.
		mProgress.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
		mRelateList.setOnItemClickListener(this);
		return root;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle data = getArguments();
		if(data != null){
			mApp = data.getParcelable("APP");
		}
		// Without an App in the arguments, nothing is loaded and the lists stay empty.
		if(mApp != null){
			loadRelate();
		}
	}
	
	public void setListener(IOnAppListener listener){
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == mAppBtn) {
			show(MODE_APP, false);
		} else if (v == mPluginBtn) {
			show(MODE_PLUGIN, false);
		} else if (v == mThemeBtn) {
			show(MODE_THEME, false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
		App app = (App) list.getItemAtPosition(pos);
		// Taps are ignored until a listener is set.
		if (mListener != null) {
			mListener.load(app);
		}
	}

	private void loadRelate() {
		mEmpty.setVisibility(View.GONE);
		mRelateList.setEmptyView(mProgress);

		load(CacheDb.getInstance(getActivity()).getRelated(mApp));

		TaskCallBack.SimpleTaskCallback<ArrayList<App>> callback = new TaskCallBack.SimpleTaskCallback<ArrayList<App>>() {

			@Override
			public void onSuccess(ArrayList<App> result) {
				mProgress.setVisibility(View.GONE);
				mRelateList.setEmptyView(mEmpty);
				// isAdded keeps a late result from being bound once the fragment is detached, and
				// an empty result keeps the cached list.
				if(isAdded() && result.size() > 0){
					load(result);
				}
			}

			@Override
			public void onFail(Throwable exception) {
				mProgress.setVisibility(View.GONE);
				mRelateList.setEmptyView(mEmpty);
				exception.printStackTrace();
			}
		};
		long lastUpdate = CacheDb.getInstance(getActivity()).getLastRelateUpdate(mApp);
		StoreFetcher.fetchRelate(getActivity(), mApp, lastUpdate, callback);
	}

	private void load(ArrayList<App> apps) {
		mApps.clear();
		mPlugins.clear();
		mThemes.clear();

		for (App app : apps) {
			// Types 1 and 2 go to apps, 4 to plugins and 8 to themes; any other type is dropped.
			switch (app.type) {
			case 1:
			case 2:
				mApps.add(app);
				break;
			case 4:
				mPlugins.add(app);
				break;
			case 8:
				mThemes.add(app);
				break;
			}
		}

		// Forced, so the apps tab is rebuilt even when it is already the current mode.
		show(MODE_APP, true);
	}

	private void show(int mode, boolean forceChange) {
		// A tap on the current tab does nothing unless forced.
		if (mCurrentMode != mode || forceChange) {
			mCurrentMode = mode;
			// All tabs are reset to the normal background first, then only the chosen one gets the
			// selected background.
			mAppBtn.setBackgroundResource(R.drawable.tab_bg_normal);
			mPluginBtn.setBackgroundResource(R.drawable.tab_bg_normal);
			mThemeBtn.setBackgroundResource(R.drawable.tab_bg_normal);
			
			switch (mCurrentMode) {
			case MODE_APP:
				mRelateList.setAdapter(new AppAdapter(mRelateList, getActivity(), mApps));
				mAppBtn.setBackgroundResource(R.drawable.tab_bg_selected);
				break;
			case MODE_PLUGIN:
				mRelateList.setAdapter(new AppAdapter(mRelateList, getActivity(), mPlugins));
				mPluginBtn.setBackgroundResource(R.drawable.tab_bg_selected);
				break;
			case MODE_THEME:
				mRelateList.setAdapter(new AppAdapter(mRelateList, getActivity(), mThemes));
				mThemeBtn.setBackgroundResource(R.drawable.tab_bg_selected);
				break;
			}
		}
	}
}
