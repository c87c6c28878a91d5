/*
 * Adds a flags line and a delete control to the app row. The control shares the row's click
 * listener and is tagged with the same App.
 */
package com.mivavan.ru.fragment.adapter;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class UserAppViewHolder extends AppViewHolder {
    private final TextView flagsView;
    /**
     * Hides the parent's field of the same name. It looks up the same view id, but the parent's
     * bind uses its own field.
     */
    private final TextView sizeView;
    private final View uninstallView;

    public UserAppViewHolder(View itemView, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);
        flagsView = (TextView) itemView.findViewById(R.id.app_flags);
        sizeView = (TextView) itemView.findViewById(R.id.app_size);
        uninstallView = itemView.findViewById(R.id.app_delete);
        uninstallView.setOnClickListener(clickListener);
    }

    /**
     * Builds a short flags label: external storage plus backup give "sdcard|backup", backup alone
     * gives "backup", and neither gives an empty string, which hides the flags view in bind.
     */
    private CharSequence getFlagsText(App pkg) {
        StringBuffer sBuf = new StringBuffer();
        boolean needComma = false;

        if ((pkg.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            sBuf.append("");
            sBuf.append("sdcard");
            needComma = true;
        }

        if (pkg.isBackup()) {
            sBuf.append(needComma ? "|" : "");
            sBuf.append("backup");
        }

        return sBuf.toString();
    }

    @Override
    public void bind(App pkg) {
        super.bind(pkg);

        uninstallView.setTag(pkg);

        CharSequence flagsText = getFlagsText(pkg);
        if (TextUtils.isEmpty(flagsText)) {
            flagsView.setVisibility(View.GONE);
        }
        else {
            flagsView.setVisibility(View.VISIBLE);
            flagsView.setText(flagsText);
        }
    }
}
