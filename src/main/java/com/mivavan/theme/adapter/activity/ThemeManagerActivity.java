/*
 * Shows a two-page swipeable screen: one grid of themes from ThemeManager and one grid of theme
 * packages listed in resource arrays. Callers start it through the static helpers, which copy the
 * ThemeManager's settings and four array resource ids into Intent extras. onCreate rebuilds a
 * ThemeManager from those extras and fills both grids. Item clicks open ThemePrototypeViewActivity
 * to view a prototype. Action-button clicks either return the chosen theme as the activity result
 * under THEME_INFO, checking the pro-only map and AdUtil.hasAd() first, or send the user to
 * uninstall or fetch a package.
 */
package com.mivavan.theme.adapter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.mivavan.common.dialog.AdDialog;
import com.mivavan.common.dialog.Toast;
import com.mivavan.common.utils.Intents;
import com.mivavan.theme.adapter.R;
import com.mivavan.theme.adapter.ThemeManager;
import com.mivavan.theme.adapter.model.ThemeInfo;
import com.mivavan.theme.adapter.model.ThemePackageInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.dalritro.ad.AdUtil;

import vn.lmchanh.lib.widget.viewflow.TitleFlowIndicator;
import vn.lmchanh.lib.widget.viewflow.TitleProvider;
import vn.lmchanh.lib.widget.viewflow.ViewFlow;

public class ThemeManagerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
    private ViewFlow mFlow;
    private TitleFlowIndicator mTextIndic;
    private GridView mInstalledThemeGrid;
    private GridView mThemeAppGrid;
    /**
     * Maps a package name to its pro-only flag. buildThemeAppList creates and fills it during
     * onCreate, and onClick reads it when a theme is picked.
     */
    private HashMap<String, Boolean> mProOnlyPkgs;
    /**
     * Keys for the Intent extras that buildThemeManagerActivity writes and onCreate and
     * buildThemeAppList read back. The two public keys are also read by
     * ThemePrototypeViewActivity.
     */
    private static final String ACTION = "_a";
    private static final String CATEGORY = "_c";
    private static final String DEFAULT_THEME_NAME = "_d";
    private static final String HAS_PLUGIN_THEME = "_p";
    private static final String THEME_APP_IDS = "_ids";
    private static final String THEME_APP_NAMES = "_tan";
    private static final String THEME_APP_PROTOTYPES = "_tap";
    private static final String THEME_APP_PROS = "_tapr";
    public static final String THEME_INFO = "_ti";
    public static final String IMAGE_ID = "_iid";
    /** Request code of the start by startThemeManagerActivity. */
    public static final int REQUEST_THEME = 0x7e3;

    /**
     * The four int parameters are array resource ids for package names, display names, prototype
     * drawables and pro-only booleans, all indexed in parallel. Any Throwable thrown while
     * building or launching is turned into a toast and a stack trace instead of reaching the
     * caller.
     */
    public static void startThemeManagerActivity (Context context, ThemeManager tm, int theme_app_ids, int theme_app_names,
               int theme_app_prototypes, int theme_app_pros) {
        try {
            Intent intent = buildThemeManagerActivity(context, tm, theme_app_ids, theme_app_names, theme_app_prototypes, theme_app_pros);
            // Started for a result from an activity, so the chosen theme (THEME_INFO) comes back to it.
            if (context instanceof Activity) ((Activity) context).startActivityForResult(intent, REQUEST_THEME);
            else context.startActivity(intent);
        } catch (Throwable e) {
            Toast.showToast(context, R.string.cannot_start_our_store);
            e.printStackTrace();
        }
    }

    /**
     * Uses the library's own default arrays for all four lists.
     */
    public static void startThemeManagerActivity (Context context, ThemeManager tm) {
        startThemeManagerActivity(context, tm, R.array.theme_app_ids, R.array.theme_app_names, R.array.theme_app_prototypes, R.array.theme_app_pros);
    }

    /**
     * Only the ids of the arrays travel in the Intent, not their contents, so the ids must resolve
     * against this activity's Resources.
     */
    public static Intent buildThemeManagerActivity (Context context, ThemeManager tm, int theme_app_ids, int theme_app_names,
               int theme_app_prototypes, int theme_app_pros) {
        return new Intent(context, ThemeManagerActivity.class)
                .putExtra(ACTION, tm.getAction())
                .putExtra(CATEGORY, tm.getCategory())
                .putExtra(HAS_PLUGIN_THEME, tm.isHasPluginThemes())
                .putExtra(DEFAULT_THEME_NAME, tm.getDefaultThemeName())
                .putExtra(THEME_APP_IDS, theme_app_ids)
                .putExtra(THEME_APP_NAMES, theme_app_names)
                .putExtra(THEME_APP_PROTOTYPES, theme_app_prototypes)
                .putExtra(THEME_APP_PROS, theme_app_pros)
                ;
    }

    public static Intent buildThemeManagerActivity (Context context, ThemeManager tm) {
        return buildThemeManagerActivity(context, tm, R.array.theme_app_ids, R.array.theme_app_names, R.array.theme_app_prototypes, R.array.theme_app_pros);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view inflated below.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mivavan_market);
        mFlow = (ViewFlow) findViewById(R.id.flow_market);
        mTextIndic = (TitleFlowIndicator) findViewById(R.id.flow_indic);

        String action = getIntent().getStringExtra(ACTION);
        String category = getIntent().getStringExtra(CATEGORY);
        boolean hasPluginTheme = getIntent().getBooleanExtra(HAS_PLUGIN_THEME, false);
        String defaultTheme = getIntent().getStringExtra(DEFAULT_THEME_NAME);
        // Rebuilt from the separate extras because the caller's ThemeManager object is not carried
        // in the Intent.
        ThemeManager tm = new ThemeManager(this, action, category, hasPluginTheme, defaultTheme);

        ArrayList<ThemeInfo> installThemeList = tm.getThemeList();
        // Both grids are inflated without a parent because FlowAdapter hands out these same
        // instances as its two pages.
        mInstalledThemeGrid = (GridView) getLayoutInflater().inflate(R.layout.view_grid_theme, null);
        mInstalledThemeGrid.setOnItemClickListener(this);
        InstalledThemeAdapter installedThemeAdapter = new InstalledThemeAdapter(this, installThemeList);
        mInstalledThemeGrid.setAdapter(installedThemeAdapter);
        // Set after setAdapter but still inside onCreate, before the grid lays out any rows, so
        // every row it inflates picks up this listener.
        installedThemeAdapter.setOnClickListener(this);

        mThemeAppGrid = (GridView) getLayoutInflater().inflate(R.layout.view_grid_package, null);
        mThemeAppGrid.setOnItemClickListener(this);
        // Also fills mProOnlyPkgs as a side effect.
        ArrayList<ThemePackageInfo> themeAppList = buildThemeAppList(getIntent());
        ThemePackageAdapter packageAdapter = new ThemePackageAdapter(this, themeAppList);
        packageAdapter.setOnClickListener(this);
        mThemeAppGrid.setAdapter(packageAdapter);

        FlowAdapter adapter = new FlowAdapter();
        mFlow.setAdapter(adapter);
        mTextIndic.setTitleProvider(adapter);
        mFlow.setFlowIndicator(mTextIndic);
        // Posted to the view's message queue so that the first page is selected after onCreate
        // returns rather than during setup.
        mFlow.post(new Runnable() {
            @Override
            public void run() {
                mFlow.setSelection(0);
            }
        });
    }

    private ArrayList<ThemePackageInfo> buildThemeAppList (Intent intent) {
        ArrayList<ThemePackageInfo> apps = new ArrayList<ThemePackageInfo>();

        // Each lookup falls back to the library's default array when its extra is missing, so an
        // Intent started without these extras still fills the grid.
        int theme_app_ids = intent.getIntExtra(THEME_APP_IDS, R.array.theme_app_ids);
        int theme_app_names = intent.getIntExtra(THEME_APP_NAMES, R.array.theme_app_names);
        int theme_app_prototypes = intent.getIntExtra(THEME_APP_PROTOTYPES, R.array.theme_app_prototypes);
        int theme_app_pros = intent.getIntExtra(THEME_APP_PROS, R.array.theme_app_pros);

        Resources res = getResources();
        String pkgs [] = res.getStringArray(theme_app_ids);
        String names [] = res.getStringArray(theme_app_names);
        TypedArray prototypes = res.obtainTypedArray(theme_app_prototypes);
        TypedArray pros = res.obtainTypedArray(theme_app_pros);

        mProOnlyPkgs = new HashMap<>();

        // On this early return mProOnlyPkgs already exists but is empty, so later lookups just
        // find nothing.
        if (pkgs == null || names == null || prototypes == null || pros == null) return apps;

        // The package array sets the count. The other three arrays are read with the same index,
        // so each must have at least as many entries as the package array.
        int len = pkgs.length;

        for (int i = 0; i < len; i++) {
            ThemePackageInfo app = new ThemePackageInfo();
            app.pkg = pkgs[i];
            app.name = names[i];
            // The drawable is loaded now for the grid. prototypeId keeps the resource id so the
            // viewer can load the image again from an int extra, falling back to default_prototype
            // when the entry has no resource.
            app.prototype = prototypes.getDrawable(i);
            app.proOnly = pros.getBoolean(i, false);
            // If a package appears twice, the flag from its last occurrence wins.
            mProOnlyPkgs.put(app.pkg, app.proOnly);
            app.prototypeId = prototypes.getResourceId(i, R.drawable.default_prototype);
            apps.add(app);
        }
        // The TypedArrays are recycled only after the loop because getDrawable and getResourceId
        // read from them on every pass.
        prototypes.recycle();
        pros.recycle();

        return apps;
    }

    private boolean exist (String pkg) {
        try {
            return getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Both grids share this listener, so the source grid is identified by reference. An
        // installed theme is passed as a whole extra, while a package is passed only by its
        // prototype drawable id.
        if (adapterView == mInstalledThemeGrid) {
            ThemeInfo info = (ThemeInfo) adapterView.getItemAtPosition(pos);
            startActivity(new Intent(this, ThemePrototypeViewActivity.class).putExtra(THEME_INFO, info));
        } else {
            ThemePackageInfo app = (ThemePackageInfo) adapterView.getItemAtPosition(pos);
            Intent intent = new Intent(this, ThemePrototypeViewActivity.class);
            intent.putExtra(IMAGE_ID, app.prototypeId);
            startActivity(intent);
        }
    }

    /**
     * Supplies the ViewFlow's two pages and their titles for the indicator. The grids already
     * exist, so getView ignores convertView and returns the same instance every time.
     */
    private class FlowAdapter extends BaseAdapter implements TitleProvider {
        public static final int POS_THEME = 0;
        public static final int POS_PACKAGE = 1;
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Any position other than the two constants yields null here, and getTitle likewise
            // yields an empty string.
            switch (position) {
                case POS_THEME:
                    v = mInstalledThemeGrid;
                    break;
                case POS_PACKAGE:
                    v = mThemeAppGrid;
                    break;
            }

            return v;
        }

        @Override
        public String getTitle(int position) {
            String title = "";
            switch (position) {
                case POS_THEME:
                    title = "Themes";
                    break;
                case POS_PACKAGE:
                    title = "Packages";
                    break;
            }
            return title;
        }
    }

    @Override
    public void onClick(View v) {
        // Both adapters give their action buttons this id and tag each button with its row's item,
        // so the type of the tag tells which grid was clicked.
        if (R.id.text_action  == v.getId()) {
            Object tag = v.getTag();
            if (tag == null) return;

            if (tag instanceof ThemeInfo) {
                ThemeInfo info = (ThemeInfo) tag;
                // Looked up by the theme's package name. A theme whose package is not in the
                // arrays gets null and is treated as not pro-only.
                Boolean proOnly = mProOnlyPkgs.get(info.packageName);
                // When AdUtil.hasAd() is true and the package is flagged pro-only, the go-pro
                // dialog is shown and no theme is returned. For example, a package whose pros
                // entry is true cannot be picked while hasAd is true.
                if (AdUtil.hasAd() && proOnly != null && proOnly) {
                    AdDialog.showGoProDialog(this, R.string.theme_pro_title, R.string.theme_pro_message,
                            getString(R.string.pro_package));
                } else {
                    // Picking the theme already in use does nothing and leaves the screen open.
                    // Any other theme is returned to a caller that started this activity with
                    // REQUEST_THEME.
                    if (!info.inUse) {
                        setResult(Activity.RESULT_OK, new Intent().putExtra(THEME_INFO, info));
                        finish();
                    }
                }
            } else {
                if (tag instanceof ThemePackageInfo) {
                    ThemePackageInfo info = (ThemePackageInfo) tag;
                    // Installed state is checked again at click time, using the same test that
                    // chose the button's label. An installed package goes to the system uninstall
                    // screen and a missing one goes to the market page.
                    if (info.hasInstalled(getApplicationContext())) {
                        Uri uri = Uri.fromParts("package", info.pkg, null);
                        Intent deleteIntent = new Intent(Intent.ACTION_DELETE, uri);
                        startActivity(deleteIntent);
                    } else {
                        Intents.startMarketAppActivity(getApplicationContext(), info.pkg);
                    }
                    // The activity closes in both cases, so the grids are rebuilt with fresh
                    // install states the next time it is started.
                    finish();
                }
            }
        }
    }
}
