/*
 * Immutable pair whose two parts are set once in the constructor and only read after that; either
 * part may be null.
 */
package com.mivavan.store.util;

/**
 * A name with its value, such as an app with its fetched image.
 */
public class NameValuePair<K, V> {

	private final K mName;
	private final V mValue;

	public NameValuePair(K name, V value) {
		mName = name;
		mValue = value;
	}

	public K getName() {
		return mName;
	}

	public V getValue() {
		return mValue;
	}
}
