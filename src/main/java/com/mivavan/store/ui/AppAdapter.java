/*
 * Shows App entries as rows with an icon, name, price, rating and install label. The constructor
 * starts one image fetch for the whole list. Each fetched bitmap is stored per App for getView
 * and, if that App's row is on screen, is also set on the row directly through the AdapterView
 * given to the constructor, which must be the view this adapter backs.
 */
package com.mivavan.store.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivavan.store.ImageFetcher;
import com.mivavan.store.R;
import com.mivavan.store.model.App;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class AppAdapter extends ArrayAdapter<App>{

	/**
	 * Icons are keyed by the App object; an App with no entry yet gets a null bitmap, so its icon
	 * stays blank until its fetch reports.
	 */
	private HashMap<App, Bitmap> mThumbMap = new HashMap<App, Bitmap>();
	private AdapterView<?> mView;
	
	public AppAdapter(AdapterView<?> view,Context context, ArrayList<App> objects) {
		super(context, 0, objects);
		mView = view;
		getIcon(objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_store_app, null);
			holder = new ViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.image_app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.text_app_name);
			holder.price = (TextView) convertView.findViewById(R.id.text_app_price);
			holder.rating = (RatingBar) convertView.findViewById(R.id.rating_app);
			holder.install = (TextView) convertView.findViewById(R.id.text_install_status);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		App app = getItem(position);
		holder.icon.setImageBitmap(mThumbMap.get(app));
		holder.name.setText(app.name);
		// Zero shows the free label; any other price shows two decimals and a euro sign, e.g. 3.5
		// becomes 3.50€, with the decimal mark taken from the default locale.
		holder.price.setText(app.price == 0? getContext().getString(R.string.free) : String.format("%.2f€", app.price));
		holder.rating.setRating((float) app.rating);
		holder.install.setVisibility(View.VISIBLE);

		switch (app.installStatus) {
		case 102:
			holder.install.setText(R.string.updated);
			break;
		case 103:
			holder.install.setText(R.string.installed);
			break;
		// The text is set in both branches, but unless status is 2 the label is made INVISIBLE, so
		// it still keeps its space in the row.
		case 101:
			if(app.status == 2){
				holder.install.setText(R.string.NEW);
			}else{
				holder.install.setText(R.string.NEW);
				holder.install.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return convertView;
	}
	
	private void getIcon(ArrayList<App> apps){
		ImageFetcher fetcher = new ImageFetcher(getContext());
		fetcher.setCallback(new TaskCallBack<ImageFetcher.AppBitmapPair, Void>() {

			@Override
			public void onReport(ImageFetcher.AppBitmapPair report) {
				mThumbMap.put(report.getName(), report.getValue());
				// Only rows inside the visible range have a child view; e.g. with first visible
				// position 5 and pos 7, the row is child index 2.
				int firstPos = mView.getFirstVisiblePosition();
				int lastPos = mView.getLastVisiblePosition();
				int pos = getPosition(report.getName());
				if(pos >= firstPos && pos <= lastPos){
					ViewHolder holder = (ViewHolder) mView.getChildAt(pos- firstPos).getTag();
					holder.icon.setImageBitmap(report.getValue());
				}
			}

			@Override
			public void onSuccess(Void result) {
				
			}

			@Override
			public void onFail(Throwable exception) {
				
			}
		});
		fetcher.execute(apps);
	}
	
	private static class ViewHolder{
		ImageView icon;
		TextView name;
		TextView price;
		RatingBar rating;
		TextView install;
	}

}
