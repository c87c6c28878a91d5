/*
 * Receives the activity manager's foreground-change callbacks and hands them to one replaceable
 * handler. registerActivityWatcher gets the shared instance, stores the handler on it, wraps it as
 * the platform interface through the Stub's asInterface by reflection, and passes that proxy to
 * the activity manager's registration method. Incoming transactions then arrive in onTransact. It
 * checks the interface token and dispatches by code to activityResuming or closingSystemDialogs,
 * and each does nothing while no handler is set.
 */
package org.valvidex.toolkit.appwatcher;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the activity manager calls. Each event is forwarded to the current handler, if
 * one is set. It is the platform's hidden IActivityWatcher (Android 2.x and 3.x only), whose
 * calls onTransact unpacks; the type is reached by reflection.
 */
public class ActivityWatcher extends Binder {

    /**
     * Interface token that both transaction branches require the caller to have written first; the
     * same string names the class loaded by reflection.
     */
    private static final String DESCRIPTOR = "android.app.IActivityWatcher";

    public interface WatcherHandler {
        void activityResuming(int id);
        void closingSystemDialogs(String reason);
    }

    private static ActivityWatcher mInstance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the context
     * goes to a constructor that does not use it.
     */
    public static ActivityWatcher getInstance(Context contet) {
        if (mInstance == null) {
            synchronized (ActivityWatcher.class) {
                mInstance = new ActivityWatcher(contet);
            }
        }
        return mInstance;
    }

    /**
     * Overwritten on each registration, so a later handler takes over all events for the one
     * shared instance.
     */
    WatcherHandler mWatcherHandler = null;

    private ActivityWatcher(Context context) {
    }

    public void setWatcherHandler(WatcherHandler handler) {
        this.mWatcherHandler = handler;
    }

    public void activityResuming(int id) throws RemoteException {
        if (this.mWatcherHandler != null) {
            this.mWatcherHandler.activityResuming(id);
        }
    }

    public void closingSystemDialogs(String reason) throws RemoteException {
        if (this.mWatcherHandler != null) {
            this.mWatcherHandler.closingSystemDialogs(reason);
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The first transaction code carries an int id and the next one a string reason; any other
        // code falls through to Binder's default handling.
        if (code == FIRST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
            activityResuming(data.readInt());
            return true;
        } else if (code == FIRST_CALL_TRANSACTION + 1) {
            data.enforceInterface(DESCRIPTOR);
            closingSystemDialogs(data.readString());
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    public static void registerActivityWatcher(Context context, WatcherHandler h) {
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            ActivityWatcher watcher = ActivityWatcher.getInstance(context);
            watcher.setWatcherHandler(h);
            // Both reflective lookups throw if the class is absent on the running platform; the
            // exception is only printed and registration does nothing.
            Class<?> type = Class.forName(DESCRIPTOR);
            Object proxy = Class.forName(DESCRIPTOR + "$Stub").getMethod("asInterface", IBinder.class)
                    .invoke(null, watcher);
            am.getClass().getMethod("registerActivityWatcher", type).invoke(am, proxy);

        } catch (ReflectiveOperationException e) {
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
