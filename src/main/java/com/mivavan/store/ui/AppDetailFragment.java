/*
 * Shows the App passed in the arguments under "APP": its cached icon, text fields, rating, price
 * and an action button whose label depends on the app's status. Views are looked up in
 * onCreateView and filled in onActivityCreated. Click listeners are set only when an App was
 * found, so onClick can assume mApp is set.
 */
package com.mivavan.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivavan.store.R;
import com.mivavan.store.cache.StoreCache;
import com.mivavan.store.model.App;
import com.mivavan.store.util.Intents;

import java.text.DecimalFormat;

public class AppDetailFragment extends Fragment implements View.OnClickListener {
	private ImageView mIconImage;
	private TextView mAppNameText;
	private TextView mAppDescText;
	private TextView mDownloadCountText;
	private TextView mVersionText;
	private RatingBar mRatingBar;
	private TextView mTextPrice;
	private Button mShowRelationBtn;
	private Button mDownloadBtn;

	/**
	 * Groups digits by three and appends a suffix, e.g. 12345 becomes "12,345+ downloads".
	 */
	private static final DecimalFormat FORMATER = new DecimalFormat("###,###,###+ downloads");

	private Intent mAppLaunchIntent;
	private App mApp;

	public AppDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_store_app_details, null);
		mIconImage = (ImageView) root.findViewById(R.id.image_app_icon);
		mAppNameText = (TextView) root.findViewById(R.id.text_app_name);
		mAppDescText = (TextView) root.findViewById(R.id.text_app_desc);
		mDownloadCountText = (TextView) root
				.findViewById(R.id.text_download_count);
		mVersionText = (TextView) root.findViewById(R.id.text_app_ver);
		mRatingBar = (RatingBar) root.findViewById(R.id.rating_store_app);
		mTextPrice = (TextView) root.findViewById(R.id.text_price);
		mShowRelationBtn = (Button) root.findViewById(R.id.btn_relate_app);
		mDownloadBtn = (Button) root.findViewById(R.id.btn_download_app);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			mApp = data.getParcelable("APP");
		}
		if (mApp != null) {
			mIconImage.setImageBitmap(StoreCache.getCached(getActivity(), mApp.iconUrl));
			mAppNameText.setText(mApp.name);
			mAppDescText.setText(mApp.desc);
			mDownloadCountText.setText(FORMATER.format(mApp.installCount));
			mVersionText.setText(getString(R.string.ver_, mApp.versionName));
			mRatingBar.setRating((float) mApp.rating);
			mTextPrice
					.setText(mApp.price == 0 ? getString(R.string.free)
							: String.format("%.2f€", mApp.price));

			// Any exception leaves the launch intent null, and with status 103 that disables the
			// open button.
			try {
				mAppLaunchIntent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(mApp.pkg);
			} catch (Exception e) {
				mAppLaunchIntent = null;
			}

			// Any status other than the three listed keeps the button label from the layout.
			switch (mApp.getStatus(getActivity())) {
			case 102:
				mDownloadBtn.setText(R.string.updated);
				break;
			case 103:
				mDownloadBtn.setText(R.string.open);
				// Opening needs a launch intent, so a package without one keeps a disabled button.
				mDownloadBtn.setEnabled(mAppLaunchIntent != null);
				break;
			case 101:

				mDownloadBtn.setText(R.string.download);

				break;
			}

			mDownloadBtn.setOnClickListener(this);
			mShowRelationBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mDownloadBtn) {

			// This check uses the stored installStatus, not the status computed for the label.
			// Only types 1 and 2 are launched; other types do nothing here.
			if (mApp.installStatus == 103) {
				if (mApp.type == 1 || mApp.type == 2) {
					startActivity(mAppLaunchIntent);
				}
			} else {
				Intents.startMarketAppActivity(getActivity(), mApp.pkg);
			}

		} else {
			// Any other click comes from the related-apps button, the only other view given this
			// listener.
			RelateAppActivity.showRelatedApp(getActivity(), mApp);
		}
	}

}
