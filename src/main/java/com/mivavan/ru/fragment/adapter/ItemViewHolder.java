package com.mivavan.ru.fragment.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivavan.ru.model.App;

public class ItemViewHolder extends  RecyclerView.c0 {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(App pkg){}

    public void bind(String s1, String s2){}
}
