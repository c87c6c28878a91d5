/*
 * Confirmation dialog shown before deleting APK files: it shows the total size of the given
 * FileItems and calls Callback.onOK when the user confirms. show posts the creation to a Handler,
 * so the dialog is created on a later pass of the message loop, not during the current call. The
 * list and the callback are set as fields before the fragment is shown.
 */
package com.mivavan.ru;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.FileItem;

public class DeleteApkDialogFragment extends BaseDialogFragment{

	private TextView size_info;
	private View mButtonCancel;
	private View mButtonOk;
	protected Callback mCallback;
	
	ArrayList<FileItem> mData = null;

	public static void show(final FragmentManager fm, final ArrayList<FileItem> data, final Callback callback){
		// new Handler() binds to the calling thread's Looper, so show must be called on a thread
		// that has one.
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

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before the dialog's content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_delete_apk, null);
		size_info = (TextView) root.findViewById(R.id.info_free);
		// Needs size_info already set and mData non-null; a null list would throw here.
		caculorSize();

		mButtonCancel = root.findViewById(R.id.cancel);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		mButtonOk = root.findViewById(R.id.ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs, so onOK runs without the
				// dialog on screen.
				dismiss();
				if(mCallback!=null)
					mCallback.onOK();
			}
		});

		return root;

	}

	private void caculorSize() {
		long size = 0;
		// Sums the byte sizes of all items; an empty list gives 0, which is still formatted and
		// shown.
		for (FileItem data : mData) {
			size += data.getSize();
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), size));
	}

	public interface Callback{
		
		public void onOK(); 
	}
}
