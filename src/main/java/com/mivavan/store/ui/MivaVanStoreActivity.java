/*
 * Shows the cached main apps from CacheDb at once, then asks StoreFetcher for updates since the
 * last stored update time. The grid is rebound when non-empty results arrive. Tapping an app opens
 * its detail screen.
 */
package com.mivavan.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.store.R;
import com.mivavan.store.StoreFetcher;
import com.mivavan.store.cache.CacheDb;
import com.mivavan.store.model.App;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;

public class MivaVanStoreActivity extends Activity implements AdapterView.OnItemClickListener{

	private GridView mAppGrid;
	private View mProgress;
	private View mEmpty;
	
	/**
	 * Any failure to start the activity is caught and only printed.
	 */
	public static void show(Context caller){
		try {
			caller.startActivity(new Intent(caller, MivaVanStoreActivity.class));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_main);
		mProgress = findViewById(R.id.progress_loading);
		mEmpty = findViewById(R.id.list_empty);
		mAppGrid = (GridView) findViewById(R.id.grid_extension);
		mAppGrid.setOnItemClickListener(this);
		loadApp();
	}
	
	private void loadApp(){
		mEmpty.setVisibility(View.GONE);
		mAppGrid.setEmptyView(mProgress);
		
		// The cached list is shown first, so the grid has content while the fetch runs.
		load(CacheDb.getInstance(this).getAllMainApps());
		
		TaskCallBack.SimpleTaskCallback<ArrayList<App>> callback = new TaskCallBack.SimpleTaskCallback<ArrayList<App>>() {

			@Override
			public void onSuccess(ArrayList<App> result) {
				mProgress.setVisibility(View.GONE);
				mAppGrid.setEmptyView(mEmpty);
				// An empty result keeps the cached list instead of clearing the grid.
				if(result.size() > 0){
					load(result);
				}
			}

			@Override
			public void onFail(Throwable exception) {
				mProgress.setVisibility(View.GONE);
				mAppGrid.setEmptyView(mEmpty);
				exception.printStackTrace();
			}
		};
		// The cached main-list update time is passed along with the request.
		long lastUpdate = CacheDb.getInstance(this).getLastMainUpdate();
		StoreFetcher.fetchAll(this, lastUpdate, callback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		App app = (App)parent.getItemAtPosition(pos);
		StoreAppDetailActivity.showAppDetail(this, app);
	}
	
	private void load(ArrayList<App> apps){
		// Each load replaces the adapter, which starts a fresh icon fetch for the list.
		mAppGrid.setAdapter(new AppAdapter(mAppGrid, this, apps));
	}

	
}
