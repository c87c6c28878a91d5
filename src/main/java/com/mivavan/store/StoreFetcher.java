/*
 * Runs store queries on background tasks, writes the replies to the local CacheDb and returns the
 * cached view through the given callback. Each method builds a BaseTask.SimpleTask whose
 * doInBackground calls StoreClient. A non-zero error code is reported through fail with the
 * server's message. A non-empty result is written to CacheDb and the list is then read back from
 * it, and getStatus is called on every App before the list is returned.
 */
package com.mivavan.store;

import android.content.Context;

import com.mivavan.store.cache.CacheDb;
import com.mivavan.store.model.App;
import com.mivavan.store.model.StoreResult;
import com.mivavan.store.util.BaseTask;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;

public class StoreFetcher {

	public static void fetchAll(final Context context,
			long lastUpdate, TaskCallBack.SimpleTaskCallback<ArrayList<App>> cb) {
		BaseTask.SimpleTask<Long, ArrayList<App>> task = new BaseTask.SimpleTask<Long, ArrayList<App>>() {

			@Override
			protected ArrayList<App> doInBackground(Long... params) {
				// The caller's package name is sent as the initiator, related apps are not
				// requested, and the type is 0.
				StoreResult result = StoreClient.getApps(context.getPackageName(), params[0], false, 0);
				if (result.error != 0) {
					fail(result.message);
					return null;
				}
				ArrayList<App> buffer;
				if (result.apps.size() > 0) {
					final CacheDb db = CacheDb.getInstance(context);
					db.insertApps(result.apps);
					// The returned list comes from the database rather than from the reply, so it
					// holds every cached main app, not only the new ones.
					buffer = db.getAllMainApps();
				} else {
					// When the reply is empty, that empty list is returned and the cache is not
					// read.
					buffer = result.apps;
				}
				for (App app : buffer) {
					app.getStatus(context);
				}
				return buffer;
			}
		};
		task.setCallback(cb).execute(lastUpdate);
	}

	public static void fetchRelate(final Context context, final App app,
			long lastUpdate, TaskCallBack.SimpleTaskCallback<ArrayList<App>> cb) {
		BaseTask.SimpleTask<Long, ArrayList<App>> task = new BaseTask.SimpleTask<Long, ArrayList<App>>() {

			@Override
			protected ArrayList<App> doInBackground(Long... params) {
				StoreResult result = StoreClient.getRelatedApps(context.getPackageName(), app.pkg, false, params[0], 0);
				if (result.error != 0) {
					fail(result.message);
					return null;
				}
				ArrayList<App> related;
				if (result.apps.size() > 0) {
					final CacheDb db = CacheDb.getInstance(context);
					db.insertRelations(app, result.apps);
					related = db.getRelated(app);
				} else {
					related = result.apps;
				}
				for (App a : related) {
					a.getStatus(context);
				}
				return related;
			}
		};
		task.setCallback(cb).execute(lastUpdate);
	}

	// app type 8: themes
	public static void fetchAppTheme(Context context, String pkg,
			TaskCallBack.SimpleTaskCallback<ArrayList<App>> cb) {
		// The last relation update stored for this package and type becomes the lastUpdate sent to
		// the server.
		long lastTimeUpdate = CacheDb.getInstance(context)
				.getLastRelateUpdate(pkg,
				8);
		fetchRelatedApps(context, pkg, cb, lastTimeUpdate, 8,
				1);
	}

	// app type 4: plugins
	public static void fetchAppPlugin(Context context, String pkg,
			TaskCallBack.SimpleTaskCallback<ArrayList<App>> cb) {
		long lastTimeUpdate = CacheDb.getInstance(context)
				.getLastRelateUpdate(pkg,
				4);
		fetchRelatedApps(context, pkg, cb, lastTimeUpdate, 4,
				1);
	}

	public static void fetchRelatedApps(final Context context,
			final String pkg, TaskCallBack.SimpleTaskCallback<ArrayList<App>> cb,
			final long lastTimeUpdate, final int appType, final int appStatus) {
		BaseTask.SimpleTask<Long, ArrayList<App>> task = new BaseTask.SimpleTask<Long, ArrayList<App>>() {

			@Override
			protected ArrayList<App> doInBackground(Long... params) {
				StoreResult result = StoreClient.getRelatedApps(context.getPackageName(), pkg, false, lastTimeUpdate, appType);
				if (result.error != 0) {
					fail(result.message);
					return null;
				}
				ArrayList<App> related;
				if (result.apps.size() > 0) {
					final CacheDb db = CacheDb.getInstance(context);
					// insertRelations takes an App, but this method only has the package name, so
					// a bare App with just pkg set is built.
					App app = new App();
					app.pkg = pkg;
					db.insertRelations(app, result.apps);
					related = db.getRelated(pkg, appType);
				} else {
					related = result.apps;
				}
				for (App app : related) {
					app.getStatus(context);
				}
				return related;
			}
		};
		// execute gets no argument, because doInBackground uses the captured lastTimeUpdate
		// instead of params.
		task.setCallback(cb).execute();
	}

}
