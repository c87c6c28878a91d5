/*
 * Drives Main's ToolBox tab and the shared options menu under Robolectric, checking which dialog
 * each action shows and what each started intent opens. Every test starts from TestDevice.reset,
 * and toolbox() builds a new Main in the unpaid or paid build, which the helpers then read through
 * the main field. The store tests run StoreServer from source in a child JVM and point StoreClient
 * at the address it prints. Some tests stop the server partway through, to show that the store
 * screens then serve rows and relations they cached earlier.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.mivavan.store.StoreClient;
import com.mivavan.store.model.App;
import com.mivavan.store.ui.MivaVanStoreActivity;
import com.mivavan.store.ui.RelateAppActivity;
import com.mivavan.store.ui.StoreAppDetailActivity;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.AppListActivity;
import org.dalritro.rootapps.activity.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {
    /**
     * Set by toolbox() or directly by a test; started(), opened(), menu() and select() all act on
     * it, so one of those must run first.
     */
    private Main main;

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    /** Starts Main in the unpaid or paid build and shows its ToolBox tab. */
    private View toolbox(boolean paid) {
        // Set before Main is built so the activity starts in the chosen build; the test ads flag
        // being on means the unpaid build.
        AdUtil.setHasAd(!paid);
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Index 3 is the ToolBox tab; the returned page is where the action buttons are found.
        return TestDevice.showTab(main, 3);
    }

    private AlertDialog click(View page, int id) {
        page.findViewById(id).performClick();
        // ShadowAlertDialog tracks the most recently shown dialog, which is the one the click
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the next started intent opens: a declared activity of the app, or a page's address. */
    private String opened() {
        // Takes the intent off the queue, so each call checks the next activity start in the order
        // the clicks made them.
        Intent intent = started();
        if (intent.getComponent() == null) {
            return intent.getDataString();
        }
        // Resolving the explicit intent through the package manager proves the activity is
        // declared in the manifest; an undeclared one resolves to null and fails the test.
        assertEquals(intent.getComponent(), main.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return intent.getComponent().getClassName();
    }

    /** The options menu that Main builds from the fragments of the given tab. */
    private Menu menu(int tab) {
        TestDevice.showTab(main, tab);
        // A fresh menu each time, so items set up for an earlier tab cannot leak into the one
        // under test.
        Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void select(Menu menu, int id) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void defrostAllInTheUnpaidBuildShowsTheGoProDialog() {
        AlertDialog dialog = click(toolbox(false), R.id.action_defrost_all);
        // With ads on, defrost all is refused behind the go-pro dialog; the paid path is tested
        // further down.
        assertEquals(main.getString(R.string.go_pro_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        AlertDialog about = click(toolbox(false), R.id.action_about);
        assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertTrue(TestDevice.texts(shadowOf(about).getView()).startsWith("Version 1.1"));
    }

    @Test
    public void feedbackWritesToSupportWithTheSystemReport() {
        toolbox(false).findViewById(R.id.action_suport).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The support mail's body carries the system report, which here states that root was
        // granted.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Grant Root: true"));
    }

    @Test
    public void buyProOpensTheProPageInTheUnpaidBuildOnly() {
        View page = toolbox(false);
        page.findViewById(R.id.action_upgrade).performClick();
        assertEquals("market://details?id=" + main.getString(R.string.pro_package), opened());
        // The second toolbox(true) call replaces main with a paid Main, on which the upgrade
        // button is hidden.
        assertEquals(View.GONE, toolbox(true).findViewById(R.id.action_upgrade).getVisibility());
    }

    @Test
    public void batterySaverAndRamBoosterOpenTheirPlayPages() {
        View page = toolbox(false);
        page.findViewById(R.id.action_battey_saver).performClick();
        assertEquals("market://details?id=com.belrolia.batrsaver", opened());
        page.findViewById(R.id.action_ram_booster).performClick();
        assertEquals("market://details?id=com.belrolia.rambooster", opened());
    }

    @Test
    public void oldAppListOpens() {
        toolbox(false).findViewById(R.id.action_old).performClick();
        assertEquals(AppListActivity.class.getName(), opened());
    }

    @Test
    public void storeOpensAndListsTheStoresApps() throws Exception {
        // Installed at version 5, Battery Saver's row must read Installed; the test further down
        // installs version 4 and gets Update.
        TestDevice.install("com.belrolia.batrsaver", "Battery Saver", 5, false);
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/store/StoreServer.java", "stubs/store/apps.tsv").start();
        try {
            System.setProperty(StoreClient.API_URL_PROPERTY,
                    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            toolbox(false).findViewById(R.id.action_store).performClick();
            Intent intent = started();
            assertEquals(MivaVanStoreActivity.class.getName(), intent.getComponent().getClassName());
            MivaVanStoreActivity store = Robolectric.buildActivity(MivaVanStoreActivity.class, intent).setup().get();
            GridView grid = (GridView) store.findViewById(R.id.grid_extension);
            TestDevice.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
            // Each row reads name, install state and price joined by " | "; the third row has no
            // install state.
            assertEquals("Battery Saver | Installed | Free", TestDevice.texts(grid.getAdapter().getView(0, null, grid)));
            assertEquals("RAM Booster | New | 1.50€", TestDevice.texts(grid.getAdapter().getView(1, null, grid)));
            assertEquals("Dark theme | Free", TestDevice.texts(grid.getAdapter().getView(2, null, grid)));
        } finally {
            server.destroy();
            System.clearProperty(StoreClient.API_URL_PROPERTY);
        }
    }

    @Test
    public void theToolboxMenuAloneHidesSearchAndSort() {
        toolbox(false);
        for (int tab = 0; tab < 4; tab++) {
            Menu menu = menu(tab);
            // The expected visibility is tab < 3: tabs 0 to 2 show search and sort, and tab 3, the
            // ToolBox, hides them.
            assertEquals("tab " + tab, tab < 3, menu.findItem(R.id.menu_search).isVisible());
            assertEquals("tab " + tab, tab < 3, menu.findItem(R.id.menu_sort).isVisible());
        }
    }

    @Test
    public void sharedMenuItemsOpenSettingsStoreProPageAndAbout() {
        toolbox(false);
        Menu menu = menu(0);
        select(menu, R.id.menu_setting);
        // Peeked before opened() takes it off the queue, so the same intent can then be used to
        // start Settings and prove it builds.
        Intent settings = shadowOf(main).peekNextStartedActivity();
        assertEquals(Settings.class.getName(), opened());
        // Starting Settings with the real intent checks that its screen sets up without errors,
        // not only that it was asked for.
        Robolectric.buildActivity(Settings.class, settings).setup();
        select(menu, R.id.menu_store);
        assertEquals(MivaVanStoreActivity.class.getName(), opened());
        select(menu, R.id.menu_buy_pro);
        assertEquals("market://details?id=" + main.getString(R.string.pro_package), opened());
        select(menu, R.id.menu_social);
        // The social item opens the about dialog, whose title is the app's name.
        assertEquals(main.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backKeyShowsTheInterstitialElseTheRecommendedAppsAndCloses() {
        // Built directly rather than through toolbox(), so the ads flag stays as reset left it and
        // the interstitial is due.
        main = Robolectric.buildActivity(Main.class).setup().get();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        main.onBackPressed();
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first press shows only the interstitial: no notification has been posted yet.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(main.isFinishing());
        // The interstitial has been shown: the next press offers the recommended apps instead.
        main.onBackPressed();
        assertEquals(main.getString(R.string.recommend_app_action),
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void defrostAllInThePaidBuildEnablesEveryPackageThenReboots() throws Exception {
        File packages = new File(TestDevice.DIR, "data/system/packages.xml");
        // Three packages start in enabled states 2, 3 and 1, so the defrost has two entries to
        // change and one to leave as it is.
        TestDevice.write(packages, ("<packages>\n<package name=\"a\" enabled=\"2\" />\n"
                + "<package name=\"b\" enabled=\"3\" />\n<package name=\"c\" enabled=\"1\" />\n</packages>\n").getBytes());
        AlertDialog confirm = click(toolbox(true), R.id.action_defrost_all);
        assertEquals(main.getString(R.string.defrost_alls_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String xml = new String(Files.readAllBytes(packages.toPath()));
        assertFalse(xml, xml.contains("enabled=\"2\"") || xml.contains("enabled=\"3\""));
        // split leaves one more piece than there are matches when text follows the last match:
        // three occurrences give four pieces, and 4 - 1 = 3, so all three packages end up
        // enabled="1".
        assertEquals(3, xml.split("enabled=\"1\"").length - 1);
        // The reboot after the defrost shows up in the log the test device writes.
        assertTrue(new String(Files.readAllBytes(new File(TestDevice.DIR, "device.log").toPath())).contains("reboot"));
    }

    /** Starts the store's replacement server on its data file and points the store at it. */
    private Process storeServer() throws Exception {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/store/StoreServer.java", "stubs/store/apps.tsv").start();
        // Blocks until the server prints its address, so the store only ever sees a server that is
        // running.
        System.setProperty(StoreClient.API_URL_PROPERTY,
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        return server;
    }

    /** Stops the server; the store still asks 127.0.0.1 and fails. */
    private void stop(Process server) throws Exception {
        server.destroy();
        // Waiting for the exit makes later requests fail at once; destroy and waitFor on a process
        // that has already ended just return, so calling stop again in finally is harmless.
        server.waitFor();
    }

    /** The rows a store list shows, once it holds count apps. */
    private List<String> rows(AbsListView list, int count) {
        // The rows are read only once the adapter holds exactly count apps, so a list that is
        // still loading or only partly filled is never read.
        TestDevice.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            rows.add(TestDevice.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private GridView openStore() {
        // Started with no intent, just as the store's own launcher entry opens it.
        return (GridView) Robolectric.buildActivity(MivaVanStoreActivity.class).setup().get().findViewById(R.id.grid_extension);
    }

    @Test
    public void relatedAppsScreenAsksTheServerAndKeepsTheRelations() throws Exception {
        Process server = storeServer();
        try {
            App app = new App();
            // Only the package name is set; it is all the related-apps request here needs.
            app.pkg = "com.belrolia.batrsaver";
            // As the details' related-apps button opens the screen.
            RelateAppActivity related = Robolectric.buildActivity(RelateAppActivity.class,
                    new Intent(TestDevice.app(), RelateAppActivity.class).putExtra("APP", app)).setup().get();
            assertEquals(List.of("RAM Booster | New | 1.50€"), rows((ListView) related.findViewById(R.id.list_relate), 1));
        } finally {
            stop(server);
            System.clearProperty(StoreClient.API_URL_PROPERTY);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void sidePaneShowsTheCachedRelationsOfTheStoresListWithTheServerStopped() throws Exception {
        Process server = storeServer();
        try {
            GridView grid = openStore();
            // The list must be fully fetched while the server is up, so the relations are cached
            // before the server stops.
            rows(grid, 3);
            stop(server);
            // A click on position 0 opens Battery Saver's details; a null view is enough for
            // performItemClick.
            grid.performItemClick(null, 0, 0);
            Intent detail = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
            StoreAppDetailActivity activity = Robolectric.buildActivity(StoreAppDetailActivity.class, detail).setup().get();
            assertEquals(List.of("RAM Booster | New | 1.50€"), rows((ListView) activity.findViewById(R.id.list_relate), 1));
        } finally {
            stop(server);
            System.clearProperty(StoreClient.API_URL_PROPERTY);
        }
    }

    @Test
    public void cachedRowsShowTheInstallLabelsOfFetchedOnes() throws Exception {
        // Version 4 is older than the store's, so the first row reads Update where version 5 reads
        // Installed.
        TestDevice.install("com.belrolia.batrsaver", "Battery Saver", 4, false);
        Process server = storeServer();
        try {
            List<String> fetched = rows(openStore(), 3);
            assertEquals("Battery Saver | Update | Free", fetched.get(0));
            stop(server);
            // A second store screen opened with the server gone must show the same three rows,
            // install labels included, taken from the cache.
            assertEquals(fetched, rows(openStore(), 3));
        } finally {
            stop(server);
            System.clearProperty(StoreClient.API_URL_PROPERTY);
        }
    }
}
