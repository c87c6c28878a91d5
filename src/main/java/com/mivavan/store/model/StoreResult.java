/*
 * A plain holder that StoreClient fills for every server reply, whether it succeeded or failed.
 */
package com.mivavan.store.model;

import java.util.ArrayList;

/**
 * One answer of the store server. error 0 = ok; StoreClient sets 100 for a bad answer, 200 for a
 * failed connection.
 */
public class StoreResult {

	public int error;
	public String message;
	/**
	 * apps starts empty, so a result made with only an error code still has a list to iterate.
	 */
	public ArrayList<App> apps = new ArrayList<App>();

	public StoreResult() {
	}

	public StoreResult(int error) {
		this.error = error;
	}
}
