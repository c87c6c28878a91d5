/*
 * Robolectric tests of the theme screen and the plug-in list, with the store's API answered by a
 * stub server started once per class as a separate Java process. The server prints its address as
 * its first output line, which is put in the system property StoreClient reads, and the property
 * is cleared when the server stops. Themes stands in for an app's theme screen and keeps the last
 * pick so tests can check it, while grid rows are read through their adapters with fresh views.
 */
package com.mivavan.store.ui;

import static com.belrolia.ru.ui.TestDevice.texts;
import static com.belrolia.ru.ui.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.belrolia.ru.ui.TestDevice;
import com.mivavan.store.R;
import com.mivavan.store.StoreClient;
import com.mivavan.theme.adapter.ThemeManager;
import com.mivavan.theme.adapter.ThemeTest;
import com.mivavan.theme.adapter.datamanager.ThemeDbHelper;
import com.mivavan.theme.adapter.model.ThemeInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndPluginTest {
    /**
     * Shared by all tests: started before the first and destroyed after the last.
     */
    private static Process server;

    /** The calling app's theme screen: its themes, and the theme the user picks is kept. */
    public static class Themes extends ThemeManagerActivity {
        public ThemeInfo picked;

        @Override
        protected ThemeManager getThemeManager() {
            // A new manager is built on every call, so any chosen theme it reports comes from
            // state kept outside this activity.
            return new ThemeManager(this, ThemeTest.ACTION, ThemeTest.CATEGORY, true, "Sea");
        }

        @Override
        public void onThemeChange(ThemeInfo theme) {
            picked = theme;
            ThemeDbHelper.getInstance(this).changeThemeUseState(theme);
        }
    }

    /** Starts the store's replacement server on stubs/store/plugins.tsv. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The java launcher runs the stub's single source file directly, passing it the plug-in
        // table.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/store/StoreServer.java", "stubs/store/plugins.tsv").start();
        // readLine blocks until the server prints its first line, so no test starts before the
        // address is known.
        System.setProperty(StoreClient.API_URL_PROPERTY,
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        // Cleared so that later test classes do not reach a stopped server.
        System.clearProperty(StoreClient.API_URL_PROPERTY);
    }

    @Before
    public void setUp() {
        ThemeTest.reset();
    }

    private static List<String> rows(GridView grid, int count) {
        // The adapter may still be unset while a fetch runs, hence the null check before counting.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            rows.add(texts(grid.getAdapter().getView(i, null, grid)));
        }
        return rows;
    }

    @Test
    public void installedThemesShowByPackageAndAPickGoesToTheApp() {
        ThemeTest.installThemes("com.example.theme.wood", "Wood themes", "Wood");
        ThemeTest.installThemes("com.example.theme.sea", "Sea themes", "Sea", "Sea Night");
        Themes screen = Robolectric.buildActivity(Themes.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.grid_themes);
        // One cell per theme package, the Sea package first and marked in use.
        assertEquals(List.of("Sea themes | In use", "Wood themes | NEW"), rows(grid, 2));

        // Clicking a package opens a dialog with a gallery of its themes, starting on the first
        // one.
        grid.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Gallery gallery = (Gallery) dialog.findViewById(R.id.gallery_theme);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals("Sea", ((TextView) dialog.findViewById(R.id.text_theme_name)).getText().toString());
        // Picking the second theme closes the dialog and reaches onThemeChange.
        gallery.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("Sea Night", screen.picked.themeName);
        // The chosen theme is read again through a fresh manager.
        assertEquals("Sea Night", screen.getThemeManager().getChosenThemeInfo().themeName);
    }

    @Test
    public void hiddenControlsStayHiddenOnRebindAndALongPressOpensThemAgain() {
        ThemeTest.installThemes("com.example.theme.wood", "Wood themes", "Wood");
        ThemeTest.installThemes("com.example.theme.sea", "Sea themes", "Sea");
        Themes screen = Robolectric.buildActivity(Themes.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.grid_themes);
        rows(grid, 2);
        // The same item view is long-pressed twice, so its control state must follow the row
        // through rebinds.
        View item = grid.getChildAt(1);
        screen.onItemLongClick(grid, item, 1, 1);
        // A long press swaps the row's labels for its controls.
        assertEquals("Apply | Remove | Back", rows(grid, 2).get(1));
        item.findViewById(R.id.btn_hide_control).performClick();
        // Hiding the controls brings back the package row on rebind.
        assertEquals("Wood themes | NEW", rows(grid, 2).get(1));
        screen.onItemLongClick(grid, item, 1, 1);
        assertEquals("Apply | Remove | Back", rows(grid, 2).get(1));
    }

    @Test
    public void getMoreListsTheServersThemesForTheApp() {
        Themes screen = Robolectric.buildActivity(Themes.class).setup().get();
        // The get-more tab lists the server's themes for this app.
        screen.findViewById(R.id.btn_get_more).performClick();
        GridView grid = (GridView) screen.findViewById(R.id.grid_themes);
        assertEquals(List.of("Dark theme"), rows(grid, 1));
        grid.performItemClick(null, 0, 0);
        // Tapping a listed theme opens its store page.
        assertEquals("market://details?id=com.belrolia.theme.dark", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeTabReopenedBeforeItsFetchEndsListsEachThemeOnce() {
        // Background work now runs at once on the caller while results still wait on the main
        // looper, so the tab switches below happen before the first fetch delivers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Themes screen = Robolectric.buildActivity(Themes.class).setup().get();
        screen.findViewById(R.id.btn_get_more).performClick();
        screen.findViewById(R.id.btn_installed).performClick();
        screen.findViewById(R.id.btn_get_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both fetches deliver on idle, yet each theme must be listed only once.
        assertEquals(1, ((GridView) screen.findViewById(R.id.grid_themes)).getAdapter().getCount());
    }

    @Test
    public void pluginListShowsTheServersPluginsForThePackage() {
        TestDevice.install("org.dalritro.rootapps.batch", "Batch Freeze", 4, false);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // showPlugins only starts an intent, which is then used to build the plug-in screen
        // itself.
        AppPluginActivity.showPlugins(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        AppPluginActivity screen = Robolectric.buildActivity(AppPluginActivity.class, intent).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.grid_extension);
        // A plug-in not on the device shows as New; one installed shows as Installed.
        assertEquals(List.of("Cloud Backup plug-in | New", "Batch Freeze plug-in | Installed"), rows(grid, 2));

        grid.performItemClick(null, 0, 0);
        assertEquals("market://details?id=org.dalritro.rootapps.backup", shadowOf(screen).getNextStartedActivity().getDataString());
        grid.performItemClick(null, 1, 1);
        // An installed plug-in opens a package URI for that app instead of a store page.
        assertEquals("package:org.dalritro.rootapps.batch", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void pluginListOpenedAfterTheStoreKeepsTheCachedPlugins() {
        TestDevice.install("org.dalritro.rootapps.batch", "Batch Freeze", 4, false);
        // The store's list caches every app with its relations; the plug-in list then asks only for what changed.
        GridView store = (GridView) Robolectric.buildActivity(MivaVanStoreActivity.class).setup().get().findViewById(R.id.grid_extension);
        // Four rows on the store's list fill the cache before the plug-in list asks.
        rows(store, 4);
        AppPluginActivity screen = Robolectric.buildActivity(AppPluginActivity.class,
                new Intent().putExtra(AppPluginActivity.PKG, "org.dalritro.rootapps")).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.grid_extension);
        // The cached plug-ins must come out the same as on a first fetch.
        assertEquals(List.of("Cloud Backup plug-in | New", "Batch Freeze plug-in | Installed"), rows(grid, 2));
    }
}
