/*
 * Subclasses are written as plain AsyncTasks, and callers choose between execute and
 * executeParalel; executeParalel returns the task so that calls can be chained.
 */
package org.dalritro.rootapps.utils;

import android.os.AsyncTask;

/**
 * AsyncTask that can also be started on the shared thread pool, so that long tasks run side by
 * side instead of one after another on the serial executor that execute() uses.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Runs the task on AsyncTask.THREAD_POOL_EXECUTOR and returns it.
     */
    public final AsyncTaskCompat<Params, Progress, Result> executeParalel(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
