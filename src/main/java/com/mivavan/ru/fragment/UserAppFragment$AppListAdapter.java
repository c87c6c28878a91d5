package com.mivavan.ru.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.ru.App;
import com.belrolia.pro.R;

import java.util.ArrayList;

import org.dalritro.rootapps.activity.adapter.ArrayAdapter;

/**
 * Row 0 is the header and app i sits at row i + 1. Checkbox clicks update the fragment's selection
 * count, size and button.
 */
class UserAppFragment$AppListAdapter extends ArrayAdapter implements View.OnClickListener {
    final UserAppFragment fragment;
    private final ArrayList mData;
    private int mBgColorFrozen;
    private Context mContext;
    protected LayoutInflater mInflater;

    public UserAppFragment$AppListAdapter(UserAppFragment fragment, Context context, ArrayList objects) {
        super(context, objects);
        this.fragment = fragment;
        mData = objects;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
    }

    // one extra row for the header
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled header rows and app rows apart, which the getTag casts in
        // getView depend on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserAppFragment$AppListAdapter$HeaderHolder holder;
        UserAppFragment$AppListAdapter$ItemItemHolder holder2;
        App item;
        int type = getItemViewType(position);
        if (type == 0) {
            // This holder is built on every header bind but only kept when a new row is inflated.
            UserAppFragment$AppListAdapter$HeaderHolder holder3 = new UserAppFragment$AppListAdapter$HeaderHolder(this);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.header_system_app, null);
                holder3.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder3.text2 = (TextView) convertView.findViewById(R.id.text2);
                convertView.setTag(holder3);
                holder = holder3;
            } else {
                holder = (UserAppFragment$AppListAdapter$HeaderHolder) convertView.getTag();
            }

            // The header is recomputed on every bind: app count from AppMan's list, used storage
            // from AppMan, and the total from fragment.totalStr.
            long userAppStorageUse = fragment.mAm.getUserAppStorageSize();
            String storage = Formatter.formatFileSize(fragment.getActivity(), userAppStorageUse);

            holder.text1.setText(fragment.getString(R.string.apps_, fragment.mAm.getUserApp()
                    .size()));
            holder.text2.setText(fragment.getString(R.string.storage_use_total,
                    storage, fragment.totalStr));
        } else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_user_app, null);
                UserAppFragment$AppListAdapter$ItemItemHolder holder4 = new UserAppFragment$AppListAdapter$ItemItemHolder(this);
                holder4.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder4.mName = (TextView) convertView.findViewById(R.id.app_name);
                holder4.mFlags = (TextView) convertView.findViewById(R.id.app_flags);
                holder4.mSize = (TextView) convertView.findViewById(R.id.app_size);
                holder4.mCheck = (CheckBox) convertView.findViewById(R.id.check);
                holder4.mSelectView = convertView.findViewById(R.id.select_view);
                convertView.setTag(holder4);
                holder2 = holder4;
            } else {
                holder2 = (UserAppFragment$AppListAdapter$ItemItemHolder) convertView.getTag();
            }
            item = (App) getItem(position - 1);
            // If the adapter yields no item, the row falls back to AppMan's list at the same
            // index. If that also fails, the row is returned without being updated.
            if (item == null) {
                try {
                    item = (App) fragment.mAm.getUserApp().get(position - 1);
                } catch (Throwable th) {
                }
                if (item == null) {
                    return convertView;
                }
            }
            holder2.mSize.setText(item.getSize(mContext));
            if (item.isFrozen()) {
                convertView.setBackgroundColor(mBgColorFrozen);
            } else {
                // Colour 0 is fully transparent, which clears the frozen colour from a recycled
                // row.
                convertView.setBackgroundColor(0);
            }
            holder2.mCheck.setChecked(item.mChecked);
            // The checkbox carries its App in the tag so the shared onClick knows which app to
            // toggle. It is set again on every bind because rows are recycled.
            holder2.mCheck.setOnClickListener(this);
            holder2.mCheck.setTag(item);
            holder2.mName.setText(item.getName());
            if (item.isIconLoaded) {
                if (item.cachedIcon != null) {
                    holder2.mIcon.setImageDrawable(item.cachedIcon);
                } else {
                    Bitmap icon = item.getIcon();
                    if (icon == null) {
                        holder2.mIcon.setImageResource(R.drawable.app);
                    } else {
                        holder2.mIcon.setImageBitmap(icon);
                    }
                }
            } else {
                // A placeholder shows until the background task delivers the real icon.
                holder2.mIcon.setImageResource(R.drawable.app);
                new BaseFragment$IconLoaderTask(this.fragment, mContext, item, holder2.mIcon).execute(new Void[0]);
            }
            holder2.mFlags.setText(getFlagsText(item));
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check:
            case R.id.select_view:
                App tag = (App) v.getTag();
                // Toggles the app and moves the totals by its size. Checking a 5 MB app and a 3 MB
                // app gives count 2 and 8 MB. Unchecking the 5 MB one leaves count 1 and 3 MB.
                tag.mChecked = !tag.mChecked;
                if (tag.mChecked) {
                    this.fragment.mSelectedCount++;
                    this.fragment.mSelectedSize += tag.getSize();
                } else {
                    this.fragment.mSelectedCount--;
                    this.fragment.mSelectedSize -= tag.getSize();
                }
                notifyDataSetChanged();
                this.fragment.updateUninstallButton();
                return;
            default:
                return;
        }
    }

    /**
     * Joins the flags that apply with "|", for example "sdcard|frozen", and returns an empty
     * string when none apply. The sdcard flag is only checked above API 7.
     */
    private CharSequence getFlagsText(App item) {
        boolean noFlag = true;
        StringBuffer buffer = new StringBuffer();
        // 0x40000: application installed on external storage
        if (Build.VERSION.SDK_INT > 7 && (item.getFlags() & 0x40000) != 0) {
            noFlag = false;
            buffer.append("").append("sdcard");
        }
        if (item.isBackup()) {
            buffer.append(noFlag ? "" : "|").append("backup");
            noFlag = false;
        }
        if (item.isFrozen()) {
            buffer.append(noFlag ? "" : "|").append("frozen");
            noFlag = false;
        }
        if (item.isDelete()) {
            buffer.append(noFlag ? "" : "|").append("deleted");
        }
        return buffer.toString();
    }
}
