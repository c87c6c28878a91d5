/*
 * Main screen of the app: it installs a crash handler, shows the change log and builds a four-tab
 * pager of app lists and tools. It loads the app list through AppMan and keeps it current by
 * reacting to package add, change and remove broadcasts. On launch it also shows a one-time trial
 * notice and starts the first automatic backup, each guarded by a stored preference. It asks for
 * root access off the main thread and reports the result as a toast through mHandler. A license
 * check runs only when there are no ads. The ad, analytics, receiver and AppMan lifecycles follow
 * onPause/onResume, onStart/onStop and onCreate/onDestroy.
 */
package com.belrolia.ru.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivavan.common.pref.MCBooleanPreference;
import com.mivavan.common.pref.MCStringPreference;
import com.mivavan.common.recommedapps.RecommendApps;
import com.mivavan.common.utils.LocaleUtil;
import com.stericson.RootTools.RootTools;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.AppListActivity;
import org.dalritro.rootapps.activity.HtmlViewerActivity;
import org.dalritro.rootapps.service.BackupService;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.NotificationHelper;

public class Main extends SherlockFragmentActivity {
	
	// Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0
    };

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	private static final int CODE_VERSION = 11;
	
	private static final int ACTIVITY_CHANGELOG = 1000;
	
	/**
	 * Preference key for the trial notice: an empty stored value means the notice has not been
	 * shown yet, and onCreate then stores "1".
	 */
	private static final String PREFS_TRIAL = "trial";
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy; it is registered on the
	 * application context, so it outlives the activity unless it is removed there.
	 */
	private ApplicationChangeReceiver mReceiver;
	
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A crash on this, the main thread, opens the report screen and then ends the process.
        Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler(getApplicationContext(), true));
        
        HtmlViewerActivity.showAsChangeLogActivity(this, R.raw.change_logs, this.getPackageName(), CODE_VERSION, ACTIVITY_CHANGELOG);
        
        LocaleUtil.setLocale(this);
        
        // Window features must be requested before setContentView, or Android throws; the spinner
        // is then hidden until something turns it on.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.activity_main);
        
        setSupportProgressBarIndeterminateVisibility(false);
        
        AdUtil.setup(this, (LinearLayout)findViewById(R.id.ad_container), true);
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        // The same adapter object serves as the page-change listener, so it both supplies the
        // pages and hears about page switches.
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(adapter);
        
        PagerTabStrip stripIndicator = (PagerTabStrip) findViewById(R.id.indicator);
        stripIndicator.setTabIndicatorColorResource(android.R.color.holo_blue_light);
        
        // The app list is loaded before the receiver starts, so package broadcasts update a list
        // that already exists.
        AppMan.get(this.getApplicationContext()).loadApp();
        mReceiver = new ApplicationChangeReceiver();
        mReceiver.register();
        
        MCStringPreference trialPref = new MCStringPreference(this, PREFS_TRIAL);
        String trialValue = trialPref.getValue("");
        // The notice shows only for ad-supported builds and only once, because the flag is stored
        // before the dialog opens; closing the dialog or re-creating the activity does not bring
        // it back.
        if (AdUtil.hasAd() && TextUtils.isEmpty(trialValue)) {
        	trialPref.setValue("1");
        	showDialog(DIALOG_FREE_TRIAL);
        }
        
        MCBooleanPreference firstBkPref = new MCBooleanPreference(this, "first_backup");
        // The default of true marks a first launch, so the automatic backup is started once and
        // the flag is then cleared.
        if (firstBkPref.getValue(true)) {
        	BackupService.startAutoBackup(this);
        	firstBkPref.setValue(false);
        }
        
        // The su request can block on the user's prompt, so it runs off the main thread and its
        // answer goes to mHandler.
        new AsyncTaskCompat<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Ask for su access up front
				mHandler.sendEmptyMessage(RootTools.isAccessGiven() ? 1 : 0);
				return null;
			}
        	
        }.executeParalel();
        
        checkLicense();
        
        AdUtil.initInterstitial(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	AdUtil.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	AdUtil.resume();
    }
    
    private static final int DIALOG_FREE_TRIAL = 101;
    @Override
    public Dialog onCreateDialog(int id) 
    {
    	// Only DIALOG_FREE_TRIAL builds a dialog; any other id falls through and returns null.
    	switch (id) {
    	case DIALOG_FREE_TRIAL:
    		AlertDialog.Builder builder = new 
    			AlertDialog.Builder(this);
    		
    		builder.setIcon(android.R.drawable.ic_dialog_info)
    			.setTitle(R.string.trial_notice_title)
    			.setMessage(R.string.trial_notice_)
    			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.cancel();
    				}
    			});
    		return builder.create();
    	}
    	
        return null;
    }
    
    
    @Override
	protected void onStart() {
		super.onStart();
		
		Analytics.start(this);
		
		MCBooleanPreference activatePref = new MCBooleanPreference(this, "actvatefim");
		// The default of true means the Activate event is sent once per install; the flag is
		// cleared right after.
		if (activatePref.getValue(true)) {
			Analytics.sendMainAction(this, "Activate", this.getPackageName());
			activatePref.setValue(false);
		}
	}
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	Analytics.stop(this);
    }

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can show
	 * toasts for messages posted from the background task.
	 */
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                Toast.makeText(getApplicationContext(),
                        R.string.cannot_grant_root_access, Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                Toast.makeText(getApplicationContext(),
                        R.string.grant_root_access, Toast.LENGTH_LONG).show();
                break;
            }
            }
        }
    };
	
	protected void checkLicense()
	{
		// Only builds without ads are checked; ad-supported builds skip licensing entirely.
		if (!AdUtil.hasAd()) {
			MarketLicensingWrapper.getInstance().doCheck(this, BASE64_PUBLIC_KEY, SALT);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Without ads, interstitialShown stays true and no recommendation shows.
		boolean interstitialShown = true;
		
		if (AdUtil.hasAd()) {
			interstitialShown = AdUtil.displayInterstitial();
		}
		
		// With ads, the recommendation appears only when displayInterstitial reports that no
		// interstitial was shown.
		if (!interstitialShown) {
			RecommendApps.showBackKeyPressed(Main.this, getString(R.string.recommend_app_action));
		}
		
		// The default back handling runs in every case, after any interstitial or recommendation.
		super.onBackPressed();
	}
	
    /**
     * Positions 0 to 3 give the system, third-party, installer and toolbox tabs; getItem,
     * getPageTitle and getCount must stay in step, because out-of-range positions give null.
     */
    class MyPagerAdapter extends LazyFragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0: return SysAppFragment.newInstance();
                case 1: return UserAppFragment.newInstance();
                case 2: return InstallerFragment.newInstance();
                case 3: return ToolBoxFragment.newInstance();
                default:
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	String title = null;
            switch(position) {
            case 0: title = getString(R.string.filter_name_system); break;
            case 1: title = getString(R.string.filter_name_third_party); break;
            case 2: title = getString(R.string.installer); break;
            case 3: title = getString(R.string.toolbox); break;
            }
            return title;
        }
    }
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the app manager before unregistering the receiver; the receiver is still
		// registered during the stop.
		AppMan.get(this.getApplicationContext()).stop();
		mReceiver.unregister();
		
		AdUtil.destroy();
	}
	
	/**
	 * Listens for package added, changed and removed events; the "package" data scheme is needed
	 * because these broadcasts carry the package as a URI.
	 */
	class ApplicationChangeReceiver extends BroadcastReceiver {

        public void register(){
            IntentFilter filters=new IntentFilter();
            filters.addAction(Intent.ACTION_PACKAGE_ADDED);
            filters.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filters.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filters.addDataScheme("package");
            getApplicationContext().registerReceiver(this, filters);            
        }

        public void unregister() {
            // Unregistering a receiver that is not registered throws, and that error is ignored
            // here so onDestroy can still reach AdUtil.destroy.
            try{
                getApplicationContext().unregisterReceiver(this);
            }catch (Throwable tr) {
            }
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())||
                		Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
                    // The data string has the form "package:com.example.app", and "package:" is 8
                    // characters long, so substring(8) gives "com.example.app"; a changed package
                    // is treated the same as a new one.
                    String pkgName=intent.getDataString().substring(8);
                    AppMan.get(context).addPackage(pkgName);
                }
                else {
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                        String pkgName=intent.getDataString().substring(8);
                        AppMan.get(context).removePackage(pkgName);
                    }
                }
            }catch(Throwable tr){
            	// Any failure while handling the broadcast posts a notification that opens
            	// AppListActivity, and the stack trace is printed.
            	NotificationHelper.addNotification(context, context.getString(R.string.no_sdcard_notif), AppListActivity.class);
            	
                tr.printStackTrace();
            }
        }
    }
}
