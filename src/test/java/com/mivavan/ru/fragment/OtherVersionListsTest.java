package com.mivavan.ru.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.TestDevice;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The other versions' list screens (com.mivavan.ru.fragment), each hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionListsTest {

    @Before
    public void setUp() {
        TestDevice.reset();
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.notes", "Notes", 2, false);
    }

    private static View host(Fragment screen) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return screen.getView();
    }

    /** The rows a RecyclerView's adapter binds, each row's texts joined, once it has count rows. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(View screen, int count) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        TestDevice.waitFor(() -> adapter.getItemCount() == count);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(TestDevice.texts(holder.itemView));
        }
        return rows;
    }

    @Test
    public void appListsShowTheirAppsFromAppManLoadedBeforeOrAfter() {
        View users = host(new UserAppsFragment());
        AppMan.get(TestDevice.app()).loadApp();
        assertEquals("1 apps", rows(users, 2).get(0).split(" \\| ")[0]);
        assertEquals("Notes | 5 B", rows(users, 2).get(1));

        // Opened after AppMan has loaded: the lists are replayed to it.
        View all = host(new AllAppsFragment());
        List<String> rows = rows(all, 3);
        assertEquals("2 apps", rows.get(0).split(" \\| ")[0]);
        assertEquals("[Clock | 5 B, Notes | 5 B]", rows.subList(1, 3).toString());
    }

    @Test
    public void olderListScreensShowTheirApps() {
        AppMan.get(TestDevice.app()).loadApp();
        ListView sys = (ListView) host(new SysAppFragment()).findViewById(R.id.list);
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).isAppLoaded());
        assertEquals("Clock | 5 B", TestDevice.texts(sys.getAdapter().getView(1, null, sys)));

        ListView user = (ListView) host(new UserAppFragment()).findViewById(R.id.list);
        assertEquals(2, user.getAdapter().getCount());
        assertEquals("Notes | 5 B", TestDevice.texts(user.getAdapter().getView(1, null, user)));
        assertEquals(View.VISIBLE, user.getAdapter().getView(1, null, user).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void installerListsTheApkFiles() {
        TestDevice.putApk("notes-3.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        List<String> rows = rows(installer, 2);
        assertEquals("1 APK files", rows.get(0).split(" \\| ")[0]);
    }

    @Test
    public void installerSelectOlderEnablesDeleteThoughUncheckedFilesWeighMore() {
        TestDevice.putApk("notes-1.apk");
        TestDevice.putApk("notes-3.apk");
        TestDevice.putApk("game-1.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        rows(installer, 4);
        FragmentActivity host = (FragmentActivity) installer.getContext();
        Menu menu = new PopupMenu(host, installer).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_select_old));
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).getApks().stream().anyMatch(f -> f.isChecked));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installer.findViewById(R.id.action_delete).isEnabled());
    }

    @Test
    public void systemListSortsFromItsMenu() {
        TestDevice.install("com.example.ab", "Ab", 1, true);
        AppMan.get(TestDevice.app()).loadApp();
        View view = host(new SystemAppsFragment());
        assertEquals("[Clock | 5 B, Ab | 2 B]", rows(view, 3).subList(1, 3).toString());

        FragmentActivity host = (FragmentActivity) view.getContext();
        Menu menu = new PopupMenu(host, view).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sort_by_name));
        assertEquals("[Ab | 2 B, Clock | 5 B]", rows(view, 3).subList(1, 3).toString());
    }

    @Test
    public void systemListMenuDefrostsAllThenReboots() throws Exception {
        File packages = new File(TestDevice.DIR, "data/system/packages.xml");
        TestDevice.write(packages, "<package name=\"a\" enabled=\"2\" />".getBytes());
        AdUtil.setHasAd(false);
        View view = host(new SystemAppsFragment());
        FragmentActivity host = (FragmentActivity) view.getContext();
        Menu menu = new PopupMenu(host, view).getMenu();
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_defrost_all));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("<package name=\"a\" enabled=\"1\" />", new String(Files.readAllBytes(packages.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(TestDevice.DIR, "device.log").toPath())).contains("reboot"));
    }

    @Test
    public void menusHoldOnlyTheItemsTheScreensHandle() {
        Fragment[] screens = {new SystemAppsFragment(), new SysAppFragment(), new ToolBoxFragment(), new UpgradeFragment()};
        String list = "Search Sort Buy pro Settings Defrost all ";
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
        TestDevice.putApk("notes-3.apk");
        View installer = host(new InstallerFragment());
        AppMan.get(TestDevice.app()).loadApp();
        RecyclerView list = (RecyclerView) installer.findViewById(R.id.recycler_view);
        rows(installer, 4);
        for (int i = 1; i < 3; i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
            list.getAdapter().bindViewHolder(holder, i);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.check).getVisibility());
            holder.itemView.findViewById(R.id.check).performClick();
        }
        View delete = installer.findViewById(R.id.action_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        FragmentActivity host = (FragmentActivity) installer.getContext();
        TestDevice.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("DeleteApkDialogFragment") != null);
        host.getSupportFragmentManager().findFragmentByTag("DeleteApkDialogFragment").getView().findViewById(R.id.ok).performClick();
        TestDevice.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(notes.exists());
        assertFalse(game.exists());
        // The delete total went with the files: the button waits for the next check.
        assertFalse(delete.isEnabled());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        assertTrue(delete.isEnabled());
    }

    @Test
    public void toolboxOpensTheStorePageOfEachApp() {
        View toolbox = host(new ToolBoxFragment());
        assertEquals("Upgrade to pro | LCall | Sound Recorder | Battery Saver | RAM Booster | Blacklist | SMS+",
                TestDevice.texts(toolbox));
        toolbox.findViewById(R.id.action_sms).performClick();
        assertTrue(shadowOf((FragmentActivity) toolbox.getContext()).getNextStartedActivity()
                .getDataString().endsWith("com.mivavan.smsplus"));
    }

    @Test
    public void disabledListTakesInTheAppFrozenFromItsButton() {
        AppMan.get(TestDevice.app()).loadApp();
        DisabledAppsFragment screen = new DisabledAppsFragment();
        View view = host(screen);
        assertEquals(2, rows(view, 2).size());

        view.findViewById(R.id.fab).performClick();
        TestDevice.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment pick = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("dialog");
        shadowOf((AlertDialog) pick.getDialog()).clickOnItem(1);

        assertEquals("Notes | 5 B", rows(view, 3).get(1));
        assertTrue(AppMan.get(TestDevice.app()).getApp("com.example.notes").isFrozen());
    }
}
