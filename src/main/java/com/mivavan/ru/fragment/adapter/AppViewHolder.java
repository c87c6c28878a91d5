/*
 * Binds one App into a list row: icon, name and size. The row view is tagged with the App, and the
 * shared click and long-click listeners are attached to it. Frozen or deleted apps get a
 * struck-through name in the secondary color, and other apps go back to the paint flags taken from
 * the layout.
 */
package com.mivavan.ru.fragment.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.ru.util.PicassoUtil;
import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class AppViewHolder extends ItemViewHolder {
    protected final ImageView iconView;
    protected final TextView nameView;
    protected final TextView sizeView;
    /**
     * Taken once from the inflated layout so that a recycled row that showed a struck-through app
     * can be reset to plain text.
     */
    protected final int paintFlags;

    public AppViewHolder(View itemView, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.app_icon);
        nameView = (TextView) itemView.findViewById(R.id.app_name);
        sizeView = (TextView) itemView.findViewById(R.id.app_size);
        paintFlags = nameView.getPaintFlags();
        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(App pkg) {
        itemView.setTag(pkg);

        final Context context = itemView.getContext();

        final long size = pkg.getSizeBytes();
        // A size of zero hides the label instead of showing a zero size.
        if (size == 0) sizeView.setVisibility(View.GONE);
        else {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(pkg.getSize(context));
        }

        if (pkg.isFrozen() || pkg.isDelete()) {
            nameView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            nameView.setTextColor(context.getResources().getColor(R.color.text_secondary_invert));
        } else {
            nameView.setPaintFlags(paintFlags);
            nameView.setTextColor(context.getResources().getColor(R.color.text_primary_invert));
        }

        nameView.setText(pkg.getName());

        // A cached drawable is used directly, and without one the icon is loaded from iconUri
        // through PicassoUtil.
        if (pkg.cachedIcon != null) {
            iconView.setImageDrawable(pkg.cachedIcon);
        } else {
            PicassoUtil.load(iconView, pkg.iconUri);
        }
    }
}
