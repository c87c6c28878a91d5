/*
 * Binds apps the same way as the full app adapter, but each cell has only an icon, name and
 * install label, using the lite layout. The icon fetch starts in the constructor and reports into
 * a per-App bitmap map. Rows currently on screen are updated in place through the AdapterView
 * given to the constructor.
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
import android.widget.TextView;

import com.mivavan.store.ImageFetcher;
import com.mivavan.store.R;
import com.mivavan.store.model.App;
import com.mivavan.store.util.TaskCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class AppSimpleUIAdapter extends ArrayAdapter<App>{

	/**
	 * A missing entry yields a null bitmap, so the icon stays empty until its fetch reports.
	 */
	private HashMap<App, Bitmap> mThumbMap = new HashMap<App, Bitmap>();
	private AdapterView<?> mView;
	
	public AppSimpleUIAdapter(AdapterView<?> view,Context context, ArrayList<App> objects) {
		super(context, 0, objects);
		mView = view;
		getIcon(objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_store_app_lite, null);
			holder = new ViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.image_app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.text_app_name);
			holder.install = (TextView) convertView.findViewById(R.id.text_install_status);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		App app = getItem(position);
		holder.icon.setImageBitmap(mThumbMap.get(app));
		holder.name.setText(app.name);

		switch (app.installStatus) {
		case 102:
			holder.install.setText(R.string.updated);
			break;
		case 103:
			holder.install.setText(R.string.installed);
			break;
		// With status 2 the new label shows; otherwise the text is emptied, so a recycled cell
		// does not keep an earlier label.
		case 101:
			if(app.status == 2){
				holder.install.setText(R.string.NEW);
			}else{
				holder.install.setText("");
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
				// Child views exist only for visible positions; e.g. with first visible position 3
				// and pos 4, the cell is child index 1.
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
		// The whole list goes to one fetch, and its success and failure callbacks do nothing.
		fetcher.execute(apps);
	}
	
	private static class ViewHolder{
		ImageView icon;
		TextView name;
		TextView install;
	}

}
