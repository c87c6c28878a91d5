/*
 * Base fragment for list screens: it builds the options menu, connects the search box to
 * overridable hooks and sends menu items to handlers. onOptionsItemSelected handles the fixed
 * items and passes the rest to onMenuItemClick, which maps sort items to empty hooks that
 * subclasses override. Defrost-all goes through an ad check, then a yes/no dialog, then SystemCmd.
 * LoadEnableSettingTask runs on a background thread and updates App objects' frozen flag and
 * source path from the package manager.
 */
package com.belrolia.ru.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.mivavan.about.About;
import com.mivavan.common.recommedapps.IntentUtil;

import java.util.ArrayList;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.Settings;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;
import org.valvidex.toolkit.root.SystemCmd;

public class BaseFragment extends SherlockFragment implements CONST{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Needed so that onCreateOptionsMenu is called for this fragment; any Throwable is
			// only logged.
			setHasOptionsMenu(true);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Subclasses pick the menu through getMenuResId; the search item is optional, and without
		// it no search listeners are set.
		inflater.inflate(getMenuResId(), menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			// Kept in a field so the close and collapse listeners can reach the view later.
			mSearchView = (SearchView) searchItem.getActionView();
			if (mSearchView != null) {
				mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Returning false leaves submit to the SearchView's default handling;
						// filtering runs only from text changes.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						onSearchQueryTextChange(newText);
						return true;
					}
				});

				mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
					
					@Override
					public boolean onClose() {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						// Assumes the fragment is still attached, since getActivity is used
						// without a null check.
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
						onSearchClose();
						// Returning false lets the SearchView go on with its own close handling.
						return false;
					}
				});
				// In the action bar the box closes by collapsing, which the close listener never hears.
				searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					public boolean onMenuItemActionCollapse(MenuItem item) {
						mSearchView.setQuery("", false);
						onSearchClose();
						// Returning true allows the collapse to happen.
						return true;
					}
				});
			}
		}
	}
	

	private SearchView mSearchView;

	protected int getMenuResId() {
		return R.menu.menu_tab;
	}
	
	protected void onSearchQueryTextChange(String newText) {
		
	}
	
	protected void onSearchClose() {
		
	}
	
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		int itemId = item.getItemId();
        if (itemId == R.id.menu_buy_pro) {
        	Analytics.sendMainAction(getActivity(), "Buy Pro", "main menu");
        	Util.onMarketAppLaunch(getActivity(), getString(R.string.pro_package));
        } else if (itemId == R.id.menu_setting) {
        	startActivity(new Intent(getActivity(), Settings.class));
        } else if (itemId == R.id.menu_store) {
        	Analytics.sendMainAction(getActivity(), "Open store", "main menu");
        	IntentUtil.openStore(getActivity());
        } else if (itemId == R.id.menu_social) {
        	// The second argument is true only when ads are present and the device is not on API
        	// level 18.
        	About.show(getActivity(), AdUtil.hasAd()&&Build.VERSION.SDK_INT!=Build.VERSION_CODES.JELLY_BEAN_MR2);
        } else if (itemId == R.id.menu_defrost_all) {
			Analytics.sendMainAction(getActivity(), "Defrost all", "toolbox");
			defrostAlls();
        }else {
        	// onMenuItemClick always returns true, so every item counts as handled.
        	return onMenuItemClick(item);
		}
		
		return true;
	};
	
			
	private void defrostAlls() {
		// With ads present, only the go-pro dialog is shown and nothing is defrosted.
		if(AdUtil.hasAd()){
			DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package)).show();
		}else {
			defrostAll();
		}
	}
	
	private void defrostAll() {
		
		final Context context = getActivity();
		// Stops here when the fragment is detached, because the dialog needs a context.
		if(context==null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so only the yes or no button closes the dialog.
		builder.setMessage(R.string.defrost_alls_msg)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Uses the context captured when the dialog was built, not a fresh
		        	   // getActivity call.
		        	   onDefrostAll(context);
		           }
		       })
		       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.create().show();
		
	}
	
	protected void onDefrostAll(Context context) {
		
		// Any Throwable from SystemCmd only shows a toast, so a failed defrost never propagates.
		try {
			SystemCmd cmd = new SystemCmd(context);
			cmd.enableAllThenReboot();
		}catch (Throwable e) {
			Toast.makeText(context, R.string.defrost_alls_failed, Toast.LENGTH_LONG).show();
		}
		
	}
    
    /**
     * Sort hooks, one per item of the menu_sort sub-menu. The base class ignores them; subclasses
     * override the ones their list supports.
     */
    protected void onSortByNameAz() {
    }

    protected void onSortByNameZa() {
    }

    protected void onSortBySize09() {
    }

    protected void onSortBySize90() {
    }

    protected void onSortByStateP() {
    }

    protected void onSortByStateM() {
    }

    protected void onSortByInstallP() {
    }

    protected void onSortByInstallM() {
    }

    /**
     * Sorter codes of the other versions' screens (menu_sort_by_name … _type): 0 name, 1 size,
     * 2 state, 3 install date, 4 type. The base class ignores them.
     */
    protected void setSorter(int sorter) {
	}
    
    protected void onSortByName() {
    	setSorter(0);
    }
    
    protected void onSortBySize() {
    	setSorter(1);
    }
    
    protected void onSortByState() {
    	setSorter(2);
    }
    
    protected void onSortByInstall() {
    	setSorter(3);
    }
    
    protected void onSortByType() {
    	setSorter(4);
    }

	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// The home (up) button closes the whole activity.
			getActivity().finish();
		} else if (itemId == R.id.menu_sort_by_name_az) {
			onSortByNameAz();
		} else if (itemId == R.id.menu_sort_by_name_za) {
			onSortByNameZa();
		} else if (itemId == R.id.menu_sort_by_size_09) {
			onSortBySize09();
		} else if (itemId == R.id.menu_sort_by_size_90) {
			onSortBySize90();
		} else if (itemId == R.id.menu_sort_by_state_p) {
			onSortByStateP();
		} else if (itemId == R.id.menu_sort_by_state_m) {
			onSortByStateM();
		} else if (itemId == R.id.menu_sort_by_install_p) {
			onSortByInstallP();
		} else if (itemId == R.id.menu_sort_by_install_m) {
			onSortByInstallM();
		} else if (itemId == R.id.menu_sort_by_name) {
			onSortByName();
		} else if (itemId == R.id.menu_sort_by_size) {
			onSortBySize();
		} else if (itemId == R.id.menu_sort_by_state) {
			onSortByState();
		} else if (itemId == R.id.menu_sort_by_install) {
			onSortByInstall();
		} else if (itemId == R.id.menu_sort_by_type) {
			onSortByType();
		} 
		return true;
	}

	/**
	 * Brings each App in line with the package manager. DISABLED or DISABLED_USER counts as
	 * frozen and any other state as not frozen. A changed sourceDir is written to the database and
	 * clears the cached size. It changes the App objects the lists show, from a background thread,
	 * and tells the UI through publishProgress, once per changed app.
	 */
	protected class LoadEnableSettingTask extends AsyncTaskCompat<ArrayList<App>, Void, Void> {
		/**
		 * Taken from the activity when the task is constructed, so the task must be created while
		 * the fragment is attached; the application context keeps the task from holding the
		 * activity.
		 */
		private final Context mContext = getActivity().getApplicationContext();

		@Override
		protected Void doInBackground(ArrayList<App>... params) {
			PackageManager pm = mContext.getPackageManager();
			// A copy, since the list may change on the UI thread meanwhile.
			for (App app : new ArrayList<App>(params[0])) {
				try {
					// This throws for a package that is no longer installed; that app is skipped.
					int enableState = pm.getApplicationEnabledSetting(app.getPackage());
					// Any other state, such as DEFAULT or ENABLED, counts as not frozen.
					boolean disabled = enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							|| enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
					boolean change = false;
					// The state is changed only when the package manager and the App disagree.
					if (disabled != app.isFrozen()) {
						if (disabled) {
							app.addState(App.STATE_FREEZE);
						} else {
							app.removeState(App.STATE_FREEZE);
						}
						change = true;
					}

					ApplicationInfo info = pm.getApplicationInfo(app.getPackage(), 0);
					// A null sourceDir from the package manager leaves the stored path unchanged.
					if (info.sourceDir != null && !info.sourceDir.equals(app.getSourceDir())) {
						app.setSourceDir(info.sourceDir);
						app.resetAppSize();
						// Only a path change is saved to the database here; a change to the frozen
						// flag only updates the App in memory.
						DbHelper.getInstance(mContext).insertOrUpdateApp(app);
						change = true;
					}

					if (change) {
						// Runs at most once per app, and only after a change; it passes no values.
						publishProgress();
					}
				} catch (Throwable e) {
					// Any failure for one package skips only that package, and the loop goes on
					// with the next.
					e.printStackTrace();
				}
			}
			return null;
		}
	}

}
