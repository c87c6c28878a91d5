/*
 * Feeds a list of ThemeInfo entries to a grid, one row per theme showing its prototype image, its
 * name and an action button. getView recycles row views through a holder kept in each view's tag.
 * The click listener is attached to the action button only when a row view is first inflated, so
 * setOnClickListener must be called before the grid asks for its first rows. Each button is tagged
 * with its row's theme so that the shared listener can tell which theme was clicked.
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
import com.mivavan.theme.adapter.model.ThemeInfo;

import java.util.ArrayList;

public class InstalledThemeAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ThemeInfo> mThemes = new ArrayList<ThemeInfo>();
    private View.OnClickListener mOnClickListener;

    public InstalledThemeAdapter(Context context, ArrayList<ThemeInfo> themeInfos) {
        mContext = context;
        // Keeps the caller's list itself rather than a copy, so changes to that list show up on
        // the next getView.
        mThemes = themeInfos;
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

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Caches the three child views of a row so that a recycled row skips findViewById.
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
            // Bound once per inflated view, so a listener set later never reaches rows that
            // already exist.
            holder.action.setOnClickListener(mOnClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHoler) convertView.getTag();
        }
        ThemeInfo theme = mThemes.get(position);
        holder.prototype.setImageDrawable(theme.getCachedPrototype(mContext));
        holder.name.setText(theme.themeName);
        // Retagged on every bind because a recycled button may still carry the theme of the row it
        // showed before, and the click handler reads this tag.
        holder.action.setTag(theme);
        // A theme in use gets the gray selected label and the others get the green select label.
        // Both branches set the text and the background so a recycled row never keeps its previous
        // state.
        if (theme.inUse) {
            holder.action.setText(R.string.selected);
            holder.action.setBackgroundResource(R.drawable.btn_gray);
        } else {
            holder.action.setText(R.string.select);
            holder.action.setBackgroundResource(R.drawable.btn_green);
        }
        return convertView;
    }
}
