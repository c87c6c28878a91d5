/*
 * Shows one store app in a detail pane, reloading the full App from CacheDb by the integer id
 * passed in the launch Intent. onCreate and onNewIntent both resolve the id and hand the App to
 * load, which replaces the detail fragment and, when the layout has a related-apps host, a
 * related-apps fragment whose listener is this activity, so picking a related app calls load again
 * in place.
 */
package com.mivavan.store.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.mivavan.store.IOnAppListener;
import com.mivavan.store.R;
import com.mivavan.store.cache.CacheDb;
import com.mivavan.store.model.App;

public class StoreAppDetailActivity extends FragmentActivity implements IOnAppListener {

	private static final String APP_ID = "APP_ID";

	private App mApp;
	private boolean mIsSingle;

	/**
	 * Only the id travels in the Intent, so the receiving activity must find the app in CacheDb;
	 * an app not cached there resolves to null.
	 */
	public static void showAppDetail(Context from, App app) {
		Intent intent = new Intent(from, StoreAppDetailActivity.class);
		intent.putExtra(APP_ID, app.id);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields -1 as the id to look up.
		mApp = CacheDb.getInstance(this).getApp(getIntent().getIntExtra(APP_ID, -1));
		if (mApp == null) {
			finish();
		}
		setContentView(R.layout.activity_store_app_details);
		load(mApp);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the new id does not resolve, the app already on screen stays shown.
		final App app = CacheDb.getInstance(this).getApp(intent.getIntExtra(APP_ID, -1));
		if (app != null) {
			mApp = app;
			load(mApp);
		}
	}

	@Override
	public void load(App app) {
		// mIsSingle becomes true only when the layout lacks the related-app host; otherwise it
		// keeps its default of false, which selects the two-pane branch below.
		if (findViewById(R.id.layout_related_app_host) == null) {
			mIsSingle = findViewById(R.id.layout_related_app_host) == null;
		}

		final Bundle data = new Bundle();
		// Both fragments receive this same Bundle, so each reads the app under the key "APP".
		data.putParcelable("APP", app);

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final AppDetailFragment detailFragment = new AppDetailFragment();
		detailFragment.setArguments(data);
		ft.replace(R.id.layout_app_detail_host, detailFragment);

		if (!mIsSingle) {
			final RelateAppFragment relatedFragment = new RelateAppFragment();
			relatedFragment.setArguments(data);
			relatedFragment.setListener(this);
			ft.replace(R.id.layout_related_app_host, relatedFragment);
		}

		ft.commit();
	}

}
