/*
 * Drives the Main activity under Robolectric to check its two app-list tabs: tab 0 lists the
 * packages installed with the last argument of TestDevice.install set to true, and tab 1 the rest.
 * Each test installs packages in the shadow package manager, sometimes puts backup APKs beside
 * them, then builds Main and reads a tab through TestDevice.rows, which returns each row as text
 * with its fields joined by " | ". The helpers below reach the rendered row views, the action bar
 * menu and the database. Broadcasts and looper idling push platform events through before anything
 * is asserted. Because loading runs in the background, assertions on freshly loaded data go
 * through TestDevice.waitFor.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.App;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;

/** The System apps and User apps tabs of Main: rows, search, sort, live updates, details, uninstall. */
@RunWith(RobolectricTestRunner.class)
public class AppTabsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test installs the packages and APKs it needs itself.
        TestDevice.reset();
    }

    /**
     * Tests install, remove and freeze packages through this package manager's shadow, and Main
     * sees the same manager.
     */
    private static PackageManager pm() {
        return TestDevice.app().getPackageManager();
    }

    /**
     * Reads the tab's rows once, then looks the ListView up in the view that showTab returns. The
     * result belongs to the page the pager holds now, so it must be fetched again after leaveTabs.
     */
    private static ListView list(Main main, int tab) {
        TestDevice.rows(main, tab);
        return (ListView) TestDevice.showTab(main, tab).findViewById(R.id.list);
    }

    /**
     * Builds a fresh row from the adapter with no view to recycle, so the result reflects the
     * adapter's current data rather than an attached child of the list.
     */
    private static View row(Main main, int tab, int position) {
        ListView list = list(main, tab);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Expects the row's background to be a ColorDrawable and throws ClassCastException otherwise.
     * A row with no highlight reads 0, as the Game row does in the first test.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * Depth-first search: the view itself wins if it matches, otherwise the first match among its
     * children in order. Returns null when nothing matches. The loop's instanceof check means leaf
     * views skip the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Goes to the last tab at once: the pager drops the app tabs' views, and makes them anew on return. */
    private static void leaveTabs(Main main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        // Passing false to setCurrentItem moves without animation, and idling runs the page change
        // and the work it posts before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's menu, as the shown tab made it. */
    private static Menu menu(Main main) {
        // Idling first lets a menu invalidated by a tab change be rebuilt before it is read. If no
        // ActionMenuView is found, the getMenu call throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /** The app's row in the database (DbHelper is one per process, so rows of earlier tests stay). */
    private static App saved(String pkg) {
        // Takes the first row whose package matches and returns null when none does, which is how
        // the tap test proves a row was removed.
        for (App app : DbHelper.getInstance(TestDevice.app()).queryApps(null)) {
            if (app.getPackage().equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    /** What the platform sends when a package is installed, changed or removed. */
    private static void broadcast(String action, String pkg) {
        // The data URI has the "package:<name>" form the platform uses, so receivers can read the
        // package from it. Idling lets them run before the test asserts.
        TestDevice.app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowFlagsAndColoursAndFrozenStateCatchesUp() {
        // Clock goes to tab 0 through the true flag. The sizes asserted below equal the byte
        // counts of the labels, e.g. "Game" gives 4 B and "Clock" gives 5 B.
        TestDevice.install("com.example.clock", "Clock", 1, true);
        PackageInfo notes = TestDevice.install("com.example.notes", "Notes", 2, false);
        notes.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        // Installing the changed PackageInfo again makes the external-storage flag visible to
        // Main, which shows it as "sdcard".
        shadowOf(pm()).installPackage(notes);
        TestDevice.install("com.example.game", "Game", 3, false);
        // A backup APK for Notes adds "Bak" to its row and gives it the backup colour.
        TestDevice.putApk("notes-1.apk");
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Rows appear after a background load, hence the wait. Several flags in one row are joined
        // by "|", as in "sdcard|Bak".
        TestDevice.waitFor(() -> TestDevice.rows(main, 1).equals(List.of("Game | 4 B", "Notes | sdcard|Bak | 5 B")));
        assertEquals(List.of("Clock | 5 B"), TestDevice.rows(main, 0));
        // Game has no flags, so its background colour is 0.
        assertEquals(0, background(row(main, 1, 0)));
        assertEquals(main.getResources().getColor(R.color.bg_app_backup), background(row(main, 1, 1)));
        App game = AppMan.get(main).getApp("com.example.game");
        // Icons load on their own after the rows. assertSame then proves the row shows the cached
        // drawable instance rather than a copy.
        TestDevice.waitFor(() -> game.isIconLoaded);
        assertSame(game.cachedIcon, ((ImageView) row(main, 1, 0).findViewById(R.id.app_icon)).getDrawable());

        // Frozen after the list was loaded: the tab brings it up to date when it is shown again.
        pm().setApplicationEnabledSetting("com.example.clock", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        leaveTabs(main);
        TestDevice.waitFor(() -> TestDevice.rows(main, 0).equals(List.of("Clock | Frozen | 5 B")));
        // A frozen row also takes the frozen background colour.
        assertEquals(main.getResources().getColor(R.color.bg_app_frozen), background(row(main, 0, 0)));
    }

    @Test
    public void searchBoxFiltersTheListAndClosingShowsAll() {
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.install("com.example.game", "Game", 3, false);
        TestDevice.install("com.example.clock", "Clock", 1, true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Loads the user-app rows before the search is opened.
        TestDevice.rows(main, 1);

        Menu menu = menu(main);
        menu.performIdentifierAction(R.id.menu_search, 0);
        View search = menu.findItem(R.id.menu_search).getActionView();
        // The upper-case query "NOT" matching "Notes" shows the match ignores case. Filtering is
        // not immediate, hence the wait.
        find(search, EditText.class).setText("NOT");
        TestDevice.waitFor(() -> TestDevice.rows(main, 1).equals(List.of("Notes | 5 B")));
        menu.findItem(R.id.menu_search).collapseActionView();
        // Collapsing the search view must restore both user apps.
        TestDevice.waitFor(() -> TestDevice.rows(main, 1).size() == 2);
        // The closed box filters neither tab.
        assertEquals(List.of("Clock | 5 B"), TestDevice.rows(main, 0));
        assertEquals(2, TestDevice.rows(main, 1).size());
    }

    @Test
    public void sortMenuOrdersTheListAndTheOrderSurvivesARestart() {
        // The third argument orders the install sorts: Bee 1, Cedar-tree 2, Alpha 3 gives BCA
        // going up and ACB going down. The label lengths give the sizes 5, 3 and 10 B.
        TestDevice.install("com.example.a", "Alpha", 3, false);
        TestDevice.install("com.example.b", "Bee", 1, false);
        TestDevice.install("com.example.c", "Cedar-tree", 2, false);
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.phone", "Phone", 1, true);
        // Bee is disabled, so it is the one row the state sorts tell apart.
        pm().setApplicationEnabledSetting("com.example.b", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        TestDevice.rows(main, 1);

        int[] items = {R.id.menu_sort_by_name_za, R.id.menu_sort_by_state_p, R.id.menu_sort_by_size_90,
                R.id.menu_sort_by_size_09, R.id.menu_sort_by_state_m, R.id.menu_sort_by_install_p,
                R.id.menu_sort_by_install_m, R.id.menu_sort_by_name_az};
        // Each expected string is the first letters of the rows after the matching menu item. For
        // the state sorts, Bee goes to one end and the others keep the order the previous sort
        // left: CBA becomes BCA, and BAC becomes ACB.
        String[] orders = {"CBA", "BCA", "CAB", "BAC", "ACB", "BCA", "ACB", "ABC"};
        for (int i = 0; i < items.length; i++) {
            menu(main).performIdentifierAction(items[i], 0);
            assertEquals(orders[i], firstLetters(TestDevice.rows(main, 1)));
        }

        // The install sort is chosen on tab 1 and a name sort on tab 0, so after the restart each
        // tab must show its own order.
        menu(main).performIdentifierAction(R.id.menu_sort_by_install_m, 0);
        TestDevice.rows(main, 0);
        menu(main).performIdentifierAction(R.id.menu_sort_by_name_za, 0);
        assertEquals("PC", firstLetters(TestDevice.rows(main, 0)));
        controller.pause().stop().destroy();
        // A new Main built after the old one is destroyed must read back both stored orders.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("PC", firstLetters(TestDevice.rows(again, 0)));
        assertEquals("ACB", firstLetters(TestDevice.rows(again, 1)));
    }

    /**
     * Joins the first character of each row. The labels in the sort test all start with different
     * letters, so the string names the order.
     */
    private static String firstLetters(List<String> rows) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            sb.append(row.charAt(0));
        }
        return sb.toString();
    }

    @Test
    public void systemTabOffersNoInstallDateOrder() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The install items must be visible only while tab 1 is shown. menu() idles, so the menu
        // is rebuilt for each tab.
        for (int tab : new int[] {0, 1}) {
            TestDevice.showTab(main, tab);
            for (int item : new int[] {R.id.menu_sort_by_install_p, R.id.menu_sort_by_install_m}) {
                assertEquals(tab == 1, menu(main).findItem(item).isVisible());
            }
        }
    }

    @Test
    public void packageBroadcastsAddChangeAndRemoveRows() {
        TestDevice.install("com.example.notes", "Notes", 2, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Both tabs are loaded before any broadcast, so the test checks live updates rather than a
        // fresh load.
        TestDevice.rows(main, 0);
        TestDevice.rows(main, 1);

        TestDevice.install("com.example.game", "Game", 1, false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
        TestDevice.install("com.example.clock", "Clock", 1, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.clock");
        // No wait is needed here, because broadcast idles the looper and the receivers update the
        // lists before it returns.
        assertEquals(List.of("Game | 4 B", "Notes | 5 B"), TestDevice.rows(main, 1));
        assertEquals(List.of("Clock | 5 B"), TestDevice.rows(main, 0));

        // Reinstalling with a new label and version, then sending PACKAGE_CHANGED, must replace
        // the row in place: "Notes Pro" gives 9 B.
        TestDevice.install("com.example.notes", "Notes Pro", 3, false);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.notes");
        shadowOf(pm()).removePackage("com.example.game");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
        assertEquals(List.of("Notes Pro | 9 B"), TestDevice.rows(main, 1));
    }

    @Test
    public void rowTapOpensDetailsWhoseResultDropsTheApp() {
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.game", "Game", 1, true);
        TestDevice.putApk("game-1.apk");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestDevice.waitFor(() -> TestDevice.rows(main, 0).equals(List.of("Clock | 5 B", "Game | Bak | 4 B")));
        // Saves Clock in the database so that the final assertNull shows the detail result removed
        // it.
        DbHelper.getInstance(main).insertOrUpdateApp(AppMan.get(main).getApp("com.example.clock"));

        // Both are uninstalled on the detail screen, which marks them deleted; Game keeps a backup.
        for (int position : new int[] {1, 0}) {
            ListView list = list(main, 0);
            // getChildAt counts from the first visible row, which here is row 0 because the list
            // is short.
            list.performItemClick(list.getChildAt(position), position, position);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            String pkg = started.intent.getStringExtra("extra_pkg");
            assertEquals(AppDetail.class.getName(), started.intent.getComponent().getClassName());
            // Only the low 16 bits are compared, so any higher bits the activity adds to the
            // request code are ignored.
            assertEquals(1, started.requestCode & 0xffff);
            shadowOf(pm()).removePackage(pkg);
            // This mimics what the detail screen does on uninstall: the package leaves the manager
            // and the App is marked deleted before the result arrives.
            AppMan.get(main).getApp(pkg).addState(App.STATE_DELETE);
            // extra_stop is true only for the last result, Clock's, and that is what finishing
            // Main is checked against.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("extra_pkg", pkg).putExtra("extra_stop", position == 0));
        }
        // Game keeps its row because it has a backup, now flagged Deleted and drawn in the frozen
        // colour. Clock, with no backup, is gone.
        assertEquals(List.of("Game | Bak|Deleted | 4 B"), TestDevice.rows(main, 0));
        assertEquals(main.getResources().getColor(R.color.bg_app_frozen), background(row(main, 0, 0)));
        assertNull(saved("com.example.clock"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void deleteButtonHandsThePackageToTheSystemUninstaller() {
        TestDevice.install("com.example.notes", "Notes", 2, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        App notes = AppMan.get(main).getApp("com.example.notes");

        row(main, 1, 0).findViewById(R.id.app_delete).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
        assertEquals("package:com.example.notes", started.intent.getDataString());
        // The uninstall request code is checked on its low 16 bits, as for the detail screen.
        assertEquals(1001, started.requestCode & 0xffff);

        shadowOf(pm()).removePackage("com.example.notes");
        // The result carries no data. Main must still mark the app deleted and drop the row, since
        // Notes has no backup.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(notes.isDelete());
        assertEquals(List.of(), TestDevice.rows(main, 1));
    }

    @Test
    public void movedApkIsSavedInTheDatabase() {
        PackageInfo notes = TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.putApk("notes-1.apk");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestDevice.waitFor(() -> TestDevice.rows(main, 1).equals(List.of("Notes | Bak | 5 B")));

        // The moved file holds the 8 bytes of "Notes v2", so the new size is easy to tell from the
        // old 5 B.
        File moved = new File(TestDevice.DIR, "data/app-2/notes.apk");
        TestDevice.write(moved, "Notes v2".getBytes());
        notes.applicationInfo.sourceDir = moved.getPath();
        shadowOf(pm()).installPackage(notes);
        // Leaving the tabs makes their views anew, which is when the changed source dir is picked
        // up.
        leaveTabs(main);
        TestDevice.waitFor(() -> TestDevice.rows(main, 1).equals(List.of("Notes | Bak | 8 B")));

        // The database row must carry the new path and size while keeping the unchanged label, the
        // backup flag and the non-system state.
        App app = saved("com.example.notes");
        assertEquals("Notes", app.getName());
        assertEquals(moved.getPath(), app.getSourceDir());
        assertEquals("8 B", app.getSize(main));
        assertTrue(app.isBackup());
        assertFalse(app.isSystemApp());
    }
}
