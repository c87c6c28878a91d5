/*
 * Base holder with two empty bind overloads, so the adapter can call either one on any row, and
 * each subclass overrides the one that fits its row.
 */
package com.mivavan.ru.fragment.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.dalritro.rootapps.model.App;

public class ItemViewHolder extends  RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(App pkg){}

    public void bind(String line1, String line2){}
}
