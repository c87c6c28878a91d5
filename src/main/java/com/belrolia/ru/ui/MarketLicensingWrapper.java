package com.belrolia.ru.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivavan.about.Intents;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import org.dalritro.rootapps.R;

public class MarketLicensingWrapper {
	
	/**
	 * Created lazily by getInstance; onDestroy sets it back to null, so the next getInstance call
	 * builds a new instance.
	 */
	private static MarketLicensingWrapper instance = null;
	
	public static final MarketLicensingWrapper getInstance()
	{
		if (instance == null) {
			synchronized(MarketLicensingWrapper.class) {
				instance = new MarketLicensingWrapper();
			}
		}
		return instance;
	}
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
		SherlockFragmentActivity activity = null;
    	
		public MyLicenseCheckerCallback(SherlockFragmentActivity activity)
		{
			this.activity = activity;
		}
		
        public void applicationError(int errorCode) {
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            android.util.Log.e("licensing checker", "applicationError: " + errorCode);
            // A check that is already in progress is not treated as a failure, and no dialog is
            // added to an activity that is finishing.
            if (!activity.isFinishing() && 
            		(errorCode!= LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS)) {
            	showDialog(activity);
            }
        }

        public void allow(int reason) {
        	// A licensed result only logs; nothing else in the app changes.
        	android.util.Log.e("licensing checker", "app is licensed");
        }

        public void dontAllow(int reason) {
        	android.util.Log.e("licensing checker", "app is NOT licensed: " + reason);
        	
        	if (!activity.isFinishing()) {
        		showDialog(activity);
        	}
        }
    }
	
	public void doCheck(SherlockFragmentActivity activity, String BASE64_PUBLIC_KEY, byte[] SALT)
    {
        String deviceId = "deviceId";
        try {
            deviceId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch (Throwable e) {
            e.printStackTrace();
        }
        
        MyLicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback(activity);

        LicenseChecker mChecker = new LicenseChecker(
            activity.getApplicationContext(), new ServerManagedPolicy(activity.getApplicationContext(),
                new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);
        
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
	
	public synchronized void onDestroy() {
        instance = null;
    }
	
	public static class MyAlertDialogFragment extends DialogFragment
	{
		SherlockFragmentActivity activity = null;
		
		/** For the fragment manager, which makes the dialog again when the activity is re-created. */
		public MyAlertDialogFragment()
		{
		}
		
		/**
		 * Keeps the given activity, but onCreateDialog replaces it with getActivity(), so the
		 * buttons always act on the current host activity.
		 */
		public MyAlertDialogFragment(SherlockFragmentActivity activity)
		{
			this.activity = activity;
		}

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			activity = (SherlockFragmentActivity) getActivity();
	        return new AlertDialog.Builder(activity)
	            .setTitle(R.string.unlicensed_dialog_title)
	            .setMessage(R.string.unlicensed_dialog_body)
	            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Buy opens the market page for this app's own package and then closes the
	                    // activity, just as quit does.
	                    Intents.startMarketAppActivity(MyAlertDialogFragment.this.activity, MyAlertDialogFragment.this.activity.getPackageName());
	                    dialog.dismiss();
	                    MyAlertDialogFragment.this.activity.finish();
	                }
	            })
	            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    MyAlertDialogFragment.this.activity.finish();
	                }
	            })
	            
	            .create();
	      }
	   }
	
	protected void showDialog(SherlockFragmentActivity activity)
	{
		// With no activity there is nowhere to attach the dialog, so nothing is shown.
		if (activity == null) {
			return;
		}
		
		try {
			DialogFragment newFragment = new MyAlertDialogFragment(activity);
			// Neither the back key nor a tap outside dismisses it: the user buys or quits.
			newFragment.setCancelable(false);
		    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		    ft.add(newFragment, "license");
		    // The license result can arrive after the activity has saved its state, when a plain
		    // commit would throw; any other failure is caught below and printed.
		    ft.commitAllowingStateLoss();
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
}
