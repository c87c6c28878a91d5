/*
 * Runs background work as an AsyncTask and routes its outcome to a TaskCallBack. Subclasses do the
 * work in doInBackground and call fail to flag an error; onPostExecute then gives the callback
 * either onFail with that error or onSuccess with the result, and progress values go to onReport.
 */
package com.mivavan.store.util;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseTask<Params, Report, Result> extends AsyncTask<Params, Report, Result> {

    protected TaskCallBack<Report, Result> mCallback;
    private Context mContext = null;
    private Throwable mError = null;
    private boolean mIsFailed = false;
    private boolean mIsDone = false;

    protected BaseTask() {
    }

    protected BaseTask(Context context) {
        mContext = context;
    }

    /**
     * Called from doInBackground: the callback then gets onFail with this error instead of
     * onSuccess.
     */
    protected void fail(Throwable error) {
        mError = error;
        mIsFailed = true;
    }

    protected void fail(String message) {
        fail(new Exception(message));
    }

    @Override
    protected final void onPostExecute(Result result) {
        mIsDone = true;
        // A cancelled task, or one with no callback, delivers neither outcome, though mIsDone is
        // still set.
        if (!isCancelled() && mCallback != null) {
            if (mIsFailed) {
                mCallback.onFail(mError);
            } else {
                mCallback.onSuccess(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Report... values) {
        if (mCallback != null) {
            mCallback.onReport(values[0]);
        }
    }

    /**
     * Returns this task so the callback can be chained before execute; it must be set before
     * onPostExecute runs to receive the outcome.
     */
    public final BaseTask<Params, Report, Result> setCallback(TaskCallBack<Report, Result> callback) {
        mCallback = callback;
        return this;
    }

    public static abstract class SimpleTask<Params, Result> extends BaseTask<Params, Void, Result> {

        protected SimpleTask() {
        }

        protected SimpleTask(Context context) {
            super(context);
        }

    }

}
