/*
 * Header row with a title, a summary line and a progress view. The progress view stays visible
 * until AppMan reports that apps are loaded, and because this is checked on every bind, rebinding
 * the header hides it once loading is done.
 */
package com.mivavan.ru.fragment.adapter;

import android.view.View;
import android.widget.TextView;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.pro.R;

public class HeaderViewHolder extends ItemViewHolder {
    private final TextView text1;
    private final TextView text2;
    private final View progress;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        text2 = (TextView) itemView.findViewById(R.id.text2);
        progress = itemView.findViewById(R.id.progress);
    }

    @Override
    public void bind(String title, String summary) {
        progress.setVisibility(AppMan.get(itemView.getContext()).isAppLoaded() ? View.GONE : View.VISIBLE);
        text1.setText(title);
        text2.setText(summary);
    }
}
