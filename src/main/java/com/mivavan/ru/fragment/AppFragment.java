/*
 * Lists apps from the shared AppMan in a grid RecyclerView through AppAdapter, keeping only those
 * isTarget accepts (system apps by default). onViewCreated builds the adapter and registers the
 * fragment as a loader listener, and onDestroyView unregisters it. Loader callbacks then add,
 * change or remove rows and set the header text. A sorter id from 0 to 4 picks the comparator;
 * subclasses store the id, and the menu items with matching indexes show the current choice.
 * Clicks open either a detail screen for result or the system app details, and the result or
 * onResume decides whether the selected app's row is removed or refreshed.
 */
package com.mivavan.ru.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.ru.ui.AppMan;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.SystemTypeComparator;
import com.mivavan.ru.fragment.adapter.AppAdapter;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stericson.RootTools.RootTools;
import com.belrolia.pro.R;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the apps from the shared AppMan that pass isTarget, sorted by the stored sorter id, and
 * refreshes on loader callbacks.
 */
public abstract class AppFragment extends BaseFragment implements AppMan.OnAppLoaderListener {

    protected AppMan am;

    private RecyclerView recyclerView;
    private FloatingActionButton fabView;
    protected AppAdapter adapter;
    private String totalStr;
    private App selectedApp;

    /**
     * MIN_VALUE matches none of the ids the sort menu sends, so the first setSorter call always
     * applies.
     */
    int currentSorter = Integer.MIN_VALUE;

    /**
     * Indexed by sorter id: slot i holds the menu item for sorter i, filled in the same order as
     * the cases in getSorter.
     */
    MenuItem[] menuItems = new MenuItem[5];

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuItems[0] = menu.findItem(R.id.menu_sort_by_name);
        menuItems[1] = menu.findItem(R.id.menu_sort_by_size);
        menuItems[2] = menu.findItem(R.id.menu_sort_by_state);
        menuItems[3] = menu.findItem(R.id.menu_sort_by_install);
        menuItems[4] = menu.findItem(R.id.menu_sort_by_type);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The check mark comes from the stored id rather than currentSorter, which stays MIN_VALUE
        // until a sort is picked.
        setMenuChecked(getSorterId());
    }

    private void setMenuChecked(int id) {
        // Ids outside 0..4 and items not yet created are ignored, so a call before the menu exists
        // does nothing.
        if (id >= 0 && menuItems != null && menuItems.length > id) {
            MenuItem menuItem = menuItems[id];
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }

    protected boolean isUserApp() {
        return false;
    }

    @Override
    protected void setSorter(int sorter) {
        // Repeating the current choice does nothing. A new choice is checked in the menu, stored
        // through the subclass, then applied.
        if (sorter != currentSorter) {
            currentSorter = sorter;
            setMenuChecked(currentSorter);
            setSorterId(sorter);
            applySorter();
        }
    }

    private void applySorter() {
        if (adapter != null) {
            adapter.sort(getSorter());
        }
    }

    /**
     * The id is read back through getSorterId, not currentSorter, so the subclass store decides
     * the order. Id 4 and any unknown id, such as 7, fall to SystemTypeComparator.
     */
    private Comparator<App> getSorter() {
        int key = getSorterId();
        switch (key) {
            case 0: {
                return new AppNameComparatorAZ();
            }
            case 1: {
                return new AppSizeComparator90();
            }
            case 2: {
                return new com.belrolia.ru.ui.AppStateComparatorM();
            }
            case 3: {
                return new com.belrolia.ru.ui.AppInstallComparator90();
            }
            case 4:
            default: {
                return new SystemTypeComparator();
            }
        }
    }

    abstract int getSorterId();

    abstract void setSorterId(int sorter);

    boolean isTarget(App app) {
        return app.isSystemApp();
    }

    protected int getMenuResId() {
        return R.menu.menu_appman_system_pro;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one showDetails uses for the detail screen.
        if (requestCode == 1) {
            onAppDetailResult(resultCode, data);
            AdUtil.displayInterstitial();
        }
    }

    private void onAppDetailResult(int resultCode, Intent data) {
        maybeRemoveApp(selectedApp);
        // A missing result intent counts as no stop request. With extra_stop true, the host
        // activity is finished.
        boolean stop = data == null ? false : data.getBooleanExtra("extra_stop", false);
        if (stop && getActivity() != null) {
            getActivity().finish();
        }
    }

    public void maybeRemoveApp(App app) {
        if (app == null) {
            return;
        }

        // shouldBeRemove decides between dropping the row and refreshing it in place.
        if (app.shouldBeRemove(getActivity())) {
            onAppRemoved(app);
        } else {
            onAppChanged(app);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_fragment, container, false);
    }

    @Override
    public void onAppAdded(App app) {
        if (isInvalidAdapter()) {
            return;
        }
        if (isTarget(app)) {
            updateHeader();
            adapter.addItem(app);
        }
    }

    @Override
    public void onAppChanged(App app) {
        if (isInvalidAdapter()) {
            return;
        }
        // isTarget's verdict goes along with the app, so the adapter learns whether the row still
        // belongs in this list.
        adapter.changeItem(app, isTarget(app));
    }

    @Override
    public void onAppListLoaded() {
        if (!isAdded())
            return;
        List<App> apps = am.getAllApps();
        ArrayList<App> list = new ArrayList<>();

        // The unmodifiable view keeps the loop from changing AppMan's list.
        apps = Collections.unmodifiableList(apps);
        for (App app : apps) {
            if (isTarget(app)) {
                list.add(app);
            }
        }

        adapter.addItems(list);
        // Size order (1) is skipped here. onAppLoaded sorts again with whatever sorter is stored.
        if (getSorterId() != 1) {
            applySorter();
        }
        // Clears the header until onAppLoaded fills in the storage total.
        adapter.setHeaderData("");
    }

    private void updateHeader() {
    }

    /**
     * The header shows why the list stays empty.
     */
    @Override
    public void onAppLoadError(String msg) {
        if (!isInvalidAdapter()) {
            adapter.setHeaderData(msg);
        }
    }

    @Override
    public void onAppLoaded() {
        if (!isAdded())
            return;
        // The header pairs the formatted app storage with totalStr, the string Util.getTotalSize
        // returned for the data directory.
        String total = getString(R.string.storage_use_total,
                Formatter.formatFileSize(getActivity(), getTotalAppSize()),
                totalStr);
        adapter.setHeaderData(total);
        applySorter();
    }

    /**
     * Counts only system app storage by default; AllAppsFragment adds user apps.
     */
    protected long getTotalAppSize() {
        return am.getSystemAppStorageSize();
    }

    @Override
    public void onAppRemoved(App app) {
        if (isInvalidAdapter()) {
            return;
        }
        updateHeader();
        adapter.removeItem(app);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the loader stops calling into a fragment whose view is gone.
        am.removeAppLoadListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        recyclerView = view.findViewById(R.id.recycler_view);
        fabView = view.findViewById(R.id.fab);

        am = AppMan.get(context);
        totalStr = Util.getTotalSize(getContext(), Environment.getDataDirectory());
        adapter = new AppAdapter(context);

        // The column count comes from a resource. AppLayoutManager makes the first and last
        // adapter positions fill a whole row.
        int span = getContext().getResources().getInteger(R.integer.span);
        GridLayoutManager layout = new AppLayoutManager(getContext(), span, adapter);
        recyclerView.setLayoutManager(layout);
        recyclerView.addItemDecoration(new ItemDividerDecoration(context, span));

        // Both listeners read the App from the clicked view's tag.
        adapter.setOnClickListener(v -> handleOnClick(v));
        adapter.setOnLongClickListener(v -> {
            handleOnLongClick(v);
            // Returning true consumes the long click, so no click follows on release.
            return true;
        });
        adapter.setUserApp(isUserApp());

        setupFooter();
        recyclerView.setAdapter(adapter);
        // Registration comes after the adapter is attached, so the first callbacks find it ready.
        am.addAppLoadListener(this);

        if (hasFab()) {
            fabView.setVisibility(View.VISIBLE);
            fabView.setOnClickListener(v -> onFab());
        }
    }

    protected void setupFooter() {
        // MARK: Implement it to have a footer view
    }

    private boolean isInvalidAdapter() {
        // Callbacks can arrive while the fragment is detached or before onViewCreated has created
        // the adapter; either case skips the update.
        return !isAdded() || adapter == null;
    }

    private void handleOnClick(View v) {
        App app = (App) v.getTag();
        if (app == null) {
            return;
        }
        selectedApp = app;
        // The delete button starts an uninstall. Any other view opens the detail screen when root
        // access is given, and the system app details otherwise.
        if (v.getId() == R.id.app_delete) {
            app.showUninstall(getContext(), true);
        } else {
            if (RootTools.isAccessGiven()) {
                showDetails(app);
            } else {
                app.showAppDetail(getActivity());
            }
        }
        AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
    }

    private void handleOnLongClick(View v) {
        App app = (App) v.getTag();
        if (app == null) {
            return;
        }
        selectedApp = app;
        showDetails(app);
    }

    protected void showDetails(App app) {
        Intent toApp = new Intent(getActivity(), AppDetail.class);
        toApp.putExtra("extra_pkg", app.getPackage());
        // Request code 1 routes the result to onAppDetailResult.
        startActivityForResult(toApp, 1);

        AdUtil.initInterstitial(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the last clicked app when the fragment comes back, and repeats the uninstall
        // prompt while isPendingUninstall is set.
        maybeRemoveApp(selectedApp);
        if (selectedApp != null && selectedApp.isPendingUninstall) {
            selectedApp.showUninstall(getContext(), false);
        }
    }

    protected boolean hasFab() {
        return false;
    }

    protected void onFab() {
        // MARK: Implement it if you have FAB
    }

    @Override
    protected void onSearchClose() {
        super.onSearchClose();
        if (adapter != null) {
            adapter.setFilter(null);
        }
    }

    @Override
    protected void onSearchQueryTextChange(String newText) {
        if (adapter != null) {
            adapter.setFilter(newText);
        }
    }

    public static class AppLayoutManager extends GridLayoutManager {

        public AppLayoutManager(Context context, final int spanCount, final AppAdapter adapter) {
            super(context, spanCount);
            setOrientation(LinearLayoutManager.VERTICAL);
            setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With 10 items and a span of 3, positions 0 and 9 take all 3 columns and the
                    // other 8 take one column each.
                    if (position == 0 || (adapter.getItemCount() - 1 == position)) {
                        return spanCount;
                    }
                    return 1;
                }
            });
        }

        @Override
        public void onLayoutChildren(final RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Throwable e) {
                // Layout errors are logged and ignored
                e.printStackTrace();
            }
        }
    }
}
