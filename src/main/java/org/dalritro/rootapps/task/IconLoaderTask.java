/*
 * Loads one app's icon in the background and shows it in an ImageView. doInBackground fetches the
 * icon through the PackageManager only while App.isIconLoaded is false and stores it in
 * App.cachedIcon, so the App serves as a cache that every task for it shares. onPostExecute then
 * runs on the main thread and sets the view. The caller picks the executor by calling execute or
 * executeParalel.
 */
package org.dalritro.rootapps.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.utils.AsyncTaskCompat;

/**
 * Loads an app icon off the main thread and caches it on the App. Returns true only when this
 * run did the loading, so an already loaded icon is not set again by this task.
 */
public class IconLoaderTask extends AsyncTaskCompat<Void, Void, Boolean> {
        private App app;
        private ImageView view;
         private Context context;

        public IconLoaderTask(Context context, App app, ImageView iv) {
            this.app = app;
            this.view = iv;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;
            try {
            	if(!app.isIconLoaded){
            		PackageManager pm = context.getPackageManager();
            		ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackage(), 0);
                    app.cachedIcon = pm.getApplicationIcon(appInfo);
                    app.isIconLoaded = true;
                    
                    ok = true;
            	}else {
					ok = false;
				}
			} catch (Throwable e) {
				ok = false;
			}
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
				// A false result leaves the view untouched, both after a failure and when the icon
				// was already cached.
				if (result) {
					if (app.cachedIcon != null) {
						view.setImageDrawable(app.cachedIcon);
					}else if(app.getIcon()!=null) {
						view.setImageDrawable(app.cachedIcon);
					}
				}
			} catch (Throwable e) {
			}
        }

}
