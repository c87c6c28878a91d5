/*
 * Shows a yes/no reboot prompt as a dialog fragment. showRebootDialog adds it under the tag
 * "reboot"; yes calls RootTools.restartAndroid, and no only closes it.
 */
package com.belrolia.ru.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.stericson.RootTools.RootTools;

import org.dalritro.rootapps.R;

/**
 * Asks to reboot so that a change to the system apps takes effect; yes reboots as root.
 */
public class RebootDialogFragment extends DialogFragment {

	public static void showRebootDialog(FragmentManager fm) {
		// A fresh fragment is made on each call, so two quick calls can show two dialogs.
		new RebootDialogFragment().show(fm, "reboot");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.reboot_title)
				.setMessage(R.string.reboot_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RootTools.restartAndroid();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
