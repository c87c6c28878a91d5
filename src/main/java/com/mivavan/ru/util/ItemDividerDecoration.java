/*
 * Narrows any int to one of the two orientations that DividerItemDecoration accepts, keeping the
 * platform's divider drawing.
 */
package com.mivavan.ru.util;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The lists' divider: the theme's list divider between rows. The screens pass an orientation
 * (RecyclerView or LinearLayout VERTICAL) or a grid's span count; anything but HORIZONTAL draws
 * the lines under the items.
 */
public class ItemDividerDecoration extends DividerItemDecoration {

    public ItemDividerDecoration(Context context, int orientation) {
        // For example, a span count of 3 is not HORIZONTAL (0), so it becomes VERTICAL.
        super(context, orientation == HORIZONTAL ? HORIZONTAL : VERTICAL);
    }
}
