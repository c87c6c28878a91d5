/*
 * showRelatedApp puts the Parcelable App into the intent. onCreate passes the intent's extras
 * unchanged to a RelateAppFragment and registers the activity as its listener, so a picked app
 * comes back through load.
 */
package com.mivavan.store.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mivavan.store.IOnAppListener;
import com.mivavan.store.model.App;

/**
 * The related apps of one App on a screen of their own (layouts without a related-apps pane). A
 * picked app opens its details.
 */
public class RelateAppActivity extends FragmentActivity implements IOnAppListener {

	public static void showRelatedApp(Context from, App app) {
		Intent intent = new Intent(from, RelateAppActivity.class);
		intent.putExtra("APP", app);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras carry the app under "APP", as RelateAppFragment reads its arguments.
		final RelateAppFragment fragment = new RelateAppFragment();
		fragment.setArguments(getIntent().getExtras());
		fragment.setListener(this);
		// replace puts the fragment straight into the window's content view, so the activity needs
		// no layout of its own.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void load(App app) {
		StoreAppDetailActivity.showAppDetail(this, app);
	}
}
