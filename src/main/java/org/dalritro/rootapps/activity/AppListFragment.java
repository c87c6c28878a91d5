/*
 * Shows the apps stored by DbHelper as a list that the user can filter by category, sort, search
 * by text and uninstall one at a time or in batches. Every stored app is kept in mAllData, and
 * filteredApps refills mData, the list the adapter shows, from it in place. onCreate loads the
 * data and starts a background task that brings each app's frozen state and source path in line
 * with PackageManager. onCreateView builds the views, and onActivityCreated then creates the
 * adapter and runs the first filter. Picking an app either toggles its check mark in batch mode or
 * opens its details, in a side pane or in ItemDetailActivity. Results from setup, uninstall and
 * detail screens come back through onActivityResult, which updates the database and both lists.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.common.actionbar.ActionBar;
import com.mivavan.common.activity.HtmlViewerActivity;
import com.mivavan.common.dialog.AdDialog;
import com.mivavan.common.quickactions.AdvancedQuickAction;
import com.mivavan.store.ui.MivaVanStoreActivity;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.AppListAdapter;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorZA;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator09;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;
import org.valvidex.toolkit.root.SystemCmd;
import org.valvidex.toolkit.root.SystemCmdException;

public class AppListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	static public int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	/**
	 * Request codes must stay distinct because onActivityResult dispatches on them. UNINSTALL_APPS
	 * and UNINSTALL_APP are tested before the result code.
	 */
	public static final int ACTIVITY_ITEM = 200;
	protected static final int ACTIVITY_CHANGE_ICON_BUILDIN = 100;
	protected static final int ACTIVITY_CHANGE_ICON_APPS = 101;
	protected static final int ACTIVITY_CHANGE_ICON_GALLERY = 102;
	/**
	 * Set when the details open as their own activity. The result is handled after the switch in
	 * onActivityResult, which copies the returned state onto the list item.
	 */
	protected static final int ITEM_DETAIL_ACTIVITY = 1;
	protected static final int ACTIVITY_NEW_GROUP = 2;
	/**
	 * The app last clicked or sent to the uninstaller. It is saved and restored with the instance
	 * state, and onActivityResult reads it for UNINSTALL_APP.
	 */
	private App mCurCheckItem = null;
	/**
	 * Adapter position of mCurCheckItem. Item-detail results are copied onto the item at this
	 * position, and the dual-pane list checks it.
	 */
	private int mCurCheckPosition = 0;
	/**
	 * The adapter holds this same list instance, so filtering clears and refills it rather than
	 * assigning a new list. It stays null if loading failed in onCreate.
	 */
	protected ArrayList<App> mData;
	protected ListView mListView;
	/**
	 * True only when the host activity has a visible detail frame; worked out in
	 * onActivityCreated.
	 */
	protected boolean mDualPane;
	private ItemDetailActivity.ItemDetailFragment details = null;
	protected AppListAdapter mAdapter;
	protected AdvancedQuickAction mFilterPopupWindow;
	private EditText mEditTextFilter;

	private static final int UNINSTALL_APP = 300;
	private static final int UNINSTALL_APPS = 301;
	/**
	 * The saved filter choice. Batch mode overrides it in filteredApps without changing it, so
	 * leaving batch mode brings the chosen filter back.
	 */
	private int mFilterApps = FILTER_APPS_ALL;
	protected static final int ACTIVITY_SETUP = 104;
	private DbHelper mHelper;
	private PackageManager mPm;
	/**
	 * Every stored app from DbHelper; mData is always refilled from it. It is null when the
	 * database load threw in onCreate.
	 */
	private ArrayList<App> mAllData;
	private ImageView mFilterAppView;
	private boolean mBatchMode = false;
	/**
	 * Set when anything in the onCreate load throws; onCreateView then shows the SD card error
	 * layout instead of the list.
	 */
	private boolean mMaybeSDCardProblem;
	private View mFilterBar;
	private View mToolbarBatch;
	/**
	 * Whether the search bar is shown. It is reset to hidden each time the view is created.
	 */
	private boolean mIsShowFilter;
	/**
	 * These values are stored through Settings.setAppFilter and read back in onCreate, so they
	 * must stay stable. They need not be contiguous, because each is matched by value in a switch.
	 */
	public static final int FILTER_APPS_ALL = 0;
	public static final int FILTER_APPS_THIRD_PARTY = 2;
	public static final int FILTER_APPS_SDCARD = 3;
	public static final int FILTER_APPS_SYSTEM = 6;
	public static final int FILTER_APPS_BACKUP = 7;
	public static final int FILTER_APPS_FREEZE = 8;

	private View mBatchView;
	/**
	 * Sort order handed to the adapter after every refilter; the four sort options in the popup
	 * replace it.
	 */
	private Comparator<App> mComparator = new AppSizeComparator90();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		mPm = getActivity().getPackageManager();
		// Any Throwable here, from settings, the database or the setup check, leaves mHelper null
		// and flags the SD card problem. If it happens before mData is assigned, mData stays null,
		// and onActivityCreated and filteredApps then skip all list work.
		try {
			mFilterApps = Settings.getAppFilter(getActivity());
			mBatchMode = Settings.getBatchMode(getActivity());
			mHelper = DbHelper.getInstance(getActivity());
			mAllData = mHelper.queryApps(null);
			mData = new ArrayList<App>();
			checkImport(); 
			mMaybeSDCardProblem = false;
		} catch (Throwable e) {
			mHelper = null;
			mMaybeSDCardProblem = true;
			e.printStackTrace();
		}
		
		// The task gets a copy of the list, so its loop does not walk the same ArrayList that
		// removeApp changes on the UI thread. The App objects inside are shared, so the task's
		// state changes still show in the list. When loading failed it receives null and does
		// nothing.
		new LoadEnableSettingTask().execute(mAllData != null ? new ArrayList<App>(mAllData) : null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		View v = null; 
		// The error layout has none of the list or toolbar views, so everything below is skipped
		// and mListView stays null.
		if(mMaybeSDCardProblem) {
			v = inflater.inflate(R.layout.sdcard_error, null);
		}else{
			v = inflater.inflate(R.layout.itemlist_fragment, null);
			setupActionBar(v);
			
			LinearLayout viewAdContainer = (LinearLayout) v.findViewById(R.id.ad_container);
			AdUtil.setup(getActivity(), viewAdContainer, true);
			
			mIsShowFilter = false;

			mFilterBar = v.findViewById(R.id.filter_bar);
			mToolbarBatch = v.findViewById(R.id.toolbar_batchmode);
			v.findViewById(R.id.btn_clear).setOnClickListener(this);
			v.findViewById(R.id.btn_uninstall_selected_apps).setOnClickListener(this);
			v.findViewById(R.id.btn_cancel).setOnClickListener(this);
			// Called before createHeaderView, while mEditTextFilter is still null. That works only
			// because mIsShowFilter is false here, and the hide branch touches just mFilterBar.
			refreshFilterBar();
			createHeaderView(v);
			mListView = (ListView) v.findViewById(android.R.id.list);
			mListView.setEmptyView(v.findViewById(R.id.empty));
			
			mListView.setOnItemClickListener(this);
			

			registerForContextMenu(mListView);
		}
		return v;
	}

	private void setupActionBar(View v) {
		ActionBar actionBar = (ActionBar) v.findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.app_name);

		// Add Action
		ActionBar.Action filterAction = new ActionBar.Action() {

			// Picks the icon for the saved filter when the action is first built; filteredApps
			// later sets the icon directly on mFilterAppView. Unknown values fall back to the
			// all-apps icon.
			@Override
			public int getDrawable() {
				int resId;
				switch(mFilterApps){
				case FILTER_APPS_THIRD_PARTY:
					resId = R.drawable.ic_filter_3rd;
					break;
				case FILTER_APPS_SDCARD:
					resId = R.drawable.ic_filter_sd;
					break;
				case FILTER_APPS_SYSTEM:
					resId = R.drawable.ic_filter_sys;
					break;
				case FILTER_APPS_BACKUP:
					resId = R.drawable.ic_filter_bak;
					break;
				case FILTER_APPS_FREEZE:
					resId = R.drawable.ic_filter_fro;
					break;
				case FILTER_APPS_ALL:
				default:
					resId = R.drawable.ic_filter_all;
					break;
				}
				return resId;
			}

			@Override
			public void performAction(View view) {
				
				// The popup is built once and reused; its options are handled in onClick.
				mFilterPopupWindow = getFilterPopupWindow();
				mFilterPopupWindow.show(view);
			}

		};
		mFilterAppView = (ImageView) actionBar.addAction(filterAction);
		
		ActionBar.Action batchAction = new ActionBar.Action() {
			
			@Override
			public void performAction(View view) {
				// Toggling batch mode saves it and refilters. filteredApps then forces the
				// third-party filter and shows or hides the batch toolbar.
				mBatchMode = !mBatchMode;

				view.setSelected(mBatchMode);

				Settings.setBatchMode(getActivity(), mBatchMode);
				
				
				filteredApps();
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.button_batch;
			}
		};
		
		mBatchView = actionBar.addAction(batchAction);
		mBatchView.setSelected(mBatchMode);
		
		ActionBar.Action apkAction = new ActionBar.IntentAction(
				getActivity(),
				new Intent(getActivity(), ApkSearchActivity.class),
				R.drawable.ic_apk);
		
		actionBar.addAction(apkAction);
		
		ActionBar.Action searchAction = new ActionBar.Action() {
			
			@Override
			public void performAction(View view) {
				mIsShowFilter = true;
				refreshFilterBar();
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.ic_search;
			}
		};
		
		actionBar.addAction(searchAction);
		
		if(AdUtil.hasAd()){
			// Picks one of five entries once for the life of this action bar, so the icon and the
			// action it runs always agree. For example, random 0.4567 gives 456, and 456 % 5 = 1,
			// which selects the secret box entry. The numbers 0 to 999 split evenly over the five
			// results.
			final int index = ((int)(Math.random() * 1000)) % 5;
			
			ActionBar.Action storeAction = new ActionBar.Action() {
				
				@Override
				public void performAction(View view) {
					switch(index){
					case 0:
						onAppGuard();
						break;
					case 1:
						onSecretBox();
						break;
					case 2:
						onExplorer();
						break;
					case 3:
						onBlacklist();
						break;
					default:
						onFireWallApp();
						break;
					}
				}
				
				@Override
				public int getDrawable() {
					int resId;
					switch(index){
					case 0:
						resId = R.drawable.ic_appguard;
						break;
					case 1:
						resId = R.drawable.ic_secretbox;
						break;
					case 2:
						resId = R.drawable.ic_explorer;
						break;
					case 3:
						resId = R.drawable.ic_blacklist;
						break;
					default:
						resId = R.drawable.ic_firewall;
						break;
					}
					return resId;
				}
			};
			
			actionBar.addAction(storeAction);
		}
	}


	
	/**
	 * This and the four handlers after it each pass a label, a description, an icon and a package
	 * string resource to AdDialog.launchOrShowApp; they differ only in those resources.
	 */
	protected void onBlacklist() {
		AdDialog.launchOrShowApp(getActivity(), 
				R.string.blacklist_label,
				R.string.blacklist_desc,
				R.drawable.ic_blacklist,
				R.string.blacklist_pkg);
		
	}

	protected void onExplorer() {
		AdDialog.launchOrShowApp(getActivity(), 
				R.string.explorer_label,
				R.string.explorer_desc,
				R.drawable.ic_explorer,
				R.string.explorer_pkg);
	}

	protected void onSecretBox() {
		AdDialog.launchOrShowApp(getActivity(), 
				R.string.secret_box,
				R.string.secret_box_desc,
				R.drawable.ic_secretbox,
				R.string.secret_box_pkg);
	}

	protected void onAppGuard() {
		AdDialog.launchOrShowApp(getActivity(), 
				R.string.ultimate_app_guard_label,
				R.string.ultimate_app_guard_desc,
				R.drawable.ic_appguard,
				R.string.ultimate_app_guard_pkg);
	}
	
	protected void onFireWallApp() {
		AdDialog.launchOrShowApp(getActivity(), 
				R.string.firewall_app_title,
				R.string.firewall_app_sum,
				R.drawable.ic_firewall,
				R.string.firewall_app_pkg);
	}

	protected void onStore() {
		MivaVanStoreActivity.show(getActivity());	
	}

	private void checkImport() {
		// When the flag is unset (default false), SetupActivity is started; its result comes back
		// as ACTIVITY_SETUP.
		boolean check = Settings.getPreferences(getActivity()).getBoolean(SetupActivity.PREF_SCAN_APPS, false);
		if (!check) {
			Intent intent = new Intent(getActivity(), SetupActivity.class);
			startActivityForResult(intent, ACTIVITY_SETUP);
		}

	}

	public App getCurCheckItem() {
		return mCurCheckItem;
	}
	
	public int getCurCheckPosition() {
		return mCurCheckPosition;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);
		// The store and buy-pro entries are shown only when AdUtil.hasAd() is true.
		menu.findItem(R.id.menu_store).setVisible(AdUtil.hasAd());
		menu.findItem(R.id.menu_buy_pro).setVisible(AdUtil.hasAd());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch ends by returning true, even for ids not listed here, so each selection
		// counts as handled.
		int id = item.getItemId();
		if (id == R.id.menu_rescan_apps) {
			// Clears the same flag that checkImport reads, then starts setup; the result is
			// handled under ACTIVITY_SETUP.
			SetupActivity.setPrefValue(getActivity(), SetupActivity.PREF_SCAN_APPS, false);
			Intent setupActivity = new Intent(getActivity(), SetupActivity.class);
			startActivityForResult(setupActivity, ACTIVITY_SETUP);		
		} else if (id == R.id.menu_setting) {
			Intent settings = new Intent(getActivity(), Settings.class);
			startActivity(settings);
		} else if (id == R.id.menu_store) {
			onStore();
		} else if (id == R.id.menu_buy_pro) {
			Util.onMarketAppLaunch(getActivity(), getString(R.string.pro_package));
		} else if (id == R.id.menu_contact_dev) {
			// startActivity throws ActivityNotFoundException when no app handles the intent; each
			// of these try blocks only logs that.
			try {
				Intent mailIntent = Util.sendEmailIntent(
						"support@mail.example", 
						getString(R.string.contact_email_subject), 
						Util.getSysInfo(getActivity()));
				startActivity(mailIntent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (id == R.id.menu_troubleshooting) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						   Uri.parse(getString(R.string.troubleshooting_url)));
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (id == R.id.menu_removable_apps) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						   Uri.parse(getString(R.string.removable_apps_url)));
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (id == R.id.menu_update_superuser) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						   Uri.parse(getString(R.string.super_user_url)));
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (id == R.id.menu_info) {
			HtmlViewerActivity.showActivity(getActivity(), R.raw.change_logs);
		} else if (id == R.id.menu_feedback) {
			Util.onMarketAppLaunch(getActivity(),  getActivity().getPackageName());
		} else if (id == R.id.menu_defrost_alls) {
			defrostAll();
		}

		return true;
	}

	private void defrostAll() {
		// The activity is read once and used by the dialog callback. When the fragment is detached
		// it is null and nothing is shown.
		final Activity context = getActivity();
		if(context != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog cannot be cancelled, so the user must answer yes or no.
			builder.setMessage(R.string.defrost_alls_msg)
				   .setCancelable(false)
				   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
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

	protected void onDefrostAll(Context context) {
		SystemCmd cmd;
		// A SystemCmdException from the constructor or from the call is shown as a toast.
		try {
			cmd = new SystemCmd(context);				
			cmd.enableAllThenReboot();
		} catch (SystemCmdException e) {
			Toast.makeText(context, R.string.defrost_alls_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Needs mAdapter, mToolbarBatch, mBatchView and mFilterAppView to be set. That is why it first
	 * runs in onActivityCreated, after the adapter exists, and returns early when the data never
	 * loaded.
	 */
	void filteredApps() {
		if(mAllData == null || mData == null){
			return;
		}
		
		int filterApps = mFilterApps;
		// Batch mode always works on the third-party list and shows the batch toolbar; normal mode
		// hides the toolbar.
		if(mBatchMode){
			filterApps = AppListFragment.FILTER_APPS_THIRD_PARTY;
			mAdapter.setBatchMode(mBatchMode);
			mToolbarBatch.setVisibility(View.VISIBLE);
		}else{
			mAdapter.setBatchMode(mBatchMode);
			mToolbarBatch.setVisibility(View.GONE);
		}
		mBatchView.setSelected(mBatchMode);
		
		// Each branch clears mData, copies the matching apps from mAllData, updates the filter
		// icon and hands the current comparator back to the adapter.
		switch(filterApps){
		case FILTER_APPS_FREEZE:
			mData.clear();
			for(App app : mAllData){
				if(app.isFrozen()){
					mData.add(app);
				}
			}
			mFilterAppView.setImageResource(R.drawable.ic_filter_fro);
			mAdapter.setComparator(mComparator);
			break;
		case FILTER_APPS_BACKUP:
			mData.clear();
			for(App app : mAllData){
				if(app.isBackup()){
					mData.add(app);
				}
			}
			mFilterAppView.setImageResource(R.drawable.ic_filter_bak);
			mAdapter.setComparator(mComparator);
			break;
		case FILTER_APPS_SDCARD:
			mData.clear();
			for(App app : mAllData){
				// FLAG_EXTERNAL_STORAGE is set for apps installed on external storage.
				if((app.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0){
					mData.add(app);
				}
			}
			mFilterAppView.setImageResource(R.drawable.ic_filter_sd);
			mAdapter.setComparator(mComparator);
			break;
		case FILTER_APPS_SYSTEM:
			mData.clear();
			for(App app : mAllData){
				if((app.getFlags() & ApplicationInfo.FLAG_SYSTEM) != 0){
					mData.add(app);
				}
			}
			mFilterAppView.setImageResource(R.drawable.ic_filter_sys);
			mAdapter.setComparator(mComparator);
			break;
		case FILTER_APPS_THIRD_PARTY:
			mData.clear();
			for(App app : mAllData){
				// Updated system apps count as third party. For example, flags
				// FLAG_SYSTEM|FLAG_UPDATED_SYSTEM_APP pass this first test, FLAG_SYSTEM alone is
				// excluded by the next one, and flags 0 are included.
				if((app.getFlags() & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){
					mData.add(app);
					continue;
				}
				if((app.getFlags() & (ApplicationInfo.FLAG_SYSTEM)) == 0){
					mData.add(app);
				}
			}
			mFilterAppView.setImageResource(R.drawable.ic_filter_3rd);
			mAdapter.setComparator(mComparator);
			break;
		case FILTER_APPS_ALL:
		default:
			mData.clear();
			mData.addAll(mAllData);
			mFilterAppView.setImageResource(R.drawable.ic_filter_all);
			mAdapter.setComparator(mComparator);
			break;
		}
		
	}
	
	private void notifyDataChanged() {
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Uses getActivity(), so it must only run while the fragment is attached.
	 */
	private void refreshFilterBar() {
		if(mIsShowFilter){
			mFilterBar.setVisibility(View.VISIBLE);
			// Showing the bar also asks for the soft keyboard on the search field; hiding it
			// closes the keyboard using the bar's window token.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditTextFilter, InputMethodManager.SHOW_IMPLICIT);
		}else{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mFilterBar.getWindowToken(), 0);
			mFilterBar.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Android's Filter.filter runs the filtering off the UI thread and publishes the result later;
	 * before the adapter exists, the text is ignored.
	 */
	protected void doFilter(CharSequence s) {
		if(mAdapter != null){
			mAdapter.getFilter().filter(s);
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both are null after a failed load or when the error layout was inflated. The list then
		// gets no adapter and is never filtered.
		if (mData != null && mListView != null) {
			mAdapter = new AppListAdapter(this,	mData);
				
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			filteredApps();
		}

		// Check for dual-pane mode.
		View detailsFrame = getActivity().findViewById(R.id.item_detail_activity);
		// Dual pane means the activity's layout has a visible detail frame next to this list.
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckItem = savedInstanceState.getParcelable(ItemDetailActivity.ITEM);
			mCurCheckPosition = savedInstanceState.getInt(ItemDetailActivity.POSITION);
		}

		// Shows the restored selection in the side pane. showDetails does nothing while
		// mCurCheckItem is null.
		if (mDualPane) {
			// Make sure our UI is in the correct state.
			showDetails();
		} 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mCurCheckItem may be null here, which is stored as null and read back as null.
		outState.putInt(ItemDetailActivity.POSITION, mCurCheckPosition);
		outState.putParcelable(ItemDetailActivity.ITEM, mCurCheckItem);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In batch mode a tap only toggles the app's check mark and redraws the list; otherwise it
		// opens the details.
		if (position != ListView.INVALID_POSITION) {
			mCurCheckPosition = position;
			mCurCheckItem = (App) parent.getItemAtPosition(position);
			
			if(mBatchMode){
				mCurCheckItem.setChecked(!mCurCheckItem.isChecked());
				notifyDataChanged();
			}else{
				showDetails();
			}
		}
		
	}

	/**
	 * Only apps that report shouldBeRemove are deleted, first from the database and then from both
	 * lists. Needs mHelper to be non-null.
	 */
	public void maybeRemoveApp(App app){
		if(app.shouldBeRemove(getActivity())){
			mHelper.removeApp(app.getPackage());
			removeApp(app);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every uninstall started by a batch returns with this code. Each pass rechecks all
		// checked apps against the installed packages, so an app is marked deleted only once its
		// package is gone.
		if (requestCode == UNINSTALL_APPS) {
			try {
				for (App app : mData) {
					if (app.isChecked() && !Util.hasPackage(getActivity(), app.getPackage())) {
						app.removeState(App.STATE_FREEZE);
						app.addState(App.STATE_DELETE);
						maybeRemoveApp(app);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (requestCode == UNINSTALL_APP) {
			// A row's own uninstall likewise: the uninstaller sets no item extra.
			if (mCurCheckItem != null && !Util.hasPackage(getActivity(), mCurCheckItem.getPackage())) {
				mCurCheckItem.removeState(App.STATE_FREEZE);
				mCurCheckItem.addState(App.STATE_DELETE);
				maybeRemoveApp(mCurCheckItem);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ITEM_DETAIL_ACTIVITY:
					break;
				case ACTIVITY_SETUP:
					// When AdUtil.hasAd() is false and the package named by R.string.free_package
					// is installed, offers to uninstall that package.
					if (!(AdUtil.hasAd()) && Util.hasPackage(getActivity(), getString(R.string.free_package))){
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        	Uri packageURI = Uri.fromParts("package", getString(R.string.free_package), null);
						        	Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
						        	startActivity(intent);
						        	break;

						        case DialogInterface.BUTTON_NEGATIVE:
						            //No button clicked
						            break;
						        }
						    }
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.free_package_msg)
						    .setPositiveButton(R.string.yes, dialogClickListener)
						    .setNegativeButton(R.string.no, dialogClickListener).show();
					}
					// mHelper is null when the load in onCreate failed, so it is fetched again
					// here.
					if(mHelper == null){
						mHelper = DbHelper.getInstance(getActivity());
					}
					// The rescan result replaces the visible list with every stored app, with no
					// filter applied; the filters read mAllData, so it takes the new apps too.
					ArrayList<App> apps = mHelper.queryApps(null);
					if (apps != null && mData != null) {
						mAllData = apps;
						mData.clear();
						mData.addAll(apps);
						notifyDataChanged();
					} 
					// Returns early so the item-detail handling below runs only for
					// ITEM_DETAIL_ACTIVITY.
					super.onActivityResult(requestCode, resultCode, data);
					return;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					return;
			}

			// Reached for ITEM_DETAIL_ACTIVITY results. The returned item's backup paths, backup
			// date and state are copied onto the list's own item at mCurCheckPosition, so the list
			// keeps its instance. The bounds check covers a list that has shrunk in the meantime.
			App newitem = (App) data.getParcelableExtra(ItemDetailActivity.ITEM);
			int count = mAdapter.getCount();
			if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
				App item = mAdapter.getItem(mCurCheckPosition);
				item.setBackupPaths(newitem.getBackupPaths());
				item.setBackupDate(newitem.getBackupDate());
				item.setState(newitem.getState());
				maybeRemoveApp(item);
				
				notifyDataChanged();
			}

			// When the detail screen returns the STOP extra as true, the host activity finishes.
			// getActivity() is checked because the fragment may already be detached.
			Boolean stop = data.getBooleanExtra(ItemDetailActivity.STOP,
							false);
			if (stop != null && stop && getActivity() != null) {
				getActivity().finish();
			}
		}
		// Reached for item-detail results and for every result that is not RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing before the adapter exists; same effect as notifyDataChanged.
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes from both lists, because mData holds a subset of mAllData; then refreshes the
	 * adapter. A null app is ignored.
	 */
	public void removeApp(App app) {
		if(app != null){
			if(mAllData != null){
				mAllData.remove(app);
			}
			
			if(mData != null){
				mData.remove(app);
			}
			
			notifyDataChanged();
		}
		
	}
	
	/**
	 * Guards mWorking and mToasted, which showDetails reads. While an action runs, the dual pane
	 * keeps its current detail fragment.
	 */
	Object lock = new Object();
	boolean mWorking = false;
	/**
	 * Marks an action as running. Until actionCompleted is called, dual-pane selections only show
	 * a processing toast.
	 */
	public void waitToActionCompleted() {
		synchronized (lock) {
			mWorking = true;
		}
		
	}

	/**
	 * Limits the processing toast to one per running action; actionCompleted clears it.
	 */
	boolean mToasted = false;
	public void actionCompleted() {
		synchronized (lock) {
			mWorking = false;
			mToasted = false;
		}
		
	}
	
	protected void showDetails() {
		if(mCurCheckItem != null){
			// Dual pane swaps a detail fragment into the frame, while single pane starts
			// ItemDetailActivity for a result.
			if (mDualPane) {
				// We can display everything in-place with fragments.
				// Have the list highlight this item and show the data.
				synchronized (lock) {
					// While an action is running the selection is not applied, and the toast is
					// shown only the first time.
					if(mWorking){
						if(!mToasted){
							DialogUtil.showToast(getActivity(), R.string.processing);
						}
						mToasted = true;
					}else{
						// Check what fragment is shown, replace if needed.
						mListView.setItemChecked(mCurCheckPosition, true);
						details = (ItemDetailActivity.ItemDetailFragment) 
							getFragmentManager().findFragmentById(R.id.item_detail_activity);
						
						// A new fragment is made only when none is shown or it shows a different
						// position, so tapping the same row again keeps the current one.
						if(details == null || details.getShownPosition() != mCurCheckPosition){
							// Make new fragment to show this selection.
							details = ItemDetailActivity.ItemDetailFragment.newInstance(this);
							
							// Execute a transaction, replacing
							// any existing fragment
							// with this one inside the frame.
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();
							ft.replace(R.id.item_detail_activity, details);  
							ft
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();
						}
						
						if (details != null) {
							// Set on the instance right away, since the commit above is applied
							// later.
							details.mIsDualPane = true;
						}
					}
				}
				
			} else {
				// Otherwise launch a new activity to display
				// the selected item.
				Intent intent = new Intent();
				intent.setClass(getActivity(), ItemDetailActivity.class);
				// The item and its position travel as extras; the edited item comes back under
				// ITEM in onActivityResult.
				intent.putExtra(ItemDetailActivity.ITEM, mCurCheckItem);
				intent.putExtra(ItemDetailActivity.POSITION, mCurCheckPosition);
				startActivityForResult(intent, ITEM_DETAIL_ACTIVITY);
			}
		}
	}

	protected void createHeaderView(View v) {
		v.findViewById(R.id.button_clear).setOnClickListener(this);
		mEditTextFilter = (EditText) v.findViewById(R.id.edittext_search);
		// Every keystroke passes the whole current text to doFilter.
		mEditTextFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doFilter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	private void onUninstall(App item, int requestCode) {
		if(item != null){
			// Saved so the UNINSTALL_APP result knows which app was targeted. In a batch each call
			// overwrites it, which is why UNINSTALL_APPS results scan the check marks instead.
			mCurCheckItem = item;
			// Uninstall the app through the package installer.
			Uri packageURI = Uri.parse("package:" + item.getPackage());
			// ACTION_DELETE with a package: URI opens the system uninstall screen for that
			// package.
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivityForResult(uninstallIntent, requestCode);
		}
			
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.app_delete){
			// The delete button carries its App in the view tag. In batch mode it toggles the
			// check mark instead of uninstalling.
			App item = (App) v.getTag();
			mCurCheckItem = item;
			if(mBatchMode){
				item.setChecked(!item.isChecked());
				notifyDataChanged();
			}else{
				onUninstall(item, UNINSTALL_APP);
			}
		}else if(v.getId() == R.id.action_all_apps){
			// Each filter option saves the choice, refilters and closes the popup.
			mFilterApps = FILTER_APPS_ALL;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_backup_apps){
			mFilterApps = FILTER_APPS_BACKUP;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_frozen_apps){
			mFilterApps = FILTER_APPS_FREEZE;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_sdcard_apps){
			mFilterApps = FILTER_APPS_SDCARD;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_system_apps){
			mFilterApps = FILTER_APPS_SYSTEM;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_third_party_apps){
			mFilterApps = FILTER_APPS_THIRD_PARTY;
			Settings.setAppFilter(getActivity(), mFilterApps);
			filteredApps();
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_sort_name_az){
			// Sort options only swap the comparator on the adapter; mData is not rebuilt.
			mComparator = new AppNameComparatorAZ();
			mAdapter.setComparator(mComparator);
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_sort_name_za){
			mComparator = new AppNameComparatorZA();
			mAdapter.setComparator(mComparator);
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_sort_size_09){
			mComparator = new AppSizeComparator09();
			mAdapter.setComparator(mComparator);
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.action_sort_size_90){
			mComparator = new AppSizeComparator90();
			mAdapter.setComparator(mComparator);
			mFilterPopupWindow.dismiss();
		}else if(v.getId() == R.id.btn_cancel){
			// Leaving batch mode saves it and refilters, which hides the batch toolbar and brings
			// back the saved filter.
			mBatchMode = false;

			Settings.setBatchMode(getActivity(), mBatchMode);
			
			
			filteredApps();
		}else if(v.getId() == R.id.btn_clear){
			// Clears the check marks only on the apps in the current filtered list.
			for (App app : mData) {
				app.setChecked(false);
			}
			notifyDataChanged();
		}else if(v.getId() == R.id.btn_uninstall_selected_apps){
			uninstallSelectedApps();
		}else if(v.getId() == R.id.button_clear){
			// Clearing the text also fires the text watcher, so the list filter resets to empty
			// before the bar is hidden.
			mEditTextFilter.setText("");
			mIsShowFilter = false;
			refreshFilterBar();
		}
	}

	private void uninstallSelectedApps() {
		// The checked apps are collected first, then one uninstall screen is started per app; each
		// returns as UNINSTALL_APPS.
		ArrayList<App> apps = new ArrayList<App>();
		for (App app : mData) {
			if (app.isChecked()) {
				apps.add(app);
			}
		}
		for (App app : apps) {
			onUninstall(app, UNINSTALL_APPS);
		}
	}
	
	AdvancedQuickAction getFilterPopupWindow() {
		// Built only once. Every filter and sort option is sent to this fragment's onClick.
		if (mFilterPopupWindow == null) {

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_filters, null);
			
			root.findViewById(R.id.action_all_apps).setOnClickListener(this);
			root.findViewById(R.id.action_third_party_apps).setOnClickListener(this);
			root.findViewById(R.id.action_system_apps).setOnClickListener(this);
			root.findViewById(R.id.action_backup_apps).setOnClickListener(this);
			root.findViewById(R.id.action_frozen_apps).setOnClickListener(this);
			root.findViewById(R.id.action_sdcard_apps).setOnClickListener(this);
			root.findViewById(R.id.action_sort_name_az).setOnClickListener(this);
			root.findViewById(R.id.action_sort_name_za).setOnClickListener(this);
			root.findViewById(R.id.action_sort_size_09).setOnClickListener(this);
			root.findViewById(R.id.action_sort_size_90).setOnClickListener(this);
			
			mFilterPopupWindow = new AdvancedQuickAction(getActivity(), root);
		}
		return mFilterPopupWindow;
	}
	
	/**
	 * Runs off the UI thread and changes the shared App objects in place. publishProgress asks the
	 * UI thread to redraw the list after each app that changed.
	 */
	class LoadEnableSettingTask extends AsyncTask<ArrayList<App>, Void, Void>{

		@Override
		protected Void doInBackground(ArrayList<App>... params) {
			ArrayList<App> apps = params[0];
			if(apps != null){
				for(App app : apps){
					try {
						// DISABLED and DISABLED_USER both count as frozen. For example, an app not
						// marked frozen whose setting is DISABLED_USER gains STATE_FREEZE; a
						// frozen app with any other setting loses it.
						int enableState = mPm.getApplicationEnabledSetting(app.getPackage());
						boolean change = false;
						if(!app.isFrozen() && (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED 
								|| enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)){
							app.addState(App.STATE_FREEZE);
							change = true;
						}else if(app.isFrozen() && (enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED 
								&& enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)){
							app.removeState(App.STATE_FREEZE);
							change = true;
						}
						
						// getApplicationInfo throws for a package that is no longer installed. The
						// catch below logs it and moves on to the next app.
						ApplicationInfo info = mPm.getApplicationInfo(app.getPackage(), 0);
						// When the installed path differs from the stored one, the new path is
						// saved to the database and the cached size is reset.
						if(info.sourceDir != null && !info.sourceDir.equals(app.getSourceDir())){
							app.setSourceDir(info.sourceDir);
							DbHelper.getInstance(getActivity()).insertOrUpdateApp(app);
							change = true;
							app.resetAppSize();
						}
						
						if(change){
							publishProgress();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread for each publishProgress call.
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
