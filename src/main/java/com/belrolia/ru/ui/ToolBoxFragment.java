/*
 * Builds a tools screen whose action views all route to one click handler. For most actions the
 * handler records an analytics event, then opens another screen, a store listing or a dialog. The
 * upgrade entry is visible only while AdUtil.hasAd() is true, and the same check gates "defrost
 * all": with ads a go-pro dialog appears instead. Without ads, a confirmation dialog leads to a
 * root command that enables all apps and reboots. The search and sort menu items are hidden
 * because this screen has no list.
 */
package com.belrolia.ru.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.mivavan.about.About;
import com.mivavan.about.Feedback;
import com.mivavan.about.Intents;
import com.mivavan.common.recommedapps.IntentUtil;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.AppListActivity;
import org.dalritro.rootapps.activity.SetupActivity;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;
import org.valvidex.toolkit.root.SystemCmd;

public class ToolBoxFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code used when rescaneApps starts SetupActivity for a result.
     */
    private int ACTIVITY_SETUP = 1;

    public static Fragment newInstance() {
        return new ToolBoxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_toolbox, null);

        final View upgrade = view.findViewById(R.id.action_upgrade);
        // The upgrade entry shows only while AdUtil.hasAd() is true, and it is hidden otherwise.
        upgrade.setVisibility(AdUtil.hasAd() ? View.VISIBLE : View.GONE);
        upgrade.setOnClickListener(this);

        view.findViewById(R.id.action_defrost_all).setOnClickListener(this);

        view.findViewById(R.id.action_about).setOnClickListener(this);
        view.findViewById(R.id.action_battey_saver).setOnClickListener(this);
        view.findViewById(R.id.action_ram_booster).setOnClickListener(this);

        view.findViewById(R.id.action_old).setOnClickListener(this);
        view.findViewById(R.id.action_suport).setOnClickListener(this);
        view.findViewById(R.id.action_store).setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide unneccessary menu item
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_sort).setVisible(false);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.action_defrost_all) {
            Analytics.sendMainAction(getActivity(), "Defrost all", "toolbox");
            defrostAlls();
        } else if (id == R.id.action_about) {
            About.show(getActivity(), AdUtil.hasAd());
        } else if (id == R.id.action_upgrade) {
            Analytics.sendMainAction(getActivity(), "Buy Pro", "toolbox");
            Util.onMarketAppLaunch(getActivity(),
                    getString(R.string.pro_package));
        } else if (id == R.id.action_battey_saver) {
            Analytics.sendMainAction(getActivity(), "App", "BatterySaver");
            Intents.startMarketAppActivity(getActivity(),
                    "com.belrolia.batrsaver");
        } else if (id == R.id.action_ram_booster) {
            Analytics.sendMainAction(getActivity(), "App", "RamBooster");
            Intents.startMarketAppActivity(getActivity(),
                    "com.belrolia.rambooster");
        } else if (id == R.id.action_old) {
            // This entry opens AppListActivity directly and, unlike most entries, sends no
            // analytics event.
            startActivity(new Intent(getActivity(), AppListActivity.class));
        } else if (id == R.id.action_suport) {
            Analytics.sendMainAction(getActivity(), "App", "Feedback");
            Feedback.start(getActivity());
        } else if (id == R.id.action_store) {
            Analytics.sendMainAction(getActivity(), "Open store", "toolbox");
            IntentUtil.openStore(getActivity());
        }
    }

    /**
     * Resets PREF_SCAN_APPS to false first so that SetupActivity scans the apps again when it
     * starts.
     */
    private void rescaneApps() {
        // reset scanning
        SetupActivity.setPrefValue(getActivity(), "PREF_SCAN_APPS", false);

        startActivityForResult(new Intent(getActivity(), SetupActivity.class),
                ACTIVITY_SETUP);
    }

    /**
     * With ads the user gets the go-pro dialog for the pro package; only without ads does the
     * confirmation for defrosting appear.
     */
    private void defrostAlls() {
        if (AdUtil.hasAd()) {
            DialogUtil.createGoProDialog(getActivity(),
                    getString(R.string.pro_package)).show();
        } else {
            defrostAll();
        }
    }

    private void defrostAll() {
        // The activity is captured once: it is null-checked in case the fragment is detached, and
        // kept final so the button listener can use it.
        final Activity context = getActivity();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // setCancelable(false) stops the back key from dismissing the dialog, so the user must
            // answer yes or no.
            builder.setMessage(R.string.defrost_alls_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    onDefrostAll(context);
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            builder.create().show();
        }

    }

    /**
     * The catch names the toolkit's SystemCmdException by its full name, because a different class
     * of the same simple name exists in this package. On failure the user sees a long toast.
     */
    protected void onDefrostAll(Context context) {
        try {
            SystemCmd cmd = new SystemCmd(context);
            cmd.enableAllThenReboot();
        } catch (org.valvidex.toolkit.root.SystemCmdException e) {
            Toast.makeText(context, R.string.defrost_alls_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

}
