/*
 * Base for the app list fragments. It inflates the menu from the subclass's getMenuResId, hides
 * buy-pro when AdUtil.hasAd() is false, and wires the search view to the onSearchQueryTextChange
 * and onSearchClose hooks. Sort items become setSorter calls with ids 0 to 4. Buy-pro, settings
 * and defrost-all are handled here. Defrost-all shows a go-pro dialog when ads are on, and
 * otherwise asks for confirmation before calling CmdUtil.enableAllThenReboot. The hooks do nothing
 * by default, except getMenuResId, which throws.
 */
package com.mivavan.ru.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.widget.SearchView;
import com.mivavan.about.Intents;
import com.mivavan.ru.CmdUtil;
import com.belrolia.pro.R;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.activity.Settings;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.DialogUtil;

public class BaseFragment extends Fragment {
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any Throwable from setHasOptionsMenu is only printed, so onCreate still completes.
            setHasOptionsMenu(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getMenuResId(), menu);
        MenuItem buyProItem = menu.findItem(R.id.menu_buy_pro);
        // The buy-pro item stays visible only while ads are on.
        if (buyProItem != null && !AdUtil.hasAd()) {
            buyProItem.setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (mSearchView != null) {
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Do nothing here. Return false to do default behavior
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        onSearchQueryTextChange(newText);
                        // Returning true marks each text change as handled by this fragment.
                        return true;
                    }
                });

                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // The keyboard is hidden before the close hook runs. Returning false lets
                        // the search view close in its default way.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0); // hide keyboard
                        onSearchClose();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Support Fragment 19.1.0 has no getContext(): the host activity.
     */
    public Context getContext() {
        return getActivity();
    }

    protected int getMenuResId() {
        // throw null raises a NullPointerException, so any subclass whose menu is created must
        // override this.
        throw null;
    }

    protected void onSearchQueryTextChange(String newText) {
    }

    protected void onSearchClose() {
    }

    private void defrostAlls() {
        if (AdUtil.hasAd()) {
            // With ads on, the pro dialog replaces the action entirely.
            Dialog dialog = DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package));
            dialog.show();
        } else {
            defrostAll();
        }
    }

    private void defrostAll() {
        Activity context = getActivity();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(R.string.defrost_alls_msg)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs only after the user confirms with yes; no just cancels the
                            // dialog.
                            onDefrostAll(context);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Any failure, including one from CmdUtil's constructor, is reported with a toast instead of
     * propagating.
     */
    protected void onDefrostAll(Context con) {
        try {
            CmdUtil cu = new CmdUtil(con);
            cu.enableAllThenReboot();
        } catch (Throwable e) {
            Toast.makeText(con, R.string.defrost_alls_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sort items to sorter ids 0 name, 1 size, 2 state, 3 install and 4 type, and home to
     * finishing the activity. Every item, known or not, is reported as handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == R.id.menu_sort_by_name) {
            onSortByName();
        } else if (id == R.id.menu_sort_by_size) {
            onSortBySize();
        } else if (id == R.id.menu_sort_by_state) {
            onSortByState();

        } else if (id == R.id.menu_sort_by_install) {
            onSortByInstall();
        } else if (id == R.id.menu_sort_by_type) {
            onSortByType();
        }
        return true;
    }

    /**
     * Does nothing here; AppFragment overrides it to store and apply the sorter.
     */
    protected void setSorter(int sorter) {
    }

    protected void onSortByInstall() {
        setSorter(3);
    }

    protected void onSortByName() {
        setSorter(0);
    }

    protected void onSortBySize() {
        setSorter(1);
    }

    protected void onSortByState() {
        setSorter(2);
    }

    protected void onSortByType() {
        setSorter(4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_buy_pro) {
            Analytics.sendMainAction(getActivity(), "Buy Pro", "main menu");
            Intents.startMarketAppActivity(getActivity(), getString(R.string.pro_package));
        } else if (id == R.id.menu_setting) {
            startActivity(new Intent(getActivity(), Settings.class));
        } else if (id == R.id.menu_defrost_all) {
            Analytics.sendMainAction(getActivity(), "Defrost all", "toolbox");
            defrostAlls();
        } else {
            // Unmatched items return here, so only buy-pro, settings and defrost-all add an
            // interstitial point.
            return onMenuItemClick(item);
        }
        AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
        return true;
    }
}
