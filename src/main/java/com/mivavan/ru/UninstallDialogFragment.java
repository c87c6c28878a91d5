/*
 * Confirms and runs a batch uninstall of the apps passed to create, listing them with their total
 * size and count. OK starts a queue driven by two Handler messages: UNINSTALL handles the app at
 * mIndex, and NEXT redraws the list, advances mIndex and posts UNINSTALL again. Each app goes to
 * the device admin screen, a root pm uninstall on a worker thread, or the system uninstall screen;
 * mRequestCode records which screen is open so that onResume or the receiver can resume. When the
 * queue ends or is canceled, the receiver is unregistered, the dialog dismissed and
 * Callback.onDone called.
 */
package com.mivavan.ru;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import java.util.ArrayList;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;

public class UninstallDialogFragment extends BaseDialogFragment implements
		View.OnClickListener {
	/**
	 * Holds the caller's App objects; create copies the list, but the App items are shared, so
	 * isUninstalled flags set here are visible to the caller.
	 */
	private final ArrayList<App> mListAction = new ArrayList<App>();

	private AdapterListApp adapterListApp;
	private ListView listView;
	private TextView size_info;
	private TextView number_list;
	private ImageView indicator;
	private View layout_list_app;

	/**
	 * Set by Cancel; the next UNINSTALL message sees it and ends the queue.
	 */
	protected boolean mCanceled = false;
	private ApplicationChangeReceiver mReceiver;

	/**
	 * Records which external screen is open: ENABLE_ADMIN, UNINSTALL or NONE. onResume and the
	 * receiver read it to decide whether to advance, and reset it to NONE.
	 */
	private int mRequestCode = REQUEST_CODE_NONE;
	protected static final int REQUEST_CODE_NONE = 0;
	protected static final int REQUEST_CODE_ENABLE_ADMIN = 10;
	protected static final int REQUEST_CODE_UNINSTALL = 11;

	private static final int UNINSTALL = 0;
	private static final int NEXT = 1;

	private Callback mCallback;

	private View mButtonOk;

	public static void show(FragmentManager fm, ArrayList<App> listAction,
			Callback callback) {
		UninstallDialogFragment.create(listAction, callback).show(fm,
				UninstallDialogFragment.class.getSimpleName());
	}

	public static UninstallDialogFragment create(ArrayList<App> listAction,
			Callback callback) {
		UninstallDialogFragment dialog = new UninstallDialogFragment();
		dialog.mCallback = callback;
		dialog.mListAction.addAll(listAction);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_list_app_uninstall, null);
		listView = (ListView) root.findViewById(R.id.list);
		indicator = (ImageView) root.findViewById(R.id.indicator);
		size_info = (TextView) root.findViewById(R.id.info_free);
		number_list = (TextView) root.findViewById(R.id.number_list);

		// Must run after size_info and number_list are looked up, since it writes into both.
		caculorSize();
		layout_list_app = root.findViewById(R.id.layout_list_app);
		adapterListApp = new AdapterListApp(getActivity(), mListAction);
		listView.setAdapter(adapterListApp);
		listView.setEmptyView(root.findViewById(R.id.empty));

		root.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Marking mCanceled lets a message still in the queue stop at its next
						// UNINSTALL step.
						mCanceled = true;
						if (mReceiver != null) {
							mReceiver.unregister();
						}
						if (mCallback != null) {
							mCallback.onDone();
						}
						dismiss();
					}
				});

		mButtonOk = root.findViewById(R.id.ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_list_app.setVisibility(View.VISIBLE);
				onUninstallApps();
			}
		});
		indicator.setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRequestCode == REQUEST_CODE_ENABLE_ADMIN) {
			// After the admin screen, an app that is still a device admin is skipped with a toast;
			// otherwise UNINSTALL runs again for the same mIndex, now past the admin branch.
			if (mIndex >= 0 && mIndex < mListAction.size()) {
				App app = mListAction.get(mIndex);
				boolean admin = PackageUtil.isDeviceAdminEnabled(getActivity(),
						app.getPackage());
				if (admin) {
					Toast.makeText(
							getActivity(),
							getString(
									R.string.cannot_uninstall_device_administrator_app,
									app.getName()), Toast.LENGTH_LONG).show();
					mHandler.sendEmptyMessage(NEXT);
				} else {
					mHandler.sendEmptyMessage(UNINSTALL);
				}
			}
		} else if (mRequestCode == REQUEST_CODE_UNINSTALL) {
			try {
				mHandler.sendEmptyMessage(NEXT);
			} catch (Throwable e) {

			}

		}
		// Reset so that a later resume, such as returning from another app, does not advance the
		// queue a second time.
		mRequestCode = REQUEST_CODE_NONE;

	}

	protected void onUninstallApps() {
		mReceiver = new ApplicationChangeReceiver();
		mReceiver.register();
		mButtonOk.setEnabled(false);
		mHandler.sendEmptyMessage(UNINSTALL);
	}

	/**
	 * Index of the app being handled; the handler, onResume and the receiver all share it, and it
	 * only moves forward on NEXT.
	 */
	private int mIndex = 0;

	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the fragment, so a
	 * NEXT posted from the root worker thread is handled back on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UNINSTALL) {
				// With three apps, mIndex runs 0, 1, 2; at 3 this condition holds and the queue
				// ends.
				if (mCanceled || mIndex >= mListAction.size()) {
					mReceiver.unregister();
					try {
						dismiss();
					} catch (Throwable e) {
						
					}
					if (mCallback != null) {
						mCallback.onDone();
					}
					return;
				}
				final App app = mListAction.get(mIndex);
				boolean admin = PackageUtil.isDeviceAdminEnabled(getActivity(),
						app.getPackage());
				// An active device admin must be deactivated first, and onResume continues
				// afterwards. With root the package is removed through pm, off the main thread.
				// Otherwise the system uninstall screen is shown, and onResume continues from it.
				if (admin) {
					PackageUtil.showDeviceAdmin(getActivity(), app);
					mRequestCode = REQUEST_CODE_ENABLE_ADMIN;
				} else if (RootTools.isAccessGiven()) {
					final Context context = getActivity();
					new Thread(new Runnable() {
						public void run() {
							CmdUtil cmd = new CmdUtil(context);
							cmd.pmUninstall(app.getPackage());
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							app.isUninstalled = true;
							mHandler.sendEmptyMessage(NEXT);
						}
					}).start();
				} else {
					app.showUninstall(getActivity());
					mRequestCode = REQUEST_CODE_UNINSTALL;
				}
			} else if (msg.what == NEXT) {
				// Redrawing first shows the strike-through for an app just marked isUninstalled,
				// before the index moves on.
				adapterListApp.notifyDataSetChanged();
				mIndex++;
				sendEmptyMessage(UNINSTALL);
			}
		}
	};

	class AdapterListApp extends ArrayAdapter<App> {

		private Context mContext;
		protected LayoutInflater mInflater;

		public AdapterListApp(Context context, ArrayList<App> data) {
			super(context, data);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View v, ViewGroup parent) {
			Item holder = null;
			if (v == null) {
				v = mInflater.inflate(R.layout.item_info_app, null);
				holder = new Item();
				holder.mName = (TextView) v.findViewById(R.id.app_name);
				holder.mSize = (TextView) v.findViewById(R.id.app_size);
				v.setTag(holder);
			}
			holder = (Item) v.getTag();
			App data = getItem(position);
			holder.mSize.setText(data.getSize(mContext));
			holder.mName.setText(data.getName());
			// Both branches set the flag because a recycled row may keep the strike-through from
			// an earlier app.
			if(data.isUninstalled) {
				holder.mName.setPaintFlags(holder.mName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.mName.setPaintFlags(holder.mName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			return v;
		}

		class Item {
			public TextView mName;
			public TextView mSize;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.indicator) {
			// The indicator toggles the app list; pressing OK always shows it.
			if (layout_list_app.getVisibility() == View.VISIBLE) {
				layout_list_app.setVisibility(View.GONE);
			} else {
				layout_list_app.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the title bar; this has to happen before the dialog's content is set, which is
		// why it is done here.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void caculorSize() {
		long size = 0;
		// Sums getSizeBytes of every queued app, so 10 MB and 5 MB give 15 MB, formatted for
		// display next to the count.
		for (App data : mListAction) {
			size += data.getSizeBytes();
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), size));
		number_list.setText(getString(R.string.number_app_uninstall,
				mListAction.size()));
	}

	/**
	 * A package broadcast for the app whose system uninstall screen is open posts NEXT, advancing
	 * the queue; onResume then does not advance it again.
	 */
	class ApplicationChangeReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter filters = new IntentFilter();
			filters.addAction(Intent.ACTION_PACKAGE_ADDED);
			filters.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filters.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filters.addDataScheme("package");
			getActivity().registerReceiver(this, filters);
		}

		public void unregister() {
			try {
				getActivity().unregisterReceiver(this);
			} catch (Throwable e) {
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// For package broadcasts the data URI has the form package:<name>, so the
				// scheme-specific part is the package name compared with the app at mIndex.
				if (mRequestCode == REQUEST_CODE_UNINSTALL && mListAction.get(mIndex).getPackage()
						.equals(intent.getData().getSchemeSpecificPart())) {
					mRequestCode = REQUEST_CODE_NONE;
					mHandler.sendEmptyMessage(NEXT);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	public interface Callback {
		void onDone();
	}
}
