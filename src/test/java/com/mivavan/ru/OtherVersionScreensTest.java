/*
 * Hosts the other versions' list fragments and dialog fragments in a bare activity and drives them
 * under Robolectric against the test device. open() loads the app and APK data the way Main does,
 * adds the fragment right away and waits for its list to reach a row count; every list has a
 * header row at position 0, so each count includes it. The dialog helpers find dialog fragments by
 * their class's simple name, and pick() clicks an entry of the context menu a row opened.
 * recreateView() detaches and reattaches a fragment to check which state outlives its view. The
 * last test calls CmdUtil directly and checks the package manager's state after each root command.
 */
package com.mivavan.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.TestDevice;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.Util;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** The other versions' list screens and dialogs, each hosted in a plain activity, and CmdUtil. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    /** A plain host, as the other versions' activities held these screens. */
    public static class Host extends SherlockFragmentActivity {
    }

    /**
     * Kept so a test can pause and resume the host, as leaving for and coming back from a system
     * screen does.
     */
    private ActivityController<Host> controller;
    private Host host;

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    /** Loads the apps and APK files as Main does, then shows the screen; returns its list. */
    private ListView open(Fragment screen, int rows) {
        // Loaded before the fragment is added, so the screen finds its data present; the installer
        // test further down covers the opposite order.
        AppMan.get(TestDevice.app()).loadApp();
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        // Runs the commit at once, so the fragment's view exists when it is read on the next line.
        host.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) screen.getView().findViewById(R.id.list);
        // rows counts the header, so one system app gives 2 rows and none gives 1.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** Ticks the check box of each row below the header, as shown. */
    private static void checkAll(ListView list) {
        // Starts at 1 to skip the header; each row view is built anew, and its check box must be
        // visible before it is clicked.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View check = list.getAdapter().getView(i, null, list).findViewById(R.id.check);
            assertEquals(View.VISIBLE, check.getVisibility());
            check.performClick();
        }
    }

    private View dialog(Class<? extends DialogFragment> type) {
        // Dialog fragments are tagged with their class's simple name, and they may appear only
        // after background work, hence the wait.
        TestDevice.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        return host.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()).getView();
    }

    private boolean shown(Class<? extends DialogFragment> type) {
        return host.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null;
    }

    /** Picks an item of the context menu that a row opened. */
    private static void pick(int itemId) {
        // The row's context menu is shown as an AlertDialog whose list items are the MenuItems, so
        // the wanted entry is found by id and clicked at its position.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Destroys the screen's view and makes it again, as the back stack does; returns its list. */
    private ListView recreateView(Fragment screen) {
        // Detach destroys the view but keeps the fragment object and its fields; attach builds a
        // new view, so the new list shows what the fragment kept.
        host.getSupportFragmentManager().beginTransaction().detach(screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().attach(screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return (ListView) screen.getView().findViewById(R.id.list);
    }

    @Test
    public void systemAppScreenListsTheSystemAppsUnderTheirCount() {
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.notes", "Notes", 2, false);
        ListView list = open(new SysAppFragment(), 2);

        // Only the header's first field is checked: one of the two apps is a system app, so it
        // reads "1 apps".
        assertEquals("1 apps", TestDevice.texts(list.getAdapter().getView(0, null, list)).split(" \\| ")[0]);
        assertEquals("Clock | 5 B", TestDevice.texts(list.getAdapter().getView(1, null, list)));
    }

    @Test
    public void systemAppScreenSortsFromItsMenu() {
        TestDevice.install("com.example.ab", "Ab", 1, true);
        TestDevice.install("com.example.clock", "Clock", 1, true);
        // Two system apps plus the header give 3 rows.
        ListView list = open(new SysAppFragment(), 3);
        // A PopupMenu is used here only as a source of an empty Menu for the host to fill.
        Menu menu = new PopupMenu(host, list).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sort_by_size));

        // After sorting by size the larger app comes first: Clock at 5 B, then Ab at 2 B.
        assertEquals("Clock | 5 B", TestDevice.texts(list.getAdapter().getView(1, null, list)));
        assertEquals("Ab | 2 B", TestDevice.texts(list.getAdapter().getView(2, null, list)));
    }

    @Test
    public void systemAppScreenMenuDefrostAllAsksUnpaidToGoProAndPaidToConfirm() {
        ListView list = open(new SysAppFragment(), 1);
        Menu menu = new PopupMenu(host, list).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_defrost_all));
        // With the ads flag as reset leaves it, the unpaid build's go-pro dialog appears; with ads
        // turned off, the same item asks for confirmation.
        assertEquals(host.getString(R.string.go_pro_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AdUtil.setHasAd(false);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_defrost_all));
        assertEquals(host.getString(R.string.defrost_alls_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uninstallDialogRemovesTheChosenAppsAsRoot() {
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.install("com.example.game", "Game", 3, false);
        UserAppFragment screen = new UserAppFragment();
        ListView list = open(screen, 3);
        checkAll(list);
        screen.getView().findViewById(R.id.action_uninstall).performClick();

        View dialog = dialog(UninstallDialogFragment.class);
        // Both ticked user apps are counted in the dialog's summary.
        assertEquals("2 apps to uninstall", ((TextView) dialog.findViewById(R.id.number_list)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        // pm and its wait run off the main thread, which stays free meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is still showing after the main looper has run, so the removal has not
        // finished on it.
        assertTrue(shown(UninstallDialogFragment.class));

        TestDevice.waitFor(() -> !shown(UninstallDialogFragment.class));
        assertFalse(Util.hasPackage(TestDevice.app(), "com.example.notes"));
        assertFalse(Util.hasPackage(TestDevice.app(), "com.example.game"));
        assertTrue(AppMan.get(TestDevice.app()).getUserApp().isEmpty());
        // With no apps left to tick, the uninstall button is hidden.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.action_uninstall).getVisibility());
    }

    @Test
    public void uninstallDialogWithoutRootOpensEachAppsScreenWhenARemovalIsReportedLate() {
        // The empty no-root file makes this run take the path without root, in which each app is
        // handed to the system's own uninstall screen.
        TestDevice.write(new File(TestDevice.DIR, "no-root"), new byte[0]);
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.install("com.example.game", "Game", 3, false);
        UserAppFragment screen = new UserAppFragment();
        checkAll(open(screen, 3));
        screen.getView().findViewById(R.id.action_uninstall).performClick();
        dialog(UninstallDialogFragment.class).findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent first = shadowOf(host).getNextStartedActivity();
        // The first app's delete screen opens before any removal is reported.
        assertEquals(Intent.ACTION_DELETE, first.getAction());

        // The user removes the app on the system screen and comes back; the screen of the next
        // app opens, and only then does the first removal's broadcast come.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent second = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, second.getAction());
        // The resumed screen asks about the other app, not the same one again.
        assertFalse(first.getData().equals(second.getData()));
        // Paused again, as while the second delete screen is in front, before the first removal's
        // broadcast arrives.
        controller.pause();
        host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, first.getData()));
        shadowOf(Looper.getMainLooper()).idle();
        // A late broadcast for the first app does not close the dialog while the second removal is
        // still open.
        assertTrue(shown(UninstallDialogFragment.class));
    }

    @Test
    public void screensMadeAgainWithTickedItemsKeepTheTotalOfTheTicked() {
        File notes = TestDevice.putApk("notes-1.apk");
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.install("com.example.game", "Game", 3, false);
        UserAppFragment apps = new UserAppFragment();
        checkAll(open(apps, 3));
        String label = ((Button) apps.getView().findViewById(R.id.action_uninstall)).getText().toString();
        ListView list = recreateView(apps);
        Button uninstall = (Button) apps.getView().findViewById(R.id.action_uninstall);
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        // After the view is made again the uninstall button keeps its label for the two ticked
        // apps, so the ticks live in the fragment, not the view.
        assertEquals(label, uninstall.getText().toString());
        checkAll(list);
        // Ticking the rows of the new view clears the kept ticks, so nothing is ticked and the
        // button hides.
        assertEquals(View.GONE, uninstall.getVisibility());

        // The installer unticks its files when its view goes; a new tick counts once.
        InstallerFragment installer = new InstallerFragment();
        checkAll(open(installer, 2));
        checkAll(recreateView(installer));
        // Worked example: one file, notes-1.apk, ticked before and after the rebuild; the label
        // holds its size once, "Delete (size of notes)", not twice.
        assertEquals(host.getString(R.string.delete) + " (" + Formatter.formatFileSize(host, notes.length()) + ")",
                ((Button) installer.getView().findViewById(R.id.action_delete)).getText().toString());
    }

    @Test
    public void installerSystemInstallReportsAFailedCopyAndGivesTheApkMode644() throws Exception {
        // Ads off, so the system install is allowed rather than stopped by the go-pro dialog.
        AdUtil.setHasAd(false);
        File notes = TestDevice.putApk("notes-1.apk");
        ListView list = open(new InstallerFragment(), 2);
        // With system/app removed, copying the APK into it fails.
        TestDevice.delete(new File(TestDevice.DIR, "system/app"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        pick(R.id.menu_sys_install);
        String fail = host.getString(R.string.sys_install_fail);
        // Waits for either outcome, the failure toast or the reboot prompt, so the assertion below
        // reports which one happened.
        TestDevice.waitFor(() -> ShadowToast.showedToast(fail)
                || host.getSupportFragmentManager().findFragmentByTag("reboot") != null);
        assertEquals(fail, ShadowToast.getTextOfLatestToast());

        // With the directory back, the same install succeeds and ends in the reboot prompt.
        new File(TestDevice.DIR, "system/app").mkdirs();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        pick(R.id.menu_sys_install);
        TestDevice.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("reboot") != null);
        File dest = new File(TestDevice.DIR, "system/app/" + notes.getName());
        // rw-r--r-- is mode 644: owner read and write, group and others read only.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));
    }

    @Test
    public void installerLongPressActsOnThePressedRow() {
        File notes = TestDevice.putApk("notes-1.apk");
        File game = TestDevice.putApk("game-1.apk");
        InstallerFragment screen = new InstallerFragment();
        ListView list = open(screen, 3);
        // The scan must finish before layout so the rows are in place.
        TestDevice.waitFor(() -> screen.getView().findViewById(R.id.empty_progress).getVisibility() == View.GONE);
        list.measure(0, 0);
        // Measure and layout make the list create its child views, which a long press needs.
        list.layout(0, 0, 480, 800);
        int row = 1;
        // The row order of the two files is not fixed, so the loop finds notes' position; it
        // starts at 1 to skip the header.
        while (!((FileItem) list.getAdapter().getItem(row)).getFile().equals(notes)) {
            row++;
        }
        // Children are numbered from the first visible row, so the list position is turned into a
        // child index.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        pick(R.id.menu_delete);
        // Waits until either file is gone, then checks that only the pressed one was deleted.
        TestDevice.waitFor(() -> !notes.exists() || !game.exists());
        assertFalse(notes.exists());
        assertTrue(game.exists());
    }

    @Test
    public void installerOpenedBeforeTheScanCountsTheApkFilesInItsHeader() {
        File notes = TestDevice.putApk("notes-1.apk");
        File game = TestDevice.putApk("game-1.apk");
        host = Robolectric.buildActivity(Host.class).setup().get();
        InstallerFragment screen = new InstallerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Loaded after the fragment is shown, so the screen must pick up the scan that finishes
        // later.
        AppMan.get(TestDevice.app()).loadApp();

        View view = screen.getView();
        TestDevice.waitFor(() -> view.findViewById(R.id.empty_progress).getVisibility() == View.GONE);
        // The header counts both APK files and shows their total size as used space.
        assertEquals("2 APK files", ((TextView) view.findViewById(R.id.text1)).getText().toString());
        String used = Formatter.formatFileSize(host, notes.length() + game.length());
        assertTrue(((TextView) view.findViewById(R.id.text2)).getText().toString().startsWith(used + " used of "));
    }

    @Test
    public void deleteDialogDeletesTheChosenApkFiles() {
        File notes = TestDevice.putApk("notes-1.apk");
        File game = TestDevice.putApk("game-1.apk");
        InstallerFragment screen = new InstallerFragment();
        ListView list = open(screen, 3);
        checkAll(list);
        screen.getView().findViewById(R.id.action_delete).performClick();

        View dialog = dialog(DeleteApkDialogFragment.class);
        assertEquals(Formatter.formatFileSize(host, notes.length() + game.length()),
                ((TextView) dialog.findViewById(R.id.info_free)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();

        // Only the header is left once both files are deleted.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(notes.exists());
        assertFalse(game.exists());
        assertTrue(AppMan.get(TestDevice.app()).getApks().isEmpty());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.action_delete).getVisibility());
    }

    @Test
    public void toolboxHidesTheDefrostAllButtonItDoesNotHandle() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        ToolBoxFragment screen = new ToolBoxFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // This host does not handle defrost all, so the toolbox hides its button.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.action_defrost_all).getVisibility());
    }

    @Test
    public void cmdUtilDisablesEnablesAndUninstallsThroughTheRootShell() {
        TestDevice.install("com.example.clock", "Clock", 1, true);
        PackageManager pm = TestDevice.app().getPackageManager();
        CmdUtil cmd = new CmdUtil(TestDevice.app());

        // Each call returns true when the root shell command succeeds; the package manager then
        // shows the new enabled state.
        assertTrue(cmd.disable("com.example.clock"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.clock"));
        assertTrue(cmd.enable("com.example.clock"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting("com.example.clock"));
        cmd.pmUninstall("com.example.clock");
        assertFalse(Util.hasPackage(TestDevice.app(), "com.example.clock"));
    }
}
