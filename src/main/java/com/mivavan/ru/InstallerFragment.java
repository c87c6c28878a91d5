/*
 * Shows the APK files that AppMan supplies in a list with a header row that reports their count
 * and storage use, and lets the user install, system-install, open in a market or delete them. The
 * adapter is filled from AppMan's APK list and kept current through the loader listener callbacks
 * for loaded, added, changed and removed files. Row check boxes and the select-redundant and
 * select-old actions set each item's isChecked flag and keep mSelectedSize as a running byte
 * total, which notifyDataChanged turns into the delete button's visibility and label. Clicks and
 * long presses store the adapter position in mSelectedPos before the context menu opens, and the
 * menu handlers read the item back from it.
 */
package com.mivavan.ru;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.BaseFragment;
import com.belrolia.ru.ui.CONST;
import com.belrolia.ru.ui.RebootDialogFragment;
import com.mivavan.about.Intents;
import com.mivavan.common.pref.MCIntegerPreference;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;

public class InstallerFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, CONST, AppMan.OnApkLoaderListener,
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	private ArrayList<FileItem> mData;
	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;
	private MyAdapter mAdapter;
	private AppMan mAm;
	/**
	 * Adapter index of the row whose context menu is open. List positions count the header as row
	 * 0, so list row 3 becomes index 2.
	 */
	private int mSelectedPos;
	private Button mButtonDelete;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;
	protected ListView mListView;
	Context mContext;

	public static InstallerFragment newInstance() {
		return new InstallerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Application context, used by the adapter's inflater and resources and by the toasts
		// shown when background tasks finish.
		mContext = getActivity().getApplicationContext();

		View view = inflater.inflate(R.layout.fragment_installer, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// The empty view holds the spinner and text that onApkLoaded later switches from loading
		// to "nothing found".
		mListView.setEmptyView(view.findViewById(R.id.empty));
		registerForContextMenu(mListView);

		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mButtonDelete = (Button) view.findViewById(R.id.action_delete);
		mButtonDelete.setOnClickListener(this);

		mAm = AppMan.get(getActivity());
		// Needs mAm first, because the header text reads the APK count and storage size from it.
		// It also runs before setAdapter, which older ListView versions require for header views.
		addHeaderView();
		mData = mAm.getApks();
		mAdapter = new MyAdapter(mAm.getApks());
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		}

		// Registered only after mAdapter exists, since every callback updates it. onDestroyView
		// removes it again.
		mAm.addApkLoadListener(this);

		return view;
	}

	private void addHeaderView() {
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_install_apk, null);
		mHeaderAppCountView = (TextView) headerView.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) headerView.findViewById(R.id.text2);
		mListView.addHeaderView(headerView);
		notifyHeaderDataChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears all checks and the byte total, so the next view starts with no selection and a
		// hidden delete button.
		selecteNone();
		mAm.removeApkLoadListener(this);
	}

	/**
	 * Resets isChecked on every APK together with mSelectedSize so the two stay in step.
	 */
	private void selecteNone() {
		for (FileItem item : mAm.getApks()) {
			item.isChecked = false;
		}
		mSelectedSize = 0;
		mAdapter.notifyDataSetChanged();
	}

	private void applySorter() {
		if (mAdapter != null) {
		}
	}

	/**
	 * Maps the stored sort preference to a comparator: 0 gives name A to Z, 1 gives largest size
	 * first, 2 gives highest state first, and any other value falls back to name. For example, a
	 * stored 1 yields SizeComparator90.
	 */
	private Comparator<FileItem> getSorter() {
		MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(),
				R.string.key_sort_apk);
		int sorter = sorterPref.getValue(0);
		Comparator<FileItem> comparator;
		switch (sorter) {
		case 0:
			comparator = new NameComparatorAz();
			break;
		case 1:
			comparator = new SizeComparator90();
			break;
		case 2:
			comparator = new StateComparatorP();
			break;
		default:
			comparator = new NameComparatorAz();
			break;
		}
		return comparator;
	}

	@Override
	protected void setSorter(int sorter) {
		MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(),
				R.string.key_sort_apk);
		// Stored under key_sort_apk, so the next getSorter call, made in onApkLoaded, picks up the
		// new order.
		sorterPref.setValue(sorter);
		applySorter();
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filtering is allowed only once AppMan reports loading done, so a query typed during
		// loading leaves the list unfiltered.
		if (mAdapter != null && mAm.getApkStatus() == AppMan.STATUS_APK_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null constraint brings back every item.
			mAdapter.getFilter().filter(null);
		}
	}

	protected void startItemIntent(Intent intent) {
		// Any failure, such as no activity handling the intent, is only printed and the user sees
		// nothing.
		try {
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// skip the header row
		position--;
		// A header click becomes -1 after the decrement and fails this check, so no menu opens for
		// it.
		if (position >= 0 && position < mAdapter.getCount()) {
			mSelectedPos = position;
			// Opening the menu calls onCreateContextMenu, which reads the mSelectedPos set just
			// above.
			mListView.showContextMenu();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The long-pressed row below the header; false lets the list open its context menu.
		mSelectedPos = position - 1;
		// A long press on the header (position 0) returns true and consumes the press, so no menu
		// opens for it.
		return position == 0;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(getActivity());
		inflater.inflate(R.menu.menu_installer, menu);
		FileItem item = mAdapter.getItem(mSelectedPos);
		if (item != null) {
			menu.setHeaderTitle(item.getName());
			Drawable icon = item.getIcon();
			menu.setHeaderIcon(icon);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every action applies to the item at mSelectedPos, set by the click or long press that
		// opened this menu.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_install) {
			onInstall(mAdapter.getItem(mSelectedPos));
			Analytics.sendInstallerAction(getActivity(), "Install");
		} else if (itemId == R.id.menu_market_install) {
			onInstallMarket(mAdapter.getItem(mSelectedPos));
			Analytics.sendInstallerAction(getActivity(), "Install Market");
		} else if (itemId == R.id.menu_sys_install) {
			Analytics.sendInstallerAction(getActivity(), "Install as sys");
			startSysInstallIntent(mAdapter.getItem(mSelectedPos));
		} else if (itemId == R.id.menu_delete) {
			Analytics.sendInstallerAction(getActivity(), "Delete");
			onDelete(mAdapter.getItem(mSelectedPos));
		}
		return super.onContextItemSelected(item);
	}

	private void onDelete(FileItem item) {
		// A single delete uses the same task as the batch delete button, passing one item.
		new ApkFileTask().executeParalel(item);
	}

	private void onInstallMarket(FileItem item) {
		// When ads are present, market install and system install show a dialog pointing to the
		// pro package instead of acting.
		if (AdUtil.hasAd()) {
			DialogUtil.createGoProDialog(getActivity(),
					getString(R.string.pro_package)).show();
			return;
		}
		Intents.startMarketAppActivity(getActivity(), item.getPkg());
	}

	private void onInstall(FileItem item) {
		org.dalritro.rootapps.utils.Intents.startInstallIntent(getActivity(),
				item.getFile());
	}

	private void startSysInstallIntent(final FileItem item) {
		// Check pro package
		if (AdUtil.hasAd()) {
			DialogUtil.createGoProDialog(getActivity(),
					getString(R.string.pro_package)).show();
			return;
		}

		// The progress dialog opens on the UI thread, the root work runs in the background and
		// returns a string resource id, and onPostExecute turns that id into a toast.
		AsyncTaskCompat<Void, Void, Integer> task = new AsyncTaskCompat<Void, Void, Integer>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getActivity(), "",
						getString(R.string.installing), true);
				dialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int resId;
				// Without root access the task returns su_error at once and touches no files.
				if (RootTools.isAccessGiven()) {
					String src = item.getFile().getAbsolutePath();
					File fsrc = new File(src);
					if (!RootTools.exists(src)) {
						resId = R.string.apk_file_not_found;
					} else {
						String dest;
						// priv-app is chosen when it exists, otherwise /system/app. For example, a
						// source file /sdcard/x/foo.apk goes to /system/priv-app/foo.apk.
						if (RootTools.exists("/system/priv-app/")) {
							dest = "/system/priv-app/" + fsrc.getName();
						} else {
							dest = "/system/app/" + fsrc.getName();
						}
						// Results are combined with &=, so a false result from either the copy or
						// the remount yields sys_install_fail.
						boolean res = true;
						try {
							res &= RootTools.copyFile(src, dest, true, true);
							res &= RootTools.remount("/system/", "rw");
							// Mode 644 makes the copied file readable by all and writable only by
							// its owner. The path is quoted so that spaces or quotes in the file
							// name stay inside one shell argument.
							CommandCapture command = new CommandCapture(0, "chmod 644 "
									+ shellQuote(dest));
							RootTools.getShell(true).add(command);
							resId = res ? R.string.sys_install_succcess
									: R.string.sys_install_fail;
						} catch (IOException e) {
							e.printStackTrace();
							resId = R.string.sys_install_fail;
						} catch (TimeoutException e) {
							e.printStackTrace();
							resId = R.string.sys_install_fail;
						} catch (RootDeniedException e) {
							e.printStackTrace();
							resId = R.string.su_error;
						}
					}
				} else {
					resId = R.string.su_error;
				}
				return resId;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// On success the message is formatted with the app name and a reboot dialog is
				// offered. Every other result id is shown as is.
				if (R.string.sys_install_succcess == result) {
					Toast.makeText(mContext,
							getString(result, item.getName()), Toast.LENGTH_LONG)
							.show();
					showRebootDialog();
				} else {
					Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
				}
			}
		};
		task.executeParalel();
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded ' into '\'' (close quote,
	 * escaped quote, reopen). For example, a'b.apk becomes 'a'\''b.apk'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	protected void showRebootDialog() {
		RebootDialogFragment.showRebootDialog(getFragmentManager());
	}

	@Override
	public void onApkLoaded() {
		// Called when AppMan finishes loading: hides the spinner, sets the empty-list text, sorts
		// by the stored preference and refreshes the header.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_backup_file_found);
		mAdapter.sort(getSorter());
		notifyHeaderDataChanged();
	}

	@Override
	public void onApkChanged(FileItem item) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onApkAdded(FileItem item) {
		if (mAdapter != null) {
			// Adds the row, then redraws the list and updates the header count and storage text.
			mAdapter.add(item);
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onApkRemoved(FileItem item) {
		if (mAdapter != null) {
			// Removes the row, then redraws the list and updates the header count and storage
			// text.
			mAdapter.remove(item);
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	/**
	 * Shows the APK count, the storage AppMan reports for the files, and the total size of
	 * external storage. That total is block count times block size, for example 1,000,000 blocks
	 * of 4096 bytes gives 4,096,000,000 bytes.
	 */
	private void notifyHeaderDataChanged() {
		mHeaderAppCountView.setText(getString(R.string.apk_,
				mAm.getApks().size()));
		String useStr = Formatter.formatFileSize(getActivity(),
				mAm.getBackupAppStorageSize());
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long totalSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			long blockSize = statFs.getBlockSizeLong();
			totalSize = statFs.getBlockCountLong() * blockSize;
		} else {
			long blockSize = statFs.getBlockSize();
			// blockSize is a long, so the int block count is widened before multiplying and the
			// product cannot overflow int the way 4,096,000,000 would.
			totalSize = statFs.getBlockCount() * blockSize;
		}
		String totalStr = Formatter.formatFileSize(getActivity(), totalSize);
		mHeaderAppStorageView.setText(getString(R.string.storage_use_total,
				useStr, totalStr));
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.action_delete) {
			// Collects the checked APKs. If none are checked, only a toast is shown. Otherwise a
			// confirmation dialog opens and deletion starts only on OK.
			final ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
			for (FileItem item : mAm.getApks()) {
				if (item.isChecked) {
					selectedItems.add(item);
				}
			}

			if (selectedItems.size() == 0) {
				Toast.makeText(getActivity(), R.string.no_item_selected,
						Toast.LENGTH_SHORT).show();
			} else {
				DeleteApkDialogFragment.show(getFragmentManager(),
						selectedItems, new DeleteApkDialogFragment.Callback() {

							@Override
							public void onOK() {
								deleteSelectedFiles(selectedItems);

							}

						});
			}

		}
	}

	protected void deleteSelectedFiles(ArrayList<FileItem> selectedItems) {
		ApkFileTask task = new ApkFileTask();
		// Passes the whole selection to one task, which deletes the files in order.
		task.executeParalel(selectedItems.toArray(new FileItem[0]));
	}

	/**
	 * Deletes each file in the background and publishes only the ones actually deleted. The UI
	 * thread then drops them from AppMan and from the selected total. Files that fail to delete
	 * stay listed and checked. The result is the count of deleted files, shown in a toast.
	 */
	class ApkFileTask extends AsyncTaskCompat<FileItem, FileItem, Integer> {

		@Override
		protected Integer doInBackground(FileItem... params) {
			int success = 0;
			for (FileItem item : params) {
				if (item.getFile().delete()) {
					publishProgress(item);
					success++;
				}
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(FileItem... values) {
			try {
				FileItem file = values[0];
				AppMan.get(mContext).removeApkFile(file);

				// The size is subtracted only if the file was counted as checked, so mSelectedSize
				// stays equal to the total size of the checked files.
				if (file.isChecked) {
					mSelectedSize -= file.getSize();
				}

				notifyDataChanged();
			} catch (Throwable e) {

			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				Toast.makeText(mContext,
						getString(R.string.file_deleted_, result),
						Toast.LENGTH_SHORT).show();
			} catch (Throwable e) {

			}
		}

	}

	/**
	 * Handles the selection options in the menu and returns true for every item.
	 */
	public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_select_redundant) {
			selectRedundantApks();
		} else if (itemId == R.id.menu_select_old) {
			selectOldApks();
		}
		return true;
	}

	/**
	 * Marks duplicate APKs: the key is package plus versionCode, the first file with a key is kept
	 * and later ones are checked. For example, three files of com.a with versionCode 5 share the
	 * key "com.a5", so two get checked. mSelectedSize is rebuilt from zero and also counts files
	 * that were checked before.
	 */
	private void selectRedundantApks() {
		AsyncTaskCompat<Void, FileItem, Void> task = new AsyncTaskCompat<Void, FileItem, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HashMap<String, FileItem> map = new HashMap<String, FileItem>();
				mSelectedSize = 0;
				for (FileItem file : mAm.getApks()) {
					String key = file.getPkg() + file.versionCode;
					if (map.containsKey(key)) {
						file.isChecked = true;
						publishProgress(file);
					} else {
						map.put(key, file);
					}
					if (file.isChecked) {
						mSelectedSize += file.getSize();
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(FileItem... values) {
				// Each published file redraws the rows and updates the delete button's label.
				notifyDataChanged();
			}

		};
		task.executeParalel();
	}

	private void selectOldApks() {
		AsyncTaskCompat<Void, FileItem, Void> task = new AsyncTaskCompat<Void, FileItem, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Rebuilt from zero while checking old-version files. Files that were already
				// checked are counted too, so the total covers the whole selection.
				mSelectedSize = 0;
				for (FileItem file : mAm.getApks()) {
					// state 1: older than the installed version
					if (file.getState() == 1) {
						file.isChecked = true;
						publishProgress(file);
					}
					if (file.isChecked) {
						mSelectedSize += file.getSize();
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(FileItem... values) {
				notifyDataChanged();
			}

		};
		task.executeParalel();
	}

	/**
	 * Total bytes of checked APKs. Check box clicks, the two selection tasks and deletions change
	 * it, and selecteNone resets it.
	 */
	long mSelectedSize = 0;

	/**
	 * Redraws the rows and then shows the delete button only when bytes are selected. For example,
	 * checking files of 3 MB and 5 MB labels it as delete followed by the formatted 8 MB in
	 * parentheses. At zero it is hidden and its plain label restored.
	 */
	protected void notifyDataChanged() {
		mAdapter.notifyDataSetChanged();

		if (mSelectedSize <= 0) {
			mButtonDelete.setVisibility(View.GONE);
			mButtonDelete.setText(R.string.delete);
		} else {
			mButtonDelete.setVisibility(View.VISIBLE);
			String text = getString(R.string.delete) + " ("
					+ Formatter.formatFileSize(getActivity(), mSelectedSize)
					+ ")";
			mButtonDelete.setText(text);

		}
	}

	@Override
	protected int getMenuResId() {
		// Options menu resource that BaseFragment inflates for this screen.
		return R.menu.menu_appman_installer_option;
	}

	/**
	 * Uses the view holder pattern. Both the size text and the check box toggle the row's
	 * selection through this adapter's onClick.
	 */
	class MyAdapter extends ArrayAdapter<FileItem> implements
			View.OnClickListener {
		private DateFormat FORMATTER = SimpleDateFormat.getDateInstance(
				SimpleDateFormat.MEDIUM);

		private LayoutInflater mInflater;

		public MyAdapter(ArrayList<FileItem> data) {
			super(getActivity().getApplicationContext(), data);
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FileItemHolder holder;
			// Views are inflated only when no recycled view is given. The holder is kept in the
			// view's tag so recycled rows skip findViewById.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_installer, null);
				holder = new FileItemHolder();

				holder.mIcon = (ImageView) v.findViewById(R.id.item_icon);
				holder.mName = (TextView) v.findViewById(R.id.item_name);
				holder.mCheck = (CheckBox) v.findViewById(R.id.check);
				// The program's rows, which share the layout, hide it.
				holder.mCheck.setVisibility(View.VISIBLE);
				holder.mSize = (TextView) v.findViewById(R.id.item_size);
				holder.mState = (TextView) v.findViewById(R.id.item_state);
				holder.mSize.setOnClickListener(this);
				holder.mCheck.setOnClickListener(this);
				v.setTag(holder);
			} else {
				holder = (FileItemHolder) v.getTag();
			}
			FileItem item = getItem(position);
			Drawable icon = item.getIcon();
			// Files without an icon show the default app drawable.
			if (icon == null) {
				holder.mIcon.setImageResource(R.drawable.app);
			} else {
				holder.mIcon.setImageDrawable(item.getIcon());
			}
			holder.mName.setText(item.getName());
			holder.mSize.setText(Formatter.formatFileSize(mContext,
					item.getSize()));
			// Each row's item is stored on the size and check views so onClick knows which item
			// was tapped.
			holder.mSize.setTag(item);
			holder.mCheck.setTag(item);
			holder.mCheck.setChecked(item.isChecked);
			// States 1 to 4 map to the older, current, newer and not-installed labels, each with
			// its own colour.
			switch (item.getState()) {
			case 1:
				holder.mState.setText(R.string.apk_file_state_older);
				holder.mState.setTextColor(mContext.getResources().getColor(
						R.color.apk_file_state_older));

				break;
			case 2:
				holder.mState.setText(R.string.apk_file_state_current);
				holder.mState.setTextColor(mContext.getResources().getColor(
						R.color.apk_file_state_current));
				break;
			case 3:
				holder.mState.setText(R.string.apk_file_state_newer);
				holder.mState.setTextColor(mContext.getResources().getColor(
						R.color.apk_file_state_newer));
				break;
			case 4:
				holder.mState.setText(R.string.apk_file_state_not_install);
				holder.mState.setTextColor(mContext.getResources().getColor(
						R.color.apk_file_state_not_install));
				break;
			}

			return v;
		}

		@Override
		public void onClick(View v) {
			FileItem item = (FileItem) v.getTag();
			item.isChecked = !item.isChecked;

			if (item.isChecked) {
				mSelectedSize += item.getSize();
			} else {
				mSelectedSize -= item.getSize();
			}

			notifyDataChanged();
		}

	}

	/**
	 * Sorts by name, ignoring case. Null items, or a null first name, compare as equal.
	 */
	class NameComparatorAz implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}
			if (apkFileItem.getName() != null) {
				return apkFileItem.getName().compareToIgnoreCase(
						apkFileItem2.getName());
			}
			return 0;
		}
	}

	/**
	 * Same as the name sort with the sign flipped, giving Z to A.
	 */
	class NameComparatorZa implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}
			if (apkFileItem.getName() != null) {
				return -apkFileItem.getName().compareToIgnoreCase(
						apkFileItem2.getName());
			}
			return 0;
		}
	}

	/**
	 * Orders smaller files first, using the byte difference cast to int.
	 */
	class SizeComparator09 implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}

			return (int) (apkFileItem.getSize() - apkFileItem2.getSize());
		}
	}

	/**
	 * Orders larger files first. It is the comparator for sort preference 1.
	 */
	class SizeComparator90 implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}

			return -(int) (apkFileItem.getSize() - apkFileItem2.getSize());
		}
	}

	/**
	 * Orders higher states first: comparing state 1 with state 4 gives 4 - 1 = 3, so the state-4
	 * file comes before the state-1 file. It is the comparator for sort preference 2.
	 */
	class StateComparatorP implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}

			return (apkFileItem2.getState() - apkFileItem.getState());
		}
	}

	/**
	 * Negates the state sort, so lower states come first.
	 */
	class StateComparatorM implements Comparator<FileItem> {

		@Override
		public int compare(FileItem apkFileItem, FileItem apkFileItem2) {
			if (apkFileItem == null || apkFileItem2 == null) {
				return 0;
			}

			return -(apkFileItem2.getState() - apkFileItem.getState());
		}
	}

	/**
	 * Holds one row's views so getView can refill a recycled row without looking them up again.
	 */
	public static class FileItemHolder {
		public ImageView mIcon;
		public TextView mName;
		public TextView mSize;
		public CheckBox mCheck;
		public TextView mState;

	}
}
