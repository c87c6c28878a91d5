/*
 * A holder for the footer row that finds text1 once in its constructor and sets its text on each
 * bind.
 */
package com.mivavan.ru.fragment.adapter;

import android.view.View;
import android.widget.TextView;

import com.belrolia.pro.R;

/**
 * The list's last row: one line of text under the apps (AppAdapter.setFooter).
 */
public class FooterViewHolder extends ItemViewHolder {
    private final TextView text1;

    public FooterViewHolder(View itemView) {
        super(itemView);
        text1 = (TextView) itemView.findViewById(R.id.text1);
    }

    /**
     * line2 is ignored, because the footer row has only text1.
     */
    @Override
    public void bind(String line1, String line2) {
        text1.setText(line1);
    }
}
