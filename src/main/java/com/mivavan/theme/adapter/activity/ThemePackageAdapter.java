/*
 * Feeds ThemePackageInfo entries to a grid using the same row layout as the installed-theme grid,
 * showing each package's prototype, its name and an install or uninstall button. Row views are
 * recycled through a holder kept in each view's tag. The click listener is attached only when a
 * row is first inflated, so setOnClickListener must come before the grid asks for its first rows.
 */
package com.mivavan.theme.adapter.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.theme.adapter.R;
import com.mivavan.theme.adapter.model.ThemePackageInfo;

import java.util.ArrayList;

public class ThemePackageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ThemePackageInfo> mThemes = new ArrayList<ThemePackageInfo>();
    private View.OnClickListener mOnClickListener = null;

    public ThemePackageAdapter(Context context, ArrayList<ThemePackageInfo> themeApps) {
        mContext = context;
        // Holds the caller's list directly, so later changes to that list show on the next bind.
        mThemes = themeApps;
    }

    public void setOnClickListener (View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return mThemes.size();
    }

    @Override
    public Object getItem(int position) {
        return mThemes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHoler {
        ImageView prototype;
        TextView name;
        TextView action;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler holder;
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_theme_manager_item, null);
            holder = new ViewHoler();
            holder.prototype = (ImageView) convertView.findViewById(R.id.image_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.text_theme_name);
            holder.action = (TextView) convertView.findViewById(R.id.text_action);
            holder.action.setOnClickListener(mOnClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHoler) convertView.getTag();
        }
        ThemePackageInfo app = mThemes.get(position);
        // The drawable was loaded when the list was built, so binding does no resource lookup.
        holder.prototype.setImageDrawable(app.prototype);
        holder.name.setText(app.name);

        // Refreshed on each bind so that a recycled button names the right package for the click
        // handler.
        holder.action.setTag(app);
        // Checked on every bind, so the label follows installs and uninstalls made while the grid
        // is shown. Both branches set the label and the background so a recycled row never keeps a
        // stale one.
        if (app.hasInstalled(mContext)) {
            holder.action.setText(R.string.uninstall);
            holder.action.setBackgroundResource(R.drawable.btn_gray);
        } else {
            holder.action.setText(R.string.install);
            holder.action.setBackgroundResource(R.drawable.btn_green);
        }
        return convertView;
    }
}
