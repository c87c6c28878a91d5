/*
 * Activity that only sets its layout. super.onCreate runs first so that the fragment manager can
 * restore saved fragment state before the layout's fragments are inflated.
 */
package org.dalritro.rootapps.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.dalritro.rootapps.R;

/**
 * Host of the old single-list screen. Its layout holds the AppListFragment and, on large landscape
 * screens, the item_detail_activity pane where the fragment shows details beside the list. A plain
 * support FragmentActivity, because the fragment uses the android.view.Menu callbacks.
 */
public class AppListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist_activity);
	}
}
