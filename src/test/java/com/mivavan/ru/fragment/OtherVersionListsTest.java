/*
 * Robolectric tests drive the app-list, installer, system, disabled and toolbox fragments against
 * a fake device that setUp resets and fills with two apps, with AppMan loading that device's apps
 * and APK files either before or after a screen is shown. Each screen is added to a freshly set-up
 * FragmentActivity by host, which runs the transaction at once so the fragment's view exists on
 * return. Rows are read by binding a new view holder per position rather than through layout,
 * while laidOut is needed whenever a test must touch a row the list really shows. Notices mirrors
 * an adapter's change notifications to prove they stay consistent with its item count, and menus
 * are built by asking the host activity to fill an empty PopupMenu menu.
 */
package com.mivavan.ru.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.TestDevice;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The other versions' list screens (com.mivavan.ru.fragment), each hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionListsTest {

    @Before
    public void setUp() {
        // Clears state left by earlier tests, then installs two apps; the system lists show Clock
        // and the user lists Notes, matching the fourth argument being true only for Clock.
        TestDevice.reset();
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.notes", "Notes", 2, false);
    }

    /**
     * The activity is already taken through setup; the other overload exists for tests that must
     * later pause or resume the same controller.
     */
    private static View host(Fragment screen) {
        return host(screen, Robolectric.buildActivity(FragmentActivity.class).setup());
    }

    private static View host(Fragment screen, ActivityController<FragmentActivity> controller) {
        FragmentActivity host = controller.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        // Without executing pending transactions the commit would only be queued, and getView
        // would still return null.
        host.getSupportFragmentManager().executePendingTransactions();
        return screen.getView();
    }

    /** The rows a RecyclerView's adapter binds, each row's texts joined, once it has count rows. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(View screen, int count) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Waits first because loading may finish after the load call returns, so the adapter can
        // still be short of rows.
        TestDevice.waitFor(() -> adapter.getItemCount() == count);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // A holder is built per position off-screen, so rows beyond the visible area are read
            // too and no layout is needed; the view type keeps the header row apart from the item
            // rows.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(TestDevice.texts(holder.itemView));
        }
        return rows;
    }

    /** Follows an adapter's notices as its RecyclerView does: the count they add up to and the last insert. */
    private static class Notices extends RecyclerView.AdapterDataObserver {
        final RecyclerView.Adapter<?> adapter;
        int count;
        /**
         * Start of the latest inserted range, or -1 until any insert has been notified.
         */
        int inserted = -1;
        boolean consistent = true;

        Notices(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            count = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            // A full change carries no positions, so the running count is simply read back from
            // the adapter.
            count = adapter.getItemCount();
        }

        @Override
        public void onItemRangeInserted(int start, int n) {
            // An insert may start at most at the current end: with count 2, a start of 3 leaves a
            // gap RecyclerView could not place; after adding n the total must match the adapter,
            // e.g. count 1 plus one item at 1 gives 2.
            consistent &= start <= count;
            inserted = start;
            count += n;
            consistent &= count == adapter.getItemCount();
        }

        @Override
        public void onItemRangeRemoved(int start, int n) {
            // Removals are checked only against the total; range changes and moves keep the
            // default no-op since they leave the count alone.
            count -= n;
            consistent &= count == adapter.getItemCount();
        }
    }

    /** The list laid out, so that its rows stand in the window. */
    private static RecyclerView laidOut(View screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Zero for both measure specs means UNSPECIFIED with no size; the fixed 480 by 800 layout
        // then attaches holders for the rows that fit, without which
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void appListsShowTheirAppsFromAppManLoadedBeforeOrAfter() {
        // The user list is shown before AppMan loads, so it must take in apps that arrive later;
        // row 0 is a header whose first part counts the apps.
        View users = host(new UserAppsFragment());
        AppMan.get(TestDevice.app()).loadApp();
        assertEquals("1 apps", rows(users, 2).get(0).split(" \\| ")[0]);
        assertEquals("Notes | 5 B", rows(users, 2).get(1));

        // Opened after AppMan has loaded: the lists are replayed to it.
        View all = host(new AllAppsFragment());
        // Three rows: the header plus both apps.
        List<String> rows = rows(all, 3);
        assertEquals("2 apps", rows.get(0).split(" \\| ")[0]);
        assertEquals("[Clock | 5 B, Notes | 5 B]", rows.subList(1, 3).toString());
    }

    @Test
    public void appListCountsTheAppsLoadedDuringASearch() {
        UserAppsFragment screen = new UserAppsFragment();
        View view = host(screen);
        // The query is set before loading and matches no app, so the apps loaded afterwards must
        // be counted without being shown.
        screen.onSearchQueryTextChange("zzz");
        // Registered after the search, so its running count starts from the filtered list.
        Notices notices = new Notices(((RecyclerView) view.findViewById(R.id.recycler_view)).getAdapter());
        AppMan.get(TestDevice.app()).loadApp();
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).isAppLoaded());
        assertTrue(notices.consistent);
        // One row is left, and every notice along the way kept the running count equal to the
        // adapter's.
        assertEquals(1, notices.count);
    }

    @Test
    public void appListLongPressOpensOneDetailScreen() {
        AppMan.get(TestDevice.app()).loadApp();
        View view = host(new UserAppsFragment());
        rows(view, 2);
        // Row 1 is Notes, the only user app, right under the header.
        View row = laidOut(view).findViewHolderForAdapterPosition(1).itemView;
        long down = SystemClock.uptimeMillis();
        // A long press is a down event held past the long-press timeout; the extra 100 ms of
        // idling lets the posted long-press check run before the up event arrives.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        FragmentActivity host = (FragmentActivity) view.getContext();
        assertEquals("com.example.notes", shadowOf(host).getNextStartedActivity().getStringExtra("extra_pkg"));
        // Nothing else may have been started: the press opens exactly one detail screen.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void olderListScreensShowTheirApps() {
        AppMan.get(TestDevice.app()).loadApp();
        // The older screens use a plain ListView, whose adapter views are read through getView
        // without any layout.
        ListView sys = (ListView) host(new SysAppFragment()).findViewById(R.id.list);
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).isAppLoaded());
        assertEquals("Clock | 5 B", TestDevice.texts(sys.getAdapter().getView(1, null, sys)));

        ListView user = (ListView) host(new UserAppFragment()).findViewById(R.id.list);
        assertEquals(2, user.getAdapter().getCount());
        assertEquals("Notes | 5 B", TestDevice.texts(user.getAdapter().getView(1, null, user)));
        // On the user list the check box of an app row is shown.
        assertEquals(View.VISIBLE, user.getAdapter().getView(1, null, user).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void userListSurvivesItsLastAppGoingWhileAwayFromIt() {
        AppMan am = AppMan.get(TestDevice.app());
        am.loadApp();
        TestDevice.waitFor(am::isAppLoaded);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ListView list = (ListView) host(new UserAppFragment(), controller).findViewById(R.id.list);
        FragmentActivity host = controller.get();

        // The detail screen is open while the app is uninstalled.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(host).getNextStartedActivity();
        am.removePackage("com.example.notes");
        // The result arrives after the package is gone, as on returning from the detail screen.
        shadowOf(host).receiveResult(details, Activity.RESULT_OK, new Intent());
        assertEquals(1, list.getAdapter().getCount());

        // Without root, the device-admin screen is open while the app is uninstalled.
        TestDevice.install("com.example.todo", "Todo", 1, false);
        am.addPackage("com.example.todo");
        // The empty no-root file and the active device admin together steer the click to the
        // device-admin screen instead of the detail screen.
        TestDevice.write(new File(TestDevice.DIR, "no-root"), new byte[0]);
        shadowOf((DevicePolicyManager) host.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.todo", "Admin"));
        list.performItemClick(null, 1, 1);
        am.removePackage("com.example.todo");
        // Pausing and resuming stands for coming back from the device-admin screen; no result is
        // delivered on this path.
        controller.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void userListButtonCountsOnlyTheChecksOfItsNewView() {
        AppMan.get(TestDevice.app()).loadApp();
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).isAppLoaded());
        UserAppFragment screen = new UserAppFragment();
        FragmentActivity host = (FragmentActivity) host(screen).getContext();
        // Two rounds: in the second the view is new, and a total still holding the first round's
        // check would no longer end in the one app's size.
        for (int i = 0; i < 2; i++) {
            ListView list = (ListView) screen.getView().findViewById(R.id.list);
            // Only this row's check is clicked, so the uninstall button's text must show the size
            // of that one app.
            list.getAdapter().getView(1, null, list).findViewById(R.id.check).performClick();
            assertTrue(((Button) screen.getView().findViewById(R.id.action_uninstall)).getText().toString().endsWith("(5 B)"));
            // Away from the screen and back: its view is made again.
            host.getSupportFragmentManager().beginTransaction().detach(screen).commit();
            host.getSupportFragmentManager().executePendingTransactions();
            host.getSupportFragmentManager().beginTransaction().attach(screen).commit();
            host.getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Test
    public void installerListsTheApkFiles() {
        // One APK file is on the device before the installer opens.
        TestDevice.putApk("notes-3.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        List<String> rows = rows(installer, 2);
        // Two rows: the header, whose first part counts the files, plus the file.
        assertEquals("1 APK files", rows.get(0).split(" \\| ")[0]);
    }

    @Test
    public void installerListCountsTheFilesFoundDuringASearchAndOneAddedLater() {
        TestDevice.putApk("notes-3.apk");
        InstallerFragment screen = new InstallerFragment();
        View installer = host(screen);
        // As in the app list, a query matching nothing is set before the scan, which must still
        // count what it finds.
        screen.onSearchQueryTextChange("zzz");
        Notices notices = new Notices(((RecyclerView) installer.findViewById(R.id.recycler_view)).getAdapter());
        // STATUS_APK_DONE marks the end of the APK scan.
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).getApkStatus() == AppMan.STATUS_APK_DONE);
        assertEquals(1, notices.count);

        // With the search closed, the file added next must be announced as an insert at a position
        // in range.
        screen.onSearchClose();
        FileItem backup = new FileItem(TestDevice.putApk("game-1.apk"));
        // loadInfo reads the APK through the package manager before the file is handed to AppMan.
        backup.loadInfo(TestDevice.app().getPackageManager());
        AppMan.get(TestDevice.app()).addApkFile(backup);
        assertTrue(notices.consistent);
        // The notified insert position must point at the row naming the new file, so notice and
        // row order agree.
        assertEquals(backup.getName(), rows(installer, 3).get(notices.inserted).split(" \\| ")[0]);
    }

    @Test
    public void installerDeleteButtonCountsOnlyTheChecksOfItsNewView() {
        TestDevice.putApk("notes-3.apk");
        InstallerFragment screen = new InstallerFragment();
        FragmentActivity host = (FragmentActivity) host(screen).getContext();
        AppMan.get(TestDevice.app()).loadApp();
        rows(screen.getView(), 2);
        // A check made in the first view, which the new view must not count.
        laidOut(screen.getView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        // Away from the screen and back: its view is made again, with nothing checked.
        host.getSupportFragmentManager().beginTransaction().detach(screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().attach(screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        rows(screen.getView(), 2);
        View check = laidOut(screen.getView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check);
        // Checking and unchecking in the new view brings the total back to zero only if the old
        // check was dropped, so the delete button must end disabled.
        check.performClick();
        check.performClick();
        assertFalse(screen.getView().findViewById(R.id.action_delete).isEnabled());
    }

    @Test
    public void installerRowMenuInstallsTheLongPressedFileAsSystemAppReadableByAll() throws Exception {
        // Ads are turned off through AdUtil before the screen is shown.
        AdUtil.setHasAd(false);
        TestDevice.putApk("notes-3.apk");
        TestDevice.putApk("game-1.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        // Header plus the two files.
        rows(installer, 3);
        RecyclerView list = laidOut(installer);
        View tapped = list.findViewHolderForAdapterPosition(1).itemView;
        View pressed = list.findViewHolderForAdapterPosition(2).itemView;
        // A plain tap on one row opens a dialog that is dismissed, so only the long press that
        // follows picks the file acted on.
        tapped.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        pressed.performLongClick();
        // Item 2 of the long-press menu is the install as system app named in the test.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);

        FragmentActivity host = (FragmentActivity) installer.getContext();
        // The install ends by showing the fragment tagged reboot, so its presence marks the copy
        // as finished.
        TestDevice.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("reboot") != null);
        File dest = new File(TestDevice.DIR, "system/app/" + ((FileItem) pressed.getTag()).getFile().getName());
        // The tapped file must not be copied: the menu acts on the long-pressed row only.
        assertFalse(new File(TestDevice.DIR, "system/app/" + ((FileItem) tapped.getTag()).getFile().getName()).exists());
        // The copied APK must be readable by every user but writable only by its owner.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));
    }

    @Test
    public void installerSelectOlderEnablesDeleteThoughUncheckedFilesWeighMore() {
        // Two versions of one app and one other file; with the header that makes four rows.
        TestDevice.putApk("notes-1.apk");
        TestDevice.putApk("notes-3.apk");
        TestDevice.putApk("game-1.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        rows(installer, 4);
        FragmentActivity host = (FragmentActivity) installer.getContext();
        // The PopupMenu only lends an empty Menu; onCreatePanelMenu lets the host activity and its
        // fragments fill it.
        Menu menu = new PopupMenu(host, installer).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_select_old));
        // Selecting older files runs in the background and is done once some file is checked.
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).getApks().stream().anyMatch(f -> f.isChecked));
        // Idling runs the work posted after the checks, which updates the delete button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installer.findViewById(R.id.action_delete).isEnabled());
    }

    @Test
    public void systemListSortsFromItsMenu() {
        // A third system app, smaller than Clock.
        TestDevice.install("com.example.ab", "Ab", 1, true);
        AppMan.get(TestDevice.app()).loadApp();
        View view = host(new SystemAppsFragment());
        // Before sorting, Clock comes ahead of the smaller Ab.
        assertEquals("[Clock | 5 B, Ab | 2 B]", rows(view, 3).subList(1, 3).toString());

        FragmentActivity host = (FragmentActivity) view.getContext();
        Menu menu = new PopupMenu(host, view).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // After sort by name the same rows must read back in name order.
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sort_by_name));
        assertEquals("[Ab | 2 B, Clock | 5 B]", rows(view, 3).subList(1, 3).toString());
    }

    @Test
    public void systemListMenuDefrostsAllThenReboots() throws Exception {
        File packages = new File(TestDevice.DIR, "data/system/packages.xml");
        // A packages.xml under the fake device's root, with one package entry whose enabled value
        // the menu must rewrite.
        TestDevice.write(packages, "<package name=\"a\" enabled=\"2\" />".getBytes());
        AdUtil.setHasAd(false);
        View view = host(new SystemAppsFragment());
        FragmentActivity host = (FragmentActivity) view.getContext();
        Menu menu = new PopupMenu(host, view).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Defrost all asks first; the positive button confirms it.
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_defrost_all));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted after the confirmation finish before the files are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("<package name=\"a\" enabled=\"1\" />", new String(Files.readAllBytes(packages.toPath())));
        // The reboot is read back from the device log.
        assertTrue(new String(Files.readAllBytes(new File(TestDevice.DIR, "device.log").toPath())).contains("reboot"));
    }

    @Test
    public void menusHoldOnlyTheItemsTheScreensHandle() {
        // Each screen is hosted in its own new activity, and its menu titles are joined with a
        // trailing space after each.
        Fragment[] screens = {new SystemAppsFragment(), new SysAppFragment(), new ToolBoxFragment(), new UpgradeFragment()};
        String list = "Search Sort Buy pro Settings Defrost all ";
        // The two list screens share five items; the toolbox and upgrade screens hold only Defrost
        // all.
        String[] expected = {list, list, "Defrost all ", "Defrost all "};
        for (int i = 0; i < screens.length; i++) {
            View view = host(screens[i]);
            FragmentActivity host = (FragmentActivity) view.getContext();
            Menu menu = new PopupMenu(host, view).getMenu();
            host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            StringBuilder titles = new StringBuilder();
            for (int j = 0; j < menu.size(); j++) {
                titles.append(menu.getItem(j).getTitle()).append(' ');
            }
            assertEquals(expected[i], titles.toString());
        }
    }

    @Test
    public void installerDeletesTheChosenApkFiles() {
        File notes = TestDevice.putApk("notes-1.apk");
        File game = TestDevice.putApk("game-1.apk");
        // Three APK files make four rows with the header.
        TestDevice.putApk("notes-3.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        RecyclerView list = (RecyclerView) installer.findViewById(R.id.recycler_view);
        rows(installer, 4);
        for (int i = 1; i < 3; i++) {
            // View type 1 is the file row; checks made on these fresh holders still reach the
            // screen, as the shown delete button below proves.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
            list.getAdapter().bindViewHolder(holder, i);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.check).getVisibility());
            holder.itemView.findViewById(R.id.check).performClick();
        }
        View delete = installer.findViewById(R.id.action_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        FragmentActivity host = (FragmentActivity) installer.getContext();
        // The confirmation is a dialog fragment, found by its tag once shown.
        TestDevice.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("DeleteApkDialogFragment") != null);
        host.getSupportFragmentManager().findFragmentByTag("DeleteApkDialogFragment").getView().findViewById(R.id.ok).performClick();
        // Deleting two of three files leaves the header plus one row.
        TestDevice.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(notes.exists());
        assertFalse(game.exists());
        // The delete total went with the files: the button waits for the next check.
        assertFalse(delete.isEnabled());
        // Layout is needed here because this check must be clicked on a row the list really shows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        assertTrue(delete.isEnabled());
    }

    @Test
    public void toolboxOpensTheStorePageOfEachApp() {
        View toolbox = host(new ToolBoxFragment());
        // The toolbox text joins the upgrade entry and one entry per app.
        assertEquals("Upgrade to pro | LCall | Sound Recorder | Battery Saver | RAM Booster | Blacklist | SMS+",
                TestDevice.texts(toolbox));
        // The SMS entry starts an activity whose data ends with that app's package name.
        toolbox.findViewById(R.id.action_sms).performClick();
        assertTrue(shadowOf((FragmentActivity) toolbox.getContext()).getNextStartedActivity()
                .getDataString().endsWith("com.mivavan.smsplus"));
    }

    @Test
    public void disabledListTakesInTheAppFrozenFromItsButton() {
        AppMan.get(TestDevice.app()).loadApp();
        DisabledAppsFragment screen = new DisabledAppsFragment();
        View view = host(screen);
        // Header plus one row before anything is frozen.
        assertEquals(2, rows(view, 2).size());

        Notices notices = new Notices(((RecyclerView) view.findViewById(R.id.recycler_view)).getAdapter());
        // The button opens a pick dialog as a child fragment tagged dialog, so it is found through
        // the screen's own child fragment manager.
        view.findViewById(R.id.fab).performClick();
        TestDevice.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment pick = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("dialog");
        // Item 1 of the pick list is Notes, the app the asserts below expect frozen.
        shadowOf((AlertDialog) pick.getDialog()).clickOnItem(1);

        assertEquals("Notes | 5 B", rows(view, 3).get(1));
        assertTrue(notices.consistent);
        // Notes arrives as one insert at row 1, right under the header.
        assertEquals(1, notices.inserted);
        assertTrue(AppMan.get(TestDevice.app()).getApp("com.example.notes").isFrozen());
    }
}
