/*
 * Builds the list once, when the dialog is created. It takes AppMan's apps that are not frozen,
 * sorts them by name and shows the names in that order. A pick runs CmdUtil.disable on that app's
 * package; on success the package goes to AppMan.addPackage, and on failure a long toast shows
 * su_error.
 */
package com.mivavan.ru.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.belrolia.ru.ui.AppMan;
import com.mivavan.ru.CmdUtil;
import com.belrolia.pro.R;

import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.model.App;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The disabled-apps list's button: picks one of the enabled apps, by name, and disables it as
 * root; AppMan then reports the change and the list takes the app in.
 */
public class DisablableDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final ArrayList<App> apps = new ArrayList<App>();
        for (App app : AppMan.get(context).getAllApps()) {
            if (!app.isFrozen()) {
                apps.add(app);
            }
        }
        Collections.sort(apps, new AppNameComparatorAZ());
        String[] names = new String[apps.size()];
        // names is filled in the same order as apps, so which in onClick indexes apps directly.
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).getName();
        }
        return new AlertDialog.Builder(context).setTitle(R.string.disable_app)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String pkg = apps.get(which).getPackage();
                        // disable returns its result to this click handler, which waits for it
                        // before choosing between addPackage and the toast.
                        if (new CmdUtil(context).disable(pkg)) {
                            AppMan.get(context).addPackage(pkg);
                        } else {
                            Toast.makeText(context, R.string.su_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }).create();
    }
}
