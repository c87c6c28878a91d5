/*
 * Confirmation dialog for converting the App passed as the extra_pkg parcelable argument between
 * system and user app. Title, message and positive label depend on isSystemApp and isUpgradeApp.
 * Only the positive button calls the Callback, which must be set with setCallback beforehand.
 * Cancel just closes the dialog.
 */
package com.mivavan.ru.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class ConvertDialogFragment extends DialogFragment {

    /**
     * Not saved with the fragment, so after the dialog is recreated this is null until set again,
     * and the positive button does nothing.
     */
    Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        App app = getArguments().getParcelable("extra_pkg");
        // Message priority: an upgraded app gets the upgrade message whatever its type. Otherwise
        // system apps get the to-user message and all others the to-system one.
        builder.setTitle(app.isSystemApp() ? R.string.convert_to_user_app : R.string.convert_to_system_app)
                .setMessage(app.isUpgradeApp() ? R.string.convert_to_upgrade_app_msg
                        : (app.isSystemApp() ? R.string.convert_to_userapp_message
                                : R.string.convert_to_sysapp_message))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // For an upgraded app the button reads uninstall updates, yet it triggers the same
        // convertApp callback.
        builder.setPositiveButton(app.isUpgradeApp() ? R.string.uninstall_updates : android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.convertApp();
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {

        void convertApp();
    }
}
