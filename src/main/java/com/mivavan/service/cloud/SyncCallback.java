/*
 * One method per event: onReport passes a SyncTask.Task, onSuccess a status code and onError a
 * Throwable.
 */
package com.mivavan.service.cloud;

/**
 * What a SyncTask tells its owner (SyncService) about a run: it started, an entry's progress, and
 * its end, with a status code or the failure.
 */
public interface SyncCallback {

	void onStarted();

	void onReport(SyncTask.Task task);

	void onSuccess(int status);

	void onError(Throwable error);
}
