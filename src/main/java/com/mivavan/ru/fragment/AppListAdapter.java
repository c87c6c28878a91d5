package com.mivavan.ru.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.ru.App;
import com.mivavan.ru.Logging;
import com.belrolia.pro.R;

import java.util.ArrayList;

import org.dalritro.rootapps.activity.adapter.ArrayAdapter;

/**
 * Shows system apps with one extra header row at position 0. Data item i appears at position i +
 * 1.
 */
class AppListAdapter extends ArrayAdapter {
    private Context mContext;
    protected LayoutInflater mInflater;
    private int mBgColorFrozen;

    final SysAppFragment fragment;

    public AppListAdapter(SysAppFragment fragment, Context context,
                          ArrayList data) {
        super(context, data);
        this.fragment = fragment;
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mBgColorFrozen = mContext.getResources().getColor(R.color.bg_app_frozen);
    }

    @Override
    public int getCount() {
        // The count includes the header row, so it is never below 1.
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // Header text is recomputed on every bind, so notifyDataSetChanged refreshes the app count
        // and storage figures.
        if (type == 0) {
            HeaderHolder holder = new HeaderHolder(this);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.header_system_app, null);
                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            String usedStr = Formatter.formatFileSize(fragment.getActivity(), fragment.mAm.getSystemAppStorageSize());
            holder.text1.setText(fragment.getString(R.string.apps_, fragment.mAm.getSysApp().size()));

            holder.text2.setText(fragment.getString(R.string.storage_use_total, usedStr, fragment.totalStr));
        } else {
            ItemItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_sys_app, null);
                holder = new ItemItemHolder(this);
                holder.mIcon = (ImageView) convertView
                        .findViewById(R.id.app_icon);
                holder.mName = (TextView) convertView
                        .findViewById(R.id.app_name);
                holder.mSize = (TextView) convertView
                        .findViewById(R.id.app_size);
                convertView.setTag(holder);
            } else {
                holder = (ItemItemHolder) convertView.getTag();
            }
            // Shifts back by one to skip the header row.
            App app = (App) getItem(position - 1);
            // When the data list has nothing at this index, AppMan's user app list is tried at the
            // same index. If that also fails, an error toast is shown and the row keeps whatever
            // it showed before.
            if (app == null) {
                try {
                    app = (App) fragment.mAm.getUserApp().get(position - 1);
                } catch (Throwable t) {
                }
                if (app == null) {
                    Toast.makeText(mContext, R.string.error_messager,
                            Toast.LENGTH_SHORT).show();
                    return convertView;
                }
            }

            if (app != null) {
                holder.mSize.setText(app.getSize(mContext));
                if (app.isFrozen()) {
                    convertView.setBackgroundColor(mBgColorFrozen);
                } else {
                    // Recycled rows need the background reset, or a frozen row's color would carry
                    // over.
                    convertView.setBackgroundColor(0);
                }

                holder.mName.setText(app.getName());

                // Tries the cached drawable, then the bitmap, then falls back to the placeholder.
                if (app.isIconLoaded == true) {
                    if (app.cachedIcon != null) {
                        holder.mIcon.setImageDrawable(app.cachedIcon);
                    } else {
                        Bitmap bitmap = app.getIcon();
                        if (bitmap == null) {
                            holder.mIcon.setImageResource(R.drawable.app);
                        } else {
                            holder.mIcon.setImageBitmap(bitmap);
                        }
                    }
                } else {

                    // set a sample icon before we load the proper one
                    holder.mIcon.setImageResource(R.drawable.app);

                    // The icon loads in the background. A failure to start is only logged, and the
                    // placeholder stays.
                    IconLoaderTask iconLoaderTask = null;
                    try {
                        iconLoaderTask = new IconLoaderTask(fragment,
                                this.mContext, app, holder.mIcon);

                        iconLoaderTask.executeParalel();
                    } catch (Throwable th) {
                        Logging.e(th);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // There are two layouts, header and app row, so a recycled view is only reused for a row
        // of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // position 0 is the header row, the rest are apps
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
