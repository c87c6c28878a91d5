/*
 * Lists the plugin apps for one package in a grid, fetched through StoreFetcher. The progress view
 * serves as the grid's empty view until the callback arrives. Tapping an entry opens either its
 * market page or its package details, depending on its install status.
 */
package com.mivavan.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.store.R;
import com.mivavan.store.StoreFetcher;
import com.mivavan.store.model.App;
import com.mivavan.store.util.Intents;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;

public class AppPluginActivity extends Activity implements AdapterView.OnItemClickListener{

	private GridView mAppGrid;
	private View mProgress;
	private View mEmpty;
	private String mAppPkg;

	protected static final String PKG = "PKG";
	
	public static void showPlugins(Context caller){
		showPlugins(caller, null);
	}
	/**
	 * A null or empty package falls back to the caller's own package, so PKG is always set.
	 */
	public static void showPlugins(Context caller, String pkg){
		Intent intent = new Intent(caller, AppPluginActivity.class);
		if(!TextUtils.isEmpty(pkg)){
			intent.putExtra(PKG, pkg);
		}else{
			intent.putExtra(PKG, caller.getPackageName());
		}
		caller.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_app_plugins);
		mProgress = findViewById(R.id.progress_loading);
		mEmpty = findViewById(R.id.list_empty);
		mAppGrid = (GridView) findViewById(R.id.grid_extension);
		mAppGrid.setOnItemClickListener(this);
		mAppPkg = getIntent().getStringExtra(PKG);
		loadApp();
	}
	
	private void loadApp(){
		mEmpty.setVisibility(View.GONE);
		// While loading, an empty grid shows the progress view. Both callbacks hide it and switch
		// to the empty view, so a failed or empty fetch shows the empty state.
		mAppGrid.setEmptyView(mProgress);
		
		TaskCallBack.SimpleTaskCallback<ArrayList<App>> callback = new TaskCallBack.SimpleTaskCallback<ArrayList<App>>() {

			@Override
			public void onSuccess(ArrayList<App> result) {
				mProgress.setVisibility(View.GONE);
				mAppGrid.setEmptyView(mEmpty);
				load(result);
			}

			@Override
			public void onFail(Throwable exception) {
				mProgress.setVisibility(View.GONE);
				mAppGrid.setEmptyView(mEmpty);
				exception.printStackTrace();
			}
		};
		
		StoreFetcher.fetchAppPlugin(this, mAppPkg, callback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		App app = (App)parent.getItemAtPosition(pos);
		// Status 101 opens the market page, and 102 and 103 open package details; any other status
		// is ignored.
		switch (app.installStatus) {
		case 101:
			Intents.startMarketAppActivity(this, app.pkg);
			break;
		case 102:
		case 103:
			Intents.showPackageDetail(this, app.pkg);
			break;
		}
	}
	
	private void load(ArrayList<App> apps){
		// Each load builds a new adapter, which starts its own icon fetch.
		mAppGrid.setAdapter(new AppSimpleUIAdapter(mAppGrid, this, apps));
	}

	
}
