/*
 * Feeds a RecyclerView list of App rows, with an optional header at position 0 and an optional
 * footer at the end. Two lists are kept: original holds every app that was added, and data holds
 * the ones matching the current filter. setFilter and addItems rebuild data from original.
 * addItem, removeItem and changeItem update both lists and send per-row notifications. View types
 * are 0 for the header, -1 for the footer, and 1 or 2 for app rows, depending on userApp.
 */
package com.mivavan.ru.fragment.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A {@link RecyclerView.Adapter} that can display a {@link App}.
 */
public class AppAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    protected LayoutInflater inflater;
    private final Context context;
    /**
     * Only data is shown and indexed by position, while original is the full set that every filter
     * pass starts from.
     */
    private final ArrayList<App> data;
    private final ArrayList<App> original;
    private CharSequence filter = null;
    /**
     * Held around the filter rebuild and single-item changes to both lists.
     */
    private final Object lock = new Object();
    View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private boolean userApp = false;
    private boolean hasHeader = true;
    private boolean hasFooter = false;
    private String footerText;
    String headerLine2;

    public AppAdapter(Context context) {
        this.context = context;
        this.original = new ArrayList<>();
        this.data = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // For example, 10 visible apps with both header and footer on give 12 rows.
        return data.size() + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The header is tested first, so with no apps, a header and a footer, position 0 is the
        // header and position 1 the footer.
        if (hasHeader && position == 0) {
            return 0;
        } else if (hasFooter && position == getItemCount() - 1) {
            return -1;
        } else
            return userApp ? 2 : 1;
    }

    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    public void setOnLongClickListener(View.OnLongClickListener l) {
        onLongClickListener = l;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Click listeners are handed over when a holder is created, so listeners set later do not
        // reach rows that already exist.
        if (viewType == 0)
            return new HeaderViewHolder(inflater.inflate(R.layout.item_header_info, parent, false));
        else if (viewType == -1) {
            return new FooterViewHolder(inflater.inflate(R.layout.item_footer_info, parent, false));
        } else if (userApp)
            return new UserAppViewHolder(inflater.inflate(R.layout.item_user_app, parent, false), onClickListener, onLongClickListener);
        else
            return new AppViewHolder(inflater.inflate(R.layout.item_sys_app, parent, false), onClickListener, onLongClickListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // This branch does not return. For position 0 the code below computes index -1, which the
        // range check skips, so the header never gets an app bound.
        if (hasHeader && position == 0) {
            holder.bind(context.getString(R.string.apps_, data.size()), headerLine2);
        }
        if (hasFooter && (position >= getItemCount() - 1)) {
            holder.bind(footerText, null);
        } else {
            // Takes away the header's slot: position 3 with a header maps to data index 2.
            final int index = position - (hasHeader ? 1 : 0);
            if (index >= 0 && index < data.size()) {
                holder.bind(data.get(index));
            }
        }
    }

    public void setFilter(CharSequence filter) {
        this.filter = filter;
        applyFilter();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds data in the order of original, so any earlier sort() ordering is lost after a
     * filter change.
     */
    private void applyFilter() {
        synchronized (lock) {
            if (TextUtils.isEmpty(filter)) {
                data.clear();
                data.addAll(original);
            } else {
                data.clear();
                for (App pkg : original) {
                    if (isMatched(pkg)) {
                        data.add(pkg);
                    }
                }
            }
        }
    }

    /**
     * Compares lower-cased strings: the filter "cam" matches an App whose toString is "Google
     * Camera" because "google camera" contains "cam". An empty filter matches everything and a
     * null App matches nothing.
     */
    private boolean isMatched(App pkg) {
        if (pkg == null) {
            return false;
        }

        if (TextUtils.isEmpty(filter)) {
            return true;
        }

        final String query = filter.toString().toLowerCase();
        final String text = pkg.toString().toLowerCase();

        if (text.contains(query)) {
            return true;
        }

        String[] parts = text.split(" ");
        for (String p : parts) {
            if (p.startsWith(query)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always removes the app from original. A row notification, at position index + 1, is sent
     * only when the app was in the visible list.
     */
    public void removeItem(App pkg) {
        synchronized (lock) {
            original.remove(pkg);
            int index = data.indexOf(pkg);
            if (index >= 0) {
                data.remove(index);
                notifyItemRemoved(index + 1);
            }
        }
    }

    /**
     * When insert is true, an app already visible is only redrawn, and any other app goes through
     * addItem. When insert is false, the app is removed.
     */
    public void changeItem(App pkg, boolean insert) {
        if (insert) {
            final int index = data.indexOf(pkg);
            if (index >= 0) {
                notifyItemChanged(index + 1);
            } else {
                addItem(pkg);
            }
        } else {
            removeItem(pkg);
        }
    }

    /**
     * The new app goes to the end whatever the sort order, and it is shown only when it matches
     * the filter. With a header and 5 visible apps after the add, row 5 is notified.
     */
    public void addItem(App pkg) {
        synchronized (lock) {
            original.add(pkg);

            if (isMatched(pkg)) {
                data.add(pkg);
                notifyItemInserted(data.size() - 1 + (hasHeader ? 1 : 0));
            }
        }
    }

    /**
     * Sorts only the visible list. Any exception from the comparator is swallowed, and then no
     * change notification is sent.
     */
    public void sort(Comparator<App> comparator) {
        synchronized (lock) {
            try {
                Collections.sort(data, comparator);
                notifyDataSetChanged();
            } catch (Throwable t) {

            }
        }
    }

    public void setUserApp(boolean userApp) {
        this.userApp = userApp;
    }

    public void addItems(ArrayList<App> apps) {
        original.addAll(apps);
        applyFilter();
        notifyDataSetChanged();
    }

    /**
     * A null or empty text turns the footer row off.
     */
    public void setFooter(String text) {
        hasFooter = !TextUtils.isEmpty(text);
        footerText = text;
    }

    /**
     * Sends no notification, so the change appears only on the next refresh.
     */
    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setHeaderData(String headerText) {
        headerLine2 = headerText;
        notifyItemChanged(0);
    }
}
