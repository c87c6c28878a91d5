/*
 * Provides only the constructor that layout inflation uses; all behavior is ListView's.
 */
package com.mivavan.ru.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app lists' ListView, named by the other versions' layouts; it behaves as ListView.
 */
public class ListViewRu extends ListView {

    public ListViewRu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
