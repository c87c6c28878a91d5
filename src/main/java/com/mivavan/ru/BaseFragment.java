package com.mivavan.ru;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.mivavan.about.About;
import com.mivavan.common.recommedapps.IntentUtil;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.Settings;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;

/**
 * Base for fragments that share the main menu, search box and sort actions. Subclasses override
 * the empty hooks to react.
 */
public class BaseFragment extends SherlockFragment implements CONST{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
			// called.
			setHasOptionsMenu(true);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Subclasses choose the menu through getMenuResId. The search item is optional, and
		// nothing is wired when the inflated menu lacks it.
		inflater.inflate(getMenuResId(), menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			mSearchView = (SearchView) searchItem.getActionView();
			if (mSearchView != null) {
				mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Returning false on submit leaves submit handling to SearchView. Each
						// text change is passed on as it is typed.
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
						// Hides the keyboard before onSearchClose runs. Returning false lets
						// SearchView do its default close.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
						onSearchClose();
						return false;
					}
				});
			}
		}
	}
	

	private SearchView mSearchView;

	protected int getMenuResId() {
		return R.menu.menu_appman_system;
	}
	
	protected void onSearchQueryTextChange(String newText) {
		
	}
	
	protected void onSearchClose() {
		
	}
	
	/**
	 * Items not matched here fall through to onMenuItemClick, which always reports them handled.
	 */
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
        	// The About screen's flag is true only when ads are on and the API level is not 18.
        	About.show(getActivity(), AdUtil.hasAd()&&Build.VERSION.SDK_INT!=18);
        } else if (itemId == R.id.menu_social) {
			Analytics.sendMainAction(getActivity(), "Defrost all", "toolbox");
			defrostAlls();
        }else {
        	return onMenuItemClick(item);
		}
		
		return true;
	};
	
			
	private void defrostAlls() {
		// With ads on, the go-pro dialog is shown instead of the defrost confirmation.
		if(AdUtil.hasAd()){
			DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package)).show();
		}else {
			defrostAll();
		}
	}
	
	private void defrostAll() {
		
		final Context context = getActivity();
		// getActivity() is null once the fragment is detached.
		if(context==null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so only Yes or No closes it. Yes uses the context captured before the
		// dialog was shown.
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
	
	protected void onDefrostAll(Context context) {
		
		// Any Throwable from CmdUtil only shows a toast, so a failed defrost never propagates.
		try {
			CmdUtil cmd = new CmdUtil(context);
			cmd.enableAllThenReboot();
		}catch (Throwable e) {
			Toast.makeText(context, R.string.defrost_alls_failed, Toast.LENGTH_LONG).show();
		}
		
	}
    
    /**
     * Sorter codes: 0 name, 1 size, 2 state, 3 install date, 4 type. The base class ignores them.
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
			// Home finishes the whole host activity, not just this fragment.
			getActivity().finish();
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
	 * Loads an app icon off the main thread and caches it on the App. Returns true only when this
	 * run did the loading, so an already loaded icon is not set again by this task.
	 */
	class IconLoaderTask extends AsyncTaskCompat<Void, Void, Boolean> {
        private App app;
        private ImageView view;
         private Context context;

        public IconLoaderTask(Context context, App app, ImageView iv) {
            this.app = app;
            this.view = iv;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;
            try {
            	if(!app.isIconLoaded){
            		PackageManager mPm = context.getPackageManager();
            		ApplicationInfo appInfo = mPm.getApplicationInfo(app.getPackage(), 0);
                    app.cachedIcon = mPm.getApplicationIcon(appInfo);
                    app.isIconLoaded = true;
                    
                    ok = true;
            	}else {
					ok = false;
				}
			} catch (Throwable e) {
				ok = false;
			}
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
				if (result) {
					if (app.cachedIcon != null) {
						view.setImageDrawable(app.cachedIcon);
					}else if(app.getIcon()!=null) {
						view.setImageDrawable(app.cachedIcon);
					}
				}
			} catch (Throwable e) {
			}
        }

    }

}
