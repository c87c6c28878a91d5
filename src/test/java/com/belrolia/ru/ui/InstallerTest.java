/*
 * Exercises tab 2 of Main, which lists APK files found in shared storage and rates each one
 * against the installed app. setUp installs Notes with version 2, puts three Notes APKs and one
 * Game APK in place, and start builds Main, shows the tab and waits for its adapter. The helpers
 * read the adapter's FileItems, tap a row and pick from the context dialog that opens, and build
 * the options menu by calling Main's onCreatePanelMenu on an empty menu. The tests cover the row
 * states, live additions and removals, search, sort and its persistence, the install actions in
 * the ad and ad-free builds, and deletion.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/** The Installer tab (tab 2 of Main): the APK files in shared storage and their menu. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private ActivityController<Main> controller;
    private Main main;
    private ListView list;
    /**
     * Notes is installed at version 2, and the tests expect notes-1, notes-2 and notes-3 to rate
     * as older, current and newer against it.
     */
    private File older, current, newer, game;

    @Before
    public void setUp() {
        TestDevice.reset();
        TestDevice.install("com.example.notes", "Notes", 2, false);
        older = TestDevice.putApk("notes-1.apk");
        current = TestDevice.putApk("notes-2.apk");
        newer = TestDevice.putApk("notes-3.apk");
        game = TestDevice.putApk("game-1.apk");
        start();
    }

    /**
     * Also used to restart Main after the old activity is destroyed, so every field is replaced
     * here.
     */
    private void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        list = (ListView) TestDevice.showTab(main, 2).findViewById(R.id.list);
        // The adapter is set after a background load, so nothing may read the list before this
        // wait.
        TestDevice.waitFor(() -> list.getAdapter() != null);
        // Later getNextStartedActivity calls then see only what the test itself caused.
        while (shadowOf(TestDevice.app()).getNextStartedActivity() != null) {
            // Leaves out what Main itself started (the change log).
        }
    }

    /**
     * Follows the adapter's current filter and sort, so positions match what the user would see.
     */
    private List<File> files() {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            files.add(((FileItem) list.getAdapter().getItem(i)).getFile());
        }
        return files;
    }

    /**
     * Builds a fresh row for the file's current position rather than taking an attached child.
     */
    private View row(File file) {
        return list.getAdapter().getView(files().indexOf(file), null, list);
    }

    /** Taps the file's row and picks an item of the context menu that opens. */
    private void choose(File file, int itemId) {
        // The position doubles as the row id for the click.
        int pos = files().indexOf(file);
        list.performItemClick(row(file), pos, pos);
        pick(itemId);
    }

    /**
     * Every item whose id matches is clicked, with no break. If none matches, the dialog is left
     * open and nothing is chosen.
     */
    private void pick(int itemId) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** The options menu as the action bar builds it, with this tab's items. */
    private Menu optionsMenu() {
        // The PopupMenu only supplies an empty Menu for Main to fill for the shown tab. Each call
        // builds a new one.
        Menu menu = new PopupMenu(main, list).getMenu();
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void assertState(File file, int text, int color) {
        View row = row(file);
        TextView state = (TextView) row.findViewById(R.id.item_state);
        assertEquals(main.getString(text), state.getText().toString());
        assertEquals(main.getResources().getColor(color), state.getCurrentTextColor());
        String name = file == game ? "Game" : "Notes";
        // A row reads label, absolute path, then the file length in bytes, so the size shown is
        // checked against the real file.
        assertTrue(TestDevice.texts(row).startsWith(name + " | " + file.getAbsolutePath() + " | "));
        assertTrue(TestDevice.texts(row).endsWith(" | " + file.length() + " B"));
        // The name is always drawn in opaque white, whatever the state.
        assertEquals(0xFFFFFFFF, ((TextView) row.findViewById(R.id.item_name)).getCurrentTextColor());
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
    }

    @Test
    public void listsEachApkWithItsStateAgainstTheInstalledApp() {
        // All four APKs are listed, including the one whose package is not installed.
        assertEquals(4, list.getAdapter().getCount());
        assertState(older, R.string.apk_file_state_older, R.color.apk_file_state_older);
        assertState(current, R.string.apk_file_state_current, R.color.apk_file_state_current);
        assertState(newer, R.string.apk_file_state_newer, R.color.apk_file_state_newer);
        assertState(game, R.string.apk_file_state_not_install, R.color.apk_file_state_not_install);
    }

    @Test
    public void filesAddedOrRemovedWhileRunningFollow() {
        FileItem item = (FileItem) list.getAdapter().getItem(files().indexOf(game));
        // Removing the item through AppMan must drop the row at once, with no wait.
        AppMan.get(main).removeApkFile(item);
        assertFalse(files().contains(game));

        FileItem added = new FileItem(game);
        // A new FileItem needs loadInfo from the package manager before being added, or it has no
        // package details to show.
        added.loadInfo(main.getPackageManager());
        AppMan.get(main).addApkFile(added);
        assertTrue(files().contains(game));
        assertState(game, R.string.apk_file_state_not_install, R.color.apk_file_state_not_install);
    }

    @Test
    public void searchFiltersByTypedText() {
        MenuItem search = optionsMenu().findItem(R.id.menu_search);
        // The SearchView is the first child of the action view's group.
        SearchView view = (SearchView) ((ViewGroup) search.getActionView()).getChildAt(0);
        view.setQuery("gam", false);
        // Filtering runs in the background. The query "gam" keeps only Game, and the empty query
        // brings all four back.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(game, files().get(0));
        view.setQuery("", false);
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    /**
     * A null entry skips that position, so a call can pin only the rows whose place is certain.
     */
    private void sortBy(int itemId, File... order) {
        // Selects through onMenuItemSelected directly instead of tapping the action bar.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(itemId));
        List<File> files = files();
        for (int i = 0; i < order.length; i++) {
            if (order[i] != null) {
                assertEquals(order[i], files.get(i));
            }
        }
    }

    @Test
    public void sortsEachWayAndKeepsTheChoiceAfterARestart() {
        // notes-3.apk is one byte smaller than the others.
        assertTrue(newer.length() < game.length());
        // By name Game comes before Notes, so the reverse name sort puts it last and the forward
        // sort first.
        sortBy(R.id.menu_sort_by_name_za, null, null, null, game);
        sortBy(R.id.menu_sort_by_name_az, game);
        // newer is the smallest file, so it is last going down by size and first going up.
        sortBy(R.id.menu_sort_by_size_90, null, null, null, newer);
        sortBy(R.id.menu_sort_by_size_09, newer);
        sortBy(R.id.menu_sort_by_state_m, older, current, newer, game);
        sortBy(R.id.menu_sort_by_state_p, game, newer, current, older);
        // The last choice, the state sort that starts with game, is stored under key_sort_apk.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("key_sort_apk", -1));

        controller.pause().stop().destroy();
        start();
        // After the restart the list must come back in that last state order.
        assertEquals(List.of(game, newer, current, older), files());
    }

    @Test
    public void offersNoInstallDateOrder() {
        // Both install-date items are hidden on this tab.
        assertFalse(optionsMenu().findItem(R.id.menu_sort_by_install_p).isVisible());
        assertFalse(optionsMenu().findItem(R.id.menu_sort_by_install_m).isVisible());
    }

    @Test
    public void installHandsTheFileToTheSystemInstaller() throws Exception {
        choose(newer, R.id.menu_install);
        Intent intent = shadowOf(TestDevice.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's data must open through the content resolver and give exactly the APK's
        // bytes.
        assertArrayEquals(Files.readAllBytes(newer.toPath()),
                main.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    @Test
    public void unpaidBuildAnswersPlayPageAndSystemInstallWithGoPro() {
        // With ads, the default here, both actions only show the go-pro dialog.
        for (int itemId : new int[] {R.id.menu_market_install, R.id.menu_sys_install}) {
            choose(newer, itemId);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.go_pro_title), shadowOf(dialog).getTitle());
            dialog.dismiss();
        }
        assertNull(shadowOf(TestDevice.app()).getNextStartedActivity());
        // Nothing may be started or copied into system/app.
        assertFalse(new File(TestDevice.DIR, "system/app/" + newer.getName()).exists());
    }

    @Test
    public void paidBuildOpensPlayPageAndInstallsAsSystemAppThenOffersReboot() throws Exception {
        // Turns off ads, so both actions go through.
        AdUtil.setHasAd(false);
        choose(newer, R.id.menu_market_install);
        // The Play page is opened for the package read from the APK, not for the file name.
        assertEquals("market://details?id=com.example.notes",
                shadowOf(TestDevice.app()).getNextStartedActivity().getDataString());

        choose(newer, R.id.menu_sys_install);
        // The reboot fragment appears once the system copy has finished, so it serves as the
        // completion signal.
        TestDevice.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("reboot") != null);
        File dest = new File(TestDevice.DIR, "system/app/" + newer.getName());
        assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(dest.toPath()));
        // The copy must be readable by all but writable only by its owner, and the device log must
        // show /system remounted read-write.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(TestDevice.DIR, "device.log").toPath()))
                .contains("remount rw /system"));
        assertEquals(main.getString(R.string.sys_install_succcess, "Notes"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSystemCopyReportsFailureAndOffersNoReboot() {
        AdUtil.setHasAd(false);
        // Removing system/app makes the copy fail.
        TestDevice.delete(new File(TestDevice.DIR, "system/app"));
        choose(newer, R.id.menu_sys_install);
        String fail = main.getString(R.string.sys_install_fail);
        // Waits for either outcome, so a wrong outcome fails the assertions below instead of the
        // wait timing out.
        TestDevice.waitFor(() -> ShadowToast.showedToast(fail)
                || main.getSupportFragmentManager().findFragmentByTag("reboot") != null);
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("reboot"));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        choose(older, R.id.menu_delete);
        TestDevice.waitFor(() -> !files().contains(older));
        assertFalse(older.exists());
        assertEquals(3, list.getAdapter().getCount());
        // The check uses a new FileItem for the same file, so it relies on FileItem equality
        // rather than identity.
        assertFalse(AppMan.get(main).getApks().contains(new FileItem(older)));

        // A long press acts on the pressed row, not on the row tapped before.
        choose(game, 0);
        // getChildAt counts from the first visible row, hence the subtraction.
        list.getChildAt(files().indexOf(current) - list.getFirstVisiblePosition()).performLongClick();
        pick(R.id.menu_delete);
        // Only current is deleted, leaving game and newer.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(current.exists());
        assertTrue(game.exists());
    }
}
