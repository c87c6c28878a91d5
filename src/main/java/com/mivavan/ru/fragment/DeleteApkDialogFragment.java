/*
 * Shows a title-less confirmation dialog for deleting a list of FileItem entries, with their
 * combined size and a callback run when the user confirms. The static show posts the creation to a
 * Handler on the calling thread's looper, assigns mData and mCallback straight onto the new
 * instance, and then shows it. onCreateView reads those fields to total the size and queues a
 * dismiss if the list is null or empty. Both buttons close the dialog, and only OK then calls
 * Callback.onOK.
 */
package com.mivavan.ru.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belrolia.pro.R;

import org.dalritro.rootapps.model.FileItem;

import java.util.ArrayList;

public class DeleteApkDialogFragment extends DialogFragment {
    /**
     * Set only by show(), not from fragment arguments, so after the framework recreates the
     * fragment it is null and the queued check in onCreateView dismisses the dialog.
     */
    ArrayList<FileItem> mData = null;
    protected Callback mCallback;

    private View mButtonCancel;
    private View mButtonOk;
    private TextView size_info;

    public interface Callback {
        void onOK();
    }

    /**
     * Adds up getSize() of every item, so sizes 1000 and 2048 give 3048 bytes, which Formatter
     * then formats for the activity's locale. On an empty list it returns early and the label
     * keeps the layout's text.
     */
    private void caculorSize() {
        if (mData == null || mData.isEmpty()) return;
        long size = 0;
        for (FileItem i : mData) {
            size += i.getSize();
        }
        size_info.setText(Formatter.formatFileSize(getActivity(), size));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set, which is why
        // the title is dropped here on the newly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_delete_apk, null);

        size_info = (TextView) v.findViewById(R.id.info_free);

        // Queued for a later loop pass rather than run directly, so the dismiss happens after view
        // creation has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mData == null || mData.isEmpty()) {
                    dismiss();
                }
            }
        });

        caculorSize();

        mButtonCancel = v.findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mButtonOk = v.findViewById(R.id.ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, and a null callback is
                // skipped.
                dismiss();
                Callback callback = mCallback;
                if (callback != null) {
                    callback.onOK();
                }
            }
        });

        return v;
    }

    /**
     * The list is stored by reference on the new dialog, and the caller's Callback is kept as
     * given.
     */
    public static void show(final FragmentManager fm, final ArrayList<FileItem> data, final Callback callback) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                DeleteApkDialogFragment dialog = new DeleteApkDialogFragment();
                dialog.mData = data;
                dialog.mCallback = callback;
                dialog.show(fm, DeleteApkDialogFragment.class.getSimpleName());
            }
        });
    }
}
