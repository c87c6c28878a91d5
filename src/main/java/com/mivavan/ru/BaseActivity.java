/*
 * Shared setup for this version's screens. setupToolbar configures the platform action bar,
 * addAdBanner hands ad_container to AdUtil, and onOptionsItemSelected turns the home item into
 * finish.
 */
package com.mivavan.ru;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.belrolia.pro.R;

import org.dalritro.ad.AdUtil;

/**
 * Base of this version's screens: a support FragmentActivity with the platform action bar as its
 * toolbar, a progress indicator there, and the ad banner in the layout's ad_container.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Shows the action bar; with showHomeAsUp its up arrow closes the screen.
     */
    protected void setupToolbar(boolean showHomeAsUp) {
        // getActionBar returns null when the theme has no action bar, and the call is then
        // skipped.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    protected void addAdBanner() {
        AdUtil.setup(this, R.id.ad_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Every other item goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
