/*
 * Robolectric tests for the old app list, its detail screen and the APK search, run on apps
 * installed through the shared TestDevice. open() builds AppListActivity, then builds the
 * SetupActivity it requested and hands that screen's result back, because the list goes on only
 * after setup answers. Helpers turn rows into sorted names, find a row by name, and drive
 * uninstalls, detail screens and dialogs the way a user would. The static flags of
 * ItemDetailActivity and the device are reset before each test, since both outlive a single test.
 */
package org.dalritro.rootapps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.ru.ui.TestDevice;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.App;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The old app list (ToolBox "Old app list"), its detail screen and the APK search. */
@RunWith(RobolectricTestRunner.class)
public class OldListTest {
    private static final String NOTES = "com.example.notes";
    private AppListActivity host;
    private AppListFragment list;

    @Before
    public void setUp() {
        TestDevice.reset();
        // These flags are static, so values left by an earlier test would skip the root and
        // remount steps that the detail tests check.
        ItemDetailActivity.mIsGrantedRoot = false;
        ItemDetailActivity.mIsRemountSystem = false;
        // The last argument installs Clock as a system app and Notes as a user app, as the system
        // filter later shows only Clock.
        TestDevice.install(NOTES, "Notes", 1, false);
        TestDevice.install("com.example.clock", "Clock", 1, true);
    }

    /** Opens the list and runs the setup it starts on a first open. */
    private void open() {
        host = Robolectric.buildActivity(AppListActivity.class).setup().get();
        list = (AppListFragment) host.getSupportFragmentManager().findFragmentById(R.id.item_list);
        runSetup();
    }

    private void runSetup() {
        // The list starts setup as a plain activity; the setup screen is built by hand from that
        // very intent.
        Intent request = shadowOf(host).getNextStartedActivity();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, request).setup().get();
        // Setup works in the background. Waiting until it finishes makes its result code final
        // before it is handed back.
        TestDevice.waitFor(setup::isFinishing);
        // The result goes back with no data; a rescan reuses this same step.
        shadowOf(host).receiveResult(request, shadowOf(setup).getResultCode(), null);
    }

    private ListView listView() {
        return (ListView) list.getView().findViewById(android.R.id.list);
    }

    /** The names of the apps the list shows, sorted, leaving out this app itself. */
    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < listView().getCount(); i++) {
            App app = (App) listView().getItemAtPosition(i);
            // The app itself is installed too, so it is left out to keep the expected lists short.
            if (!app.getPackage().equals(host.getPackageName())) {
                names.add(app.getName());
            }
        }
        names.sort(null);
        return names;
    }

    private int position(String name) {
        int i = 0;
        // The name must be present: with no match the loop runs past the last row and fails there
        // instead of returning.
        while (!((App) listView().getItemAtPosition(i)).getName().equals(name)) {
            i++;
        }
        return i;
    }

    private List<String> stored() {
        List<String> names = new ArrayList<String>();
        // Reads what the database kept, which can differ from what the list shows.
        for (App app : DbHelper.getInstance(host).queryApps(null)) {
            names.add(app.getName());
        }
        return names;
    }

    /** Picks an entry of the filter action's popup. */
    private void filter(int id) {
        ((ViewGroup) list.getView().findViewById(R.id.actionbar)).getChildAt(1).performClick();
        // Child 1 of the action bar opens the filter popup, and the entry is then clicked by id in
        // the latest popup the app showed.
        shadowOf(TestDevice.app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Taps a row's uninstall button; the uninstaller removes the package or not, then returns the code. */
    private void uninstall(String name, boolean removed, int resultCode) {
        ListView lv = listView();
        lv.getAdapter().getView(position(name), null, lv).findViewById(R.id.app_delete).performClick();
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, request.getAction());
        if (removed) {
            // The uninstall intent carries a package: URI, whose scheme-specific part is the name,
            // such as com.example.notes; deleting that package plays an uninstall that went
            // through.
            shadowOf(host.getPackageManager()).deletePackage(request.getData().getSchemeSpecificPart());
        }
        // The result code is handed back apart from the removal, so a test can pair a removal with
        // a cancel, or a kept package with OK.
        shadowOf(host).receiveResult(request, resultCode, null);
    }

    /** Opens the detail screen of a row, as a tap on it does, once it has asked for root. */
    private ItemDetailActivity detail(String name) {
        listView().performItemClick(null, position(name), 0);
        ItemDetailActivity d = Robolectric.buildActivity(ItemDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The root line stays empty until the root request answers, so the screen is returned only
        // once it has text.
        TestDevice.waitFor(() -> text(d, R.id.root).length() > 0);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the detail screen, and the given button of the dialog it shows (0: none). */
    private static void tap(ItemDetailActivity d, int id, int dialogButton) {
        d.findViewById(id).performClick();
        answer(dialogButton);
    }

    private static void answer(int dialogButton) {
        // Idling first lets the clicked button show its dialog before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (dialogButton != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
        }
    }

    @Test
    public void filtersShowWhatSetupAndRescanStored() {
        open();
        filter(R.id.action_all_apps);
        assertEquals(List.of("Clock", "Notes"), rows());
        filter(R.id.action_system_apps);
        assertEquals(List.of("Clock"), rows());

        // Notes is removed and Game added without the app's knowledge, so only the rescan, which
        // reruns setup, brings the stored list up to date.
        shadowOf(host.getPackageManager()).deletePackage(NOTES);
        TestDevice.install("com.example.game", "Game", 1, false);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rescan_apps));
        runSetup();
        filter(R.id.action_third_party_apps);
        // Third-party now shows only Game: Notes is gone and Clock is a system app.
        assertEquals(List.of("Game"), rows());
    }

    @Test
    public void aRowsUninstallDropsTheAppOnlyWhenItIsGone() {
        open();
        // The list goes by what is installed, not by the answer: Notes is dropped though CANCELED
        // came back, and Clock is kept though OK came back.
        uninstall("Notes", true, Activity.RESULT_CANCELED);
        uninstall("Clock", false, Activity.RESULT_OK);
        assertEquals(List.of("Clock"), rows());
        assertFalse(stored().contains("Notes"));
        assertTrue(stored().contains("Clock"));
    }

    @Test
    public void theDetailScreenGetsRootAndEnablesTheRootCommands() {
        open();
        ItemDetailActivity d = detail("Clock");
        assertEquals("Root access granted.", text(d, R.id.root));
        for (int id : new int[] {R.id.btn_reset, R.id.btn_data_dir, R.id.btn_app_dir, R.id.btn_uninstall}) {
            assertTrue(d.findViewById(id).isEnabled());
        }

        // A later screen retries a remount that had failed, and gives back the user's ADB setting.
        ItemDetailActivity.mIsRemountSystem = false;
        // ADB starts off here, and it must read 0 again after destroy; -1 would mean the setting
        // was missing altogether.
        Settings.Secure.putInt(host.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        listView().performItemClick(null, position("Notes"), 0);
        Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().pause().stop().destroy();
        assertEquals(0, Settings.Secure.getInt(host.getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
    }

    @Test
    public void restoreFreezeAndDefrostReportSuccessAndClose() {
        AdUtil.setHasAd(false);
        open();
        ItemDetailActivity d = detail("Notes");
        // The backup shows no dialog. It adds one entry to the backups list, which is waited for
        // before that entry is tapped.
        tap(d, R.id.btn_backup_apk, 0);
        ListView backups = (ListView) d.findViewById(android.R.id.list);
        TestDevice.waitFor(() -> backups.getCount() == 1);
        backups.performItemClick(null, 0, 0);
        // The neutral button of the backup's dialog is the one that restores it.
        answer(DialogInterface.BUTTON_NEUTRAL);
        TestDevice.waitFor(d::isFinishing);
        assertEquals("App restored.", ShadowToast.getTextOfLatestToast());
        // A count of one means only the restore raised a toast and the backup raised none.
        assertEquals(1, ShadowToast.shownToastCount());

        ItemDetailActivity frozen = detail("Notes");
        tap(frozen, R.id.btn_freeze, DialogInterface.BUTTON_POSITIVE);
        TestDevice.waitFor(frozen::isFinishing);
        assertEquals("App frozen.", ShadowToast.getTextOfLatestToast());

        ItemDetailActivity defrosted = detail("Notes");
        // The same button defrosts a frozen app, with no dialog to confirm, while freezing asked
        // first.
        tap(defrosted, R.id.btn_freeze, 0);
        TestDevice.waitFor(defrosted::isFinishing);
        assertEquals("App defrosted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletedApkFileDoesNotComeBack() {
        File apk = TestDevice.putApk("game-1.apk");
        ApkSearchActivity search = Robolectric.buildActivity(ApkSearchActivity.class).setup().get();
        ListView files = (ListView) search.findViewById(R.id.list);
        TestDevice.waitFor(() -> files.getCount() == 1);
        // getMenuInfo is overridden to name row 0 as the target, as a long press on the first row
        // would.
        search.onContextItemSelected(new RoboMenuItem(R.id.menu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // Deletion finishes in the background, so the test waits for the list to empty; the file
        // is then gone from disk.
        TestDevice.waitFor(() -> files.getCount() == 0);
        assertFalse(apk.exists());

        // A fresh search screen scans again and, with the file deleted, finds nothing.
        search = Robolectric.buildActivity(ApkSearchActivity.class).setup().get();
        assertEquals(0, ((ListView) search.findViewById(R.id.list)).getCount());
    }

    @Test
    public void theApkSearchScansStorageOnce() {
        // External storage points at a folder that does not exist, so the search finds no usable
        // SD card.
        ShadowEnvironment.setExternalStorageDirectory(new File(TestDevice.DIR, "no-sdcard").toPath());
        // Async tasks run inline, so every scan the activity starts has finished once setup and
        // the idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(ApkSearchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SD card not available; cannot search for APK files.", ShadowToast.getTextOfLatestToast());
        // A single toast means the scan ran once; a second scan would have shown the message
        // again.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
