/*
 * Shows the system apps supplied by AppMan in a sortable, searchable list and opens a detail
 * screen for a tapped app. onCreateView registers the fragment as an AppMan load listener, and
 * onDestroyView removes it again. When onAppLoaded fires, the fragment takes the system-app list
 * and wraps it in AppListAdapter. It sorts the list with the comparator chosen by a stored integer
 * preference, then starts a background task that redraws rows as it progresses. Sort menu
 * callbacks write that preference and re-sort, and search callbacks drive the adapter filter. Rows
 * leave the list when AppMan reports a removal, or when the detail screen returns OK and the app
 * qualifies for removal; system apps reported as added go to the top.
 */
package com.belrolia.ru.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.mivavan.common.pref.MCIntegerPreference;

import java.util.ArrayList;
import java.util.Comparator;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorZA;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator09;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.task.IconLoaderTask;

public class SysAppFragment extends BaseFragment implements
        AppMan.OnAppLoaderListener, AdapterView.OnItemClickListener, CONST {
    /**
     * Request code that lets onActivityResult tell the detail screen's result apart from any
     * other.
     */
    private static final int ACTIVITY_APP_DETAIL = 1;

    public static Fragment newInstance() {
        return new SysAppFragment();
    }

    private ProgressBar mEmptyProgressView;
    private TextView mEmptyTextView;

    /**
     * Backing list from AppMan.getSysApp(), shared with the adapter; it and mAdapter stay null
     * until onAppLoaded, which is why the handlers below null-check them.
     */
    private ArrayList<App> mData;
    private AppListAdapter mAdapter;
    private ListView mListView;
    /**
     * Position of the last tapped row, saved in onItemClick so onAppDetailResult can find the app
     * the detail screen was opened for.
     */
    private int mCurCheckPosition;

    private AppMan mAm;

    private DbHelper mDb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sysapp, null);
        mDb = DbHelper.getInstance(getActivity().getApplicationContext());

        mListView = (ListView) view.findViewById(R.id.list);
        // The empty view holds the progress bar and text; it shows until the adapter has rows, and
        // onAppLoaded or onAppLoadError swap the progress bar for a message.
        mListView.setEmptyView(view.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);

        mEmptyProgressView = (ProgressBar) view.findViewById(R.id.empty_progress);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

        mAm = AppMan.get(getActivity());
        // The views are looked up before registering, so a load callback finds them assigned even
        // if it is delivered right away.
        mAm.addAppLoadListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered here so AppMan stops calling back into a fragment whose views are gone.
        mAm.removeAppLoadListener(this);
    }

    @Override
    protected void onSearchQueryTextChange(String newText) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
    }

    @Override
    protected void onSearchClose() {
        super.onSearchClose();

        if (mAdapter != null) {
            mAdapter.getFilter().filter(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_APP_DETAIL:
                onAppDetailResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on RESULT_OK. The saved position is used only if it is still below the adapter's
     * count: with 5 rows, position 5 is skipped. maybeRemoveApp decides whether the app goes, the
     * list is refreshed, and a true STOP extra then finishes the hosting activity.
     */
    private void onAppDetailResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (mAdapter != null) {
                final int count = mAdapter.getCount();
                if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
                    final App item = mAdapter.getItem(mCurCheckPosition);
                    maybeRemoveApp(item);
                }

                notifyDataChanged();
            }

            final Boolean stop = data.getBooleanExtra(AppDetail.STOP, false);
            if (stop != null && stop) {
                getActivity().finish();
            }
        }
    }

    private void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the app in two places, the database record keyed by its package name and the
     * in-memory row, but only when App.shouldBeRemove agrees.
     */
    public void maybeRemoveApp(App app) {
        if (app.shouldBeRemove(getActivity())) {
            mDb.removeApp(app.getPackage());
            removeApp(app);
        }
    }

    /**
     * Ignores a null app; otherwise drops it from the backing list and asks the adapter to redraw.
     */
    public void removeApp(App app) {
        if (app != null) {
            if (mData != null) {
                mData.remove(app);
            }
            notifyDataChanged();
        }
    }

    @Override
    public void onAppLoaded() {
        mEmptyProgressView.setVisibility(View.GONE);
        mEmptyTextView.setText(R.string.no_application);
        mData = mAm.getSysApp();
        mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);
        // Sorting before setAdapter means the first draw of the list already uses the stored
        // order.
        applySorter();
        mListView.setAdapter(mAdapter);

        // The task runs over the same backing list, and each progress update redraws the rows so
        // its work shows while it runs.
        new LoadEnableSettingTask() {
            @Override
            protected void onProgressUpdate(Void[] values) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.executeParalel(mData);
    }

    private void applySorter() {
        if (mAdapter != null) {
            mAdapter.sort(getSorter());
        }
    }

    /**
     * Maps the stored value to a comparator: 1 is name Z–A, 2 is size 0–9, 3 is size 9–0, and 4
     * and 5 are the two state comparators. 0 and any other value, for example 7, fall back to name
     * A–Z. The sort handlers below pass these same numbers through setSorter.
     */
    private Comparator<App> getSorter() {
        final MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(),
                R.string.key_sort_sysapp);
        final int sorter = sorterPref.getValue(0);
        final Comparator<App> comparator;
        switch (sorter) {
            case 1:
                comparator = new AppNameComparatorZA();
                break;
            case 2:
                comparator = new AppSizeComparator09();
                break;
            case 3:
                comparator = new AppSizeComparator90();
                break;
            case 4:
                comparator = new AppStateComparatorP();
                break;
            case 5:
                comparator = new AppStateComparatorM();
                break;

            default:
                comparator = new AppNameComparatorAZ();
                break;
        }

        return comparator;
    }

    /**
     * The value is stored under key_sort_sysapp before re-sorting, so getSorter reads the new
     * choice and it still applies on the next load; before loading, with no adapter, it is only
     * saved.
     */
    protected void setSorter(int sorter) {
        final MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(),
                R.string.key_sort_sysapp);
        sorterPref.setValue(sorter);

        applySorter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide the sort orders this list doesn't apply
        menu.findItem(R.id.menu_sort_by_install_p).setVisible(false);
        menu.findItem(R.id.menu_sort_by_install_m).setVisible(false);
    }

    /**
     * Each sort handler's number must match its case in getSorter, or the menu will pick the wrong
     * order.
     */
    @Override
    protected void onSortByNameAz() {
        setSorter(0);
    }

    @Override
    protected void onSortBySize09() {
        setSorter(2);
    }

    @Override
    protected void onSortByStateP() {
        setSorter(4);
    }

    @Override
    protected void onSortByNameZa() {
        setSorter(1);

    }

    @Override
    protected void onSortBySize90() {
        setSorter(3);
    }

    @Override
    protected void onSortByStateM() {
        setSorter(5);
    }

    /**
     * Puts AppMan's error message in the empty view in place of the progress bar.
     */
    @Override
    public void onAppLoadError(String msg) {
        mEmptyProgressView.setVisibility(View.GONE);
        mEmptyTextView.setText(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (position != AdapterView.INVALID_POSITION) {
            mCurCheckPosition = position;
            // The position comes from the list view, so it indexes the adapter's current sorted
            // and filtered rows.
            showDetails(mAdapter.getItem(position));
        }
    }

    /**
     * Started for a result so that onActivityResult routes the outcome to onAppDetailResult.
     */
    protected void showDetails(App app) {
        final Intent intent = new Intent(getActivity(), AppDetail.class);
        intent.putExtra(AppDetail.EXTRA_PKG, app.getPackage());
        startActivityForResult(intent, ACTIVITY_APP_DETAIL);
    }

    @Override
    public void onAppChanged(App app) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppAdded(App app) {
        // Only system apps are taken, and they are inserted at index 0 without re-sorting, so a
        // new one shows first whatever order is chosen.
        if (mAdapter != null && app.isSystemApp()) {
            mAdapter.insert(app, 0);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppRemoved(App app) {
        if (mAdapter != null) {
            mAdapter.remove(app);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the App list; it recycles row views through ItemItemHolder, tints each row by
     * the app's state and fills the icon lazily.
     */
    class AppListAdapter extends ArrayAdapter<App> {
        protected LayoutInflater mInflater;
        private Context mContext;
        /**
         * Both colours are resolved once in the constructor, not on each getView call.
         */
        private int mBgColorBackup;
        private int mBgColorFrozen;

        public AppListAdapter(Context context, ArrayList<App> data) {
            super(context, data);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mBgColorBackup = context.getResources().getColor(R.color.bg_app_backup);
            mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final ItemItemHolder holder;
            // A row is inflated only when there is no recycled view; its holder is kept in the tag
            // so reused rows skip findViewById.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_sys_app, null);
                holder = new ItemItemHolder();

                holder.mIcon = (ImageView) view.findViewById(R.id.app_icon);
                holder.mName = (TextView) view.findViewById(R.id.app_name);
                holder.mFlags = (TextView) view.findViewById(R.id.app_flags);
                holder.mSize = (TextView) view.findViewById(R.id.app_size);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemItemHolder) view.getTag();
            }

            final App data = getItem(position);

            holder.mSize.setText(data.getSize(mContext));

            // set bg color
            if (data.isDelete() || data.isFrozen()) {
                // The branch order sets precedence: an app that is both frozen and backed up gets
                // the frozen colour.
                view.setBackgroundColor(mBgColorFrozen);
            } else if (data.isBackup()) {
                view.setBackgroundColor(mBgColorBackup);
            } else {
                // Recycled views keep their last background, so rows with no state must be reset
                // to transparent explicitly.
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.mName.setText(data.getName());

            // Once the app's icon is loaded, the cached drawable is used first, then getIcon's
            // bitmap, and a null bitmap shows the default image. Until then the default is shown
            // and an IconLoaderTask is started for this app and this ImageView.
            if (data.isIconLoaded) {
                if (data.cachedIcon != null) {
                    holder.mIcon.setImageDrawable(data.cachedIcon);
                } else {
                    Bitmap icon = data.getIcon();
                    if (icon == null) {
                        holder.mIcon.setImageResource(R.drawable.app);
                    } else {
                        holder.mIcon.setImageBitmap(icon);
                    }
                }
            } else {
                holder.mIcon.setImageResource(R.drawable.app);
                new IconLoaderTask(mContext, data, holder.mIcon).execute();
            }

            holder.mFlags.setText(getFlagsText(data));

            return view;
        }

        /**
         * Joins the set flags with "|", using first to decide whether a separator is needed.
         * Backup plus frozen gives "Bak|Frozen", all three give "Bak|Frozen|Deleted", and none
         * gives an empty string.
         */
        private CharSequence getFlagsText(App app) {
            StringBuffer buff = new StringBuffer();

            boolean first = true;

            if (app.isBackup()) {
                buff.append(first ? "" : "|").append("Bak");
                first = false;
            }

            if (app.isFrozen()) {
                buff.append(first ? "" : "|").append("Frozen");
                first = false;
            }

            if (app.isDelete()) {
                buff.append(first ? "" : "|").append("Deleted");
            }

            return buff.toString();
        }

        /**
         * Caches one row's child views so getView can fill a recycled row directly.
         */
        class ItemItemHolder {
            public ImageView mIcon;
            public TextView mName;
            public TextView mFlags;
            public TextView mSize;
        }
    }

}
