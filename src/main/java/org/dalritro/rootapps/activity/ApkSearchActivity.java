/*
 * Shows a list of APK files from stored search results and lets the user install each one, copy it
 * into the system app folder with root, open its market page, or delete it. On a fresh start the
 * stored items are read from DbHelper, sorted and shown. A LoadApkInfoTask then fills in package
 * info item by item and, when it ends, starts a FileSearchTask over the same list, adapter and
 * progress bar. After that search, a second LoadApkInfoTask runs without searching. The single
 * list mData backs the adapter, is changed by these tasks and by ApkFileTask deletions, and is
 * handed to the next instance across configuration changes.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.utils.LocaleUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.dalritro.ad.AdUtil;
import org.dalritro.appwatcher.AppUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.activity.adapter.FileItemComparator;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.task.FileSearchTask;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Intents;
import org.dalritro.rootapps.utils.ShellInterface;
import org.valvidex.toolkit.root.SystemCmd;
import org.valvidex.toolkit.root.SystemCmd.Result;

public class ApkSearchActivity extends Activity implements OnItemClickListener, OnClickListener {

	/**
	 * The only action id ApkFileTask handles; the context menu's delete item uses it.
	 */
	private static final int TASK_DELETE_BACKUP = 4;

	private PackageManager pm;
	
	protected ListView mListView;

	private ProgressBar mProgress;

	private ItemAdapter mAdapter;

	private ArrayList<FileItem> mData;

	protected DbHelper mHelper;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		LocaleUtil.setLocale(this);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHelper = DbHelper.getInstance(this);
		setContentView(R.layout.filelist_activity);
		AdUtil.setup(this, (LinearLayout) findViewById(R.id.ad_container), true);

		mProgress = (ProgressBar) findViewById(R.id.progressBar1);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(findViewById(R.id.empty));

		// A long press on a row opens apk_menu through onCreateContextMenu and is handled in
		// onContextItemSelected.
		registerForContextMenu(mListView);

		// Either button may be absent from the layout, so each listener is attached only if its
		// view is found.
		View v = findViewById(R.id.button_close);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.button_shortcut);
		if (v != null) {
			v.setOnClickListener(this);
		}

		pm = getPackageManager();
		
		// After a configuration change this returns the list given by
		// onRetainNonConfigurationInstance, so the old entries are reused and neither the info
		// load nor the search runs again.
		final Object data = getLastNonConfigurationInstance();
		if (data == null) {
			// Fresh start: read the stored results, sort them with FileItemComparator, then start
			// the info load, which also chains the file search.
			mData = mHelper.queryFileSearch();
			Collections.sort(mData, new FileItemComparator());
			mAdapter = new ItemAdapter(getApplicationContext(), mData, R.layout.file_item);
			new LoadApkInfoTask(true).executeParalel();
		} else {
			// Unchecked cast; the only object this activity retains is mData.
			mData = (ArrayList<FileItem>) data;
			mAdapter = new ItemAdapter(getApplicationContext(), mData, R.layout.file_item);
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mData;
	}

	/**
	 * Any failure, such as no activity for the intent, is only printed, so callers carry on.
	 */
	protected void startItemIntent(Intent intent) {
		try {
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// Bounds check, since the list can shrink between opening the menu and picking an item.
		if (info.position >= 0 && info.position < mData.size()) {
			FileItem fi = mData.get(info.position);
			if (item.getItemId() == R.id.menu_install) {
				Intents.startInstallIntent(this, fi.getFile());
			} else if (item.getItemId() == R.id.menu_sys_install) {
				startSysInstallIntent(fi);
			} else if (item.getItemId() == R.id.menu_market_install) {
				// While AdUtil.hasAd() is true, the pro dialog is shown instead of the market
				// page; system install is gated the same way.
				if(AdUtil.hasAd()){
					DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
				}else{
					com.mivavan.about.Intents.startMarketAppActivity(this, fi.getPkg());
				}
			} else if (item.getItemId() == R.id.menu_delete) {
				// The file is deleted off the UI thread; ApkFileTask.onPostExecute then updates
				// the list, the database and the toast.
				new ApkFileTask(TASK_DELETE_BACKUP).executeParalel(fi.getFile().getAbsolutePath());
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0 && position < mData.size()) {
			FileItem item = mData.get(position);
			Intents.startInstallIntent(this, item.getFile());
		}
	}

	/**
	 * Copies the APK into /system/app with su. The target name comes from the archive's package,
	 * e.g. "com.example.app" gives "/system/app/com.example.app-5.apk". If the archive can't be
	 * parsed, the file's own name is used, e.g. "/system/app/foo.apk".
	 */
	private void startSysInstallIntent(final FileItem item) {
		if(AdUtil.hasAd()){
			DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
		}else{
			new AsyncTaskCompat<Void, Void, Integer>() {
				private boolean root;
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(ApkSearchActivity.this, "", "Loading. Please wait...", true);
					dialog.show();
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					int resultId;
					// root records which path ran, so onPostExecute knows whether the result
					// string takes the item name as a format argument.
					if (ShellInterface.isSuAvailable()) {
						root = true;
						try {
							String src = item.getFile().getAbsolutePath();
							PackageInfo info = getPackageManager().getPackageArchiveInfo(src, 0);
							String dest;
							if (info != null && info.packageName != null) {
								dest = "/system/app/" + info.packageName + "-5.apk";
							} else {
								dest = "/system/app/" + item.getFile().getName();
							}
							SystemCmd sh = new SystemCmd(getApplicationContext());
							Result result = sh.cp(src, dest);
							if (result == Result.OK) {
								// The package can be launched only when its name was read from the
								// archive.
								if (info != null && info.packageName != null) {
									AppUtil.lauchPackage(ApkSearchActivity.this, info.packageName);
								}
								resultId = R.string.sys_install_succcess;
							} else {
								resultId = R.string.sys_install_fail;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							resultId = R.string.sys_install_fail;
						}
					} else {
						root = false;
						resultId = R.string.su_error;
					}
					return resultId;
				}
				@Override
				protected void onPostExecute(Integer result) {
					if (dialog != null) {
						dialog.dismiss();
					}
					// The success and failure strings are formatted with the item's name; su_error
					// is shown as it stands.
					if (root) {
						Toast.makeText(ApkSearchActivity.this, getString(result, item.getName()), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ApkSearchActivity.this, result, Toast.LENGTH_LONG).show();
					}
				}
			}.executeParalel();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_close) {
			finish();
		} else if (v.getId() == R.id.button_shortcut) {
			//Shortcut Intent
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			// The shortcut reopens this activity in a new task, clears activities above it and
			// keeps it out of recents.
			shortcutIntent.setClass(this, ApkSearchActivity.class);
	        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);			
	        Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.apk_search));            
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_apk_search);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            // The shortcut is requested through the launcher's INSTALL_SHORTCUT broadcast; the
            // toast only confirms that the broadcast was sent.
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(installIntent);
            Toast.makeText(getApplicationContext(), R.string.shortcut_created, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * mId picks the action. mFile and messageId are set in doInBackground and read in
	 * onPostExecute, so each instance serves one execution.
	 */
	class ApkFileTask extends AsyncTaskCompat<String, Boolean, Boolean> {
		private int mId;
		private String mFile;
		private int messageId;

		public ApkFileTask(int id) {
			this.mId = id;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Any id other than TASK_DELETE_BACKUP returns null; onPostExecute unboxes the result
			// only in that case.
			Boolean rs = null;
			switch (mId) {
			case TASK_DELETE_BACKUP:
				mFile = params[0];
				rs = onDeleteBackupFile(params[0]);
				break;
			}
			return rs;
		}

		private Boolean onDeleteBackupFile(String file) {
			boolean res = new File(file).delete();
			if(res){
				messageId=R.string.backup_file_deleted;
			}
			else{
				messageId=R.string.apk_backup_delete_error;
			}
			// Checked again after delete: if the path is still a regular file, the delete counts
			// as failed whatever delete() returned.
			if(new File(file).isFile()){
				messageId=R.string.apk_backup_delete_error;
				res=false;
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgress.setVisibility(View.GONE);

			switch (mId) {
			case TASK_DELETE_BACKUP:
				showToast(messageId);
				if (result) {
					// The entry is removed by building a new FileItem for the same path, so this
					// relies on FileItem equality matching items by file.
					mData.remove(new FileItem(new File(mFile)));
					mHelper.removeFileSearch(mFile);
					mAdapter.notifyDataSetChanged();
				}
				break;			
			}
		}
	}

	public void showToast(int strid) {
		Toast.makeText(getApplicationContext(), strid, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs once per inflated row, not
	 * on every bind.
	 */
	public static class FileItemHolder {
		public TextView mName;
		public TextView mPath;
		public TextView mDate;
		public TextView mSize;
		public ImageView mIcon;
		public TextView mState;
	}

	static class ItemAdapter extends ArrayAdapter<FileItem> {

		private LayoutInflater mInflater;
		private int mItemLayout;

		/**
		 * Dates are shown in the default locale's medium style.
		 */
		private DateFormat FORMATTER = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

		public ItemAdapter(Context context, ArrayList<FileItem> objects, int itemLayout) {
			super(context, objects);

			mInflater = LayoutInflater.from(context);
			mItemLayout = itemLayout;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FileItemHolder holder;

			// A null v means no recycled row is available, so a new one is inflated and its holder
			// is built. Otherwise the recycled row's holder is reused.
			if (v == null) {
				v = mInflater.inflate(mItemLayout, null);
				holder = new FileItemHolder();

				holder.mIcon = (ImageView) v.findViewById(R.id.item_icon);
				holder.mName = (TextView) v.findViewById(R.id.item_name);
				holder.mPath = (TextView) v.findViewById(R.id.item_path);
				holder.mSize = (TextView) v.findViewById(R.id.item_size);
				holder.mDate = (TextView) v.findViewById(R.id.item_date);
				holder.mState = (TextView) v.findViewById(R.id.item_state);

				v.setTag(holder);
			} else {
				holder = (FileItemHolder) v.getTag();
			}

			FileItem item = getItem(position);
			Drawable icon = item.getIcon();
			// Items without an icon get the default app drawable.
			if (icon == null) {
				holder.mIcon.setImageResource(R.drawable.app);
			} else {
				holder.mIcon.setImageDrawable(item.getIcon());
			}
			holder.mName.setText(item.getName());
			holder.mPath.setText(item.getFile().getAbsolutePath());
			
			// New items are shown in magenta, all others in white.
			if (item.isNew()) {
				holder.mName.setTextColor(Color.MAGENTA);
			} else {
				holder.mName.setTextColor(Color.WHITE);
			}
			holder.mDate.setText(FORMATTER.format(new Date(item.getFile().lastModified())));
			holder.mSize.setText(Formatter.formatFileSize(mContext, item.getFile().length()));
			
			// state: 1 older, 2 current, 3 newer, 4 not installed
			switch (item.getState()) {
			case 1:
				holder.mState.setText(R.string.apk_file_state_older);
				holder.mState.setTextColor(mContext.getResources().getColor(R.color.apk_file_state_older));
				break;
			case 2:
				holder.mState.setText(R.string.apk_file_state_current);
				holder.mState.setTextColor(mContext.getResources().getColor(R.color.apk_file_state_current));
				break;
			case 3:
				holder.mState.setText(R.string.apk_file_state_newer);
				holder.mState.setTextColor(mContext.getResources().getColor(R.color.apk_file_state_newer));
				break;
			case 4:
				holder.mState.setText(R.string.apk_file_state_not_install);
				holder.mState.setTextColor(mContext.getResources().getColor(R.color.apk_file_state_not_install));
				break;
			}
			return v;
		}

	}
	
	/**
	 * mSearchFile decides whether this pass starts the file search when it ends. The chain is:
	 * info(true), then search, then info(false), then stop.
	 */
	class LoadApkInfoTask extends AsyncTaskCompat<Object, FileItem, Boolean> {

		private boolean mSearchFile;

		public LoadApkInfoTask(boolean searchFile) {
			mSearchFile = searchFile;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Size is read once, so items added after the loop starts are not visited in this
			// pass.
			int size = mData.size();
			for (int i = 0; i < size; i++) {
				try{
					FileItem item = mData.get(i);
					item.loadInfo(pm);
					// Publishes with no values; each call only refreshes the adapter on the UI
					// thread, so rows update as each item's info loads.
					publishProgress();
				}catch(Throwable t){
					// skip items whose info cannot be loaded
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(FileItem[] values) {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!mSearchFile) {
				return;
			}
			// The search gets the shared list, adapter and progress bar, so its results show in
			// this same list.
			new FileSearchTask(getApplicationContext(), mData, mAdapter, mProgress) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// This refers to the outer task's field, which is always true here because the
					// outer task returned early otherwise; the false pass ends the chain.
					if (mSearchFile) {
						new LoadApkInfoTask(false).executeParalel();
					}
				}
			}.executeParalel();
		}
	}
}
