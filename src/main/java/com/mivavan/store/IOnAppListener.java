/*
 * RelateAppActivity implements this to open the picked app's details.
 */
package com.mivavan.store;

import com.mivavan.store.model.App;

/**
 * Told when the user picks an app of a store list.
 */
public interface IOnAppListener {
	void load(App app);
}
