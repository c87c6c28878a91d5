/*
 * Receives a BaseTask's progress reports and its single outcome, success or failure.
 */
package com.mivavan.store.util;

public interface TaskCallBack<Report, Result> {
    void onReport(Report report);

    void onSuccess(Result result);

    void onFail(Throwable e);

    /**
     * Ignores reports, for tasks that publish no progress.
     */
    static abstract class SimpleTaskCallback<Result> implements TaskCallBack<Void, Result> {
        @Override
        public void onReport(Void report) {
        }
    }
}
