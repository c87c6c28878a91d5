package org.valvidex.toolkit.appwatcher;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IActivityWatcher;
import android.content.Context;
import android.os.RemoteException;

/**
 * Binder callback the activity manager calls. Each event is forwarded to the current handler, if
 * one is set.
 */
public class ActivityWatcher extends IActivityWatcher.Stub {

    public interface WatcherHandler {
        void activityResuming(int id);
        void closingSystemDialogs(String reason);
    }

    private static ActivityWatcher mInstance = null;

    public static ActivityWatcher getInstance(Context contet) {
        if (mInstance == null) {
            synchronized (ActivityWatcher.class) {
                mInstance = new ActivityWatcher(contet);
            }
        }
        return mInstance;
    }

    WatcherHandler mWatcherHandler = null;

    private ActivityWatcher(Context context) {
    }

    public void setWatcherHandler(WatcherHandler handler) {
        this.mWatcherHandler = handler;
    }

    @Override
    public void activityResuming(int id) throws RemoteException {
        // Events that arrive before a handler is set are dropped.
        if (this.mWatcherHandler != null) {
            this.mWatcherHandler.activityResuming(id);
        }
    }

    @Override
    public void closingSystemDialogs(String reason) throws RemoteException {
        if (this.mWatcherHandler != null) {
            this.mWatcherHandler.closingSystemDialogs(reason);
        }
    }

    /**
     * Any failure is only printed, so the caller gets no signal that registration did not happen.
     */
    public static void registerActivityWatcher(Context context, WatcherHandler h) {
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            ActivityWatcher watcher = ActivityWatcher.getInstance(context);
            // The watcher is shared, so only the handler from the latest call receives events.
            watcher.setWatcherHandler(h);
            am.registerActivityWatcher(watcher);

        } catch (RemoteException e) {
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
