/*
 * Robolectric tests of the app detail screen on a simulated device from TestDevice. Each test
 * installs packages, opens AppDetail, presses its buttons and dialog buttons, then checks files
 * under TestDevice.DIR, the device log, package manager state, toasts and started intents. Helpers
 * wait for background work: start waits for AppMan to load, backups waits for the APK scan, and
 * done waits until the screen enables its root buttons again. setUp resets the device before every
 * test.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.Util;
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

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
    private static final String PKG = "com.example.notes";
    private static final int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    /**
     * Robolectric's PackageManager for the test app; shadowOf(pm) adds and removes packages and
     * activities in it directly.
     */
    private final PackageManager pm = TestDevice.app().getPackageManager();

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    /** Opens the detail screen of pkg as the app tabs do, once AppMan has loaded the device. */
    private ActivityController<AppDetail> start(String pkg) {
        AppMan am = AppMan.get(TestDevice.app());
        // Loading happens only while AppMan reports that it is not loaded yet, so later calls open
        // the screen at once.
        if (!am.isAppLoaded()) {
            am.loadApp();
            TestDevice.waitFor(am::isAppLoaded);
        }
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning.
        return Robolectric.buildActivity(AppDetail.class,
                new Intent(TestDevice.app(), AppDetail.class).putExtra("extra_pkg", pkg)).setup();
    }

    private AppDetail open(String pkg) {
        return start(pkg).get();
    }

    /** The screen's backup list, once the APK scan has filled it with n files. */
    private ListView backups(AppDetail d, int n) {
        ListView list = (ListView) d.findViewById(android.R.id.list);
        // The adapter holds one more row than there are files. File rows start at position 1,
        // which is why the tests click items at position 1.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == n + 1);
        return list;
    }

    /** Clicks a button of the screen, then the given button of the dialog it shows (0: none), and waits for the task. */
    private void tap(AppDetail d, int id, int dialogButton) {
        d.findViewById(id).performClick();
        // DialogInterface button constants are negative, so 0 never clashes with a real button.
        if (dialogButton != 0) {
            answer(dialogButton);
        }
        done(d);
    }

    /** Waits for the screen's task: it disables the root commands while it runs. */
    private static void done(AppDetail d) {
        // Needs root: without it, btn_reset stays disabled (see withoutRootTheRootCommandsAreOff),
        // and this condition never holds.
        TestDevice.waitFor(() -> d.findViewById(R.id.btn_reset).isEnabled());
    }

    private void answer(int dialogButton) {
        // Idling first lets the dialog posted by the click appear; idling afterwards runs whatever
        // the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    private static File device(String path) {
        return new File(TestDevice.DIR, path);
    }

    private static String deviceLog() throws Exception {
        // The log records the root commands run on the device, such as the remount and reboot
        // lines checked below.
        return new String(Files.readAllBytes(device("device.log").toPath()));
    }

    @Test
    public void showsTheAppItsRootStateAndBackups() throws Exception {
        // As the other tests show, true places the APK under system/app and false under data/app.
        TestDevice.install(PKG, "Notes", 1, true);
        File apk = TestDevice.putApk("notes-2.apk");
        AppDetail d = open(PKG);
        ListView list = backups(d, 1);
        assertEquals("Notes", d.getSupportActionBar().getTitle());
        // The subtitle is the installed APK's file name, PKG + ".apk".
        assertEquals(PKG + ".apk", d.getSupportActionBar().getSubtitle());
        assertEquals("Root access granted.", text(d, R.id.root));
        // Opening the screen with root remounts /system read-write.
        assertTrue(deviceLog().contains("remount rw /system"));
        assertEquals("Backup files:", text(d, R.id.text_backup_files));
        assertTrue(TestDevice.texts(list.getAdapter().getView(1, null, list)).contains(apk.getAbsolutePath()));
    }

    @Test
    public void asksForRootAgain() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        tap(d, R.id.btn_grant_root, 0);
        assertEquals("Root access granted.", text(d, R.id.root));
        assertEquals(View.GONE, d.findViewById(R.id.btn_grant_root).getVisibility());
    }

    @Test
    public void withoutRootTheRootCommandsAreOff() {
        // An empty no-root file in the device folder makes root requests fail.
        TestDevice.write(device("no-root"), new byte[0]);
        TestDevice.install(PKG, "Notes", 1, true);
        AppDetail d = open(PKG);
        assertEquals("Root access not granted.", text(d, R.id.root));
        assertFalse(d.findViewById(R.id.btn_reset).isEnabled());
        assertFalse(d.findViewById(R.id.btn_uninstall).isEnabled());
        assertFalse(d.findViewById(R.id.btn_convert).isEnabled());
        // The label reads "Convert to user app" because Notes is a system app, even though the
        // button is disabled.
        assertEquals("Convert to user app", text(d, R.id.btn_convert));
    }

    @Test
    public void backsUpTheApkAndListsIt() throws Exception {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        tap(d, R.id.btn_backup_apk, 0);
        // The name is package, underscore, versionName; version 1 has versionName 1.0 here, which
        // gives com.example.notes_1.0.apk.
        File backup = new File(Util.getBackupFolder("backup"), PKG + "_1.0.apk");
        // The test APKs hold the app label as their bytes, so a correct copy reads "Notes".
        assertEquals("Notes", new String(Files.readAllBytes(backup.toPath())));
        assertEquals("APK backed up.", text(d, R.id.msg));
        // The new backup becomes the first entry of AppMan's APK list, and the screen's list then
        // shows it.
        assertEquals(backup, AppMan.get(d).getApks().get(0).getFile());
        backups(d, 1);
        Intent scan = shadowOf(TestDevice.app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(backup.getAbsolutePath(), scan.getData().getPath());
    }

    @Test
    public void firstLaunchBacksUpTheUserApps() throws Exception {
        TestDevice.install(PKG, "Notes", 1, false);
        // Building Main alone starts the automatic backup; no button is pressed.
        Robolectric.buildActivity(Main.class).setup();
        File backup = new File(Util.getBackupFolder("backup"), PKG + "_1.0.apk");
        // The copy runs on the thread pool, so the test polls for the file.
        TestDevice.waitFor(backup::isFile);
        assertEquals("Notes", new String(Files.readAllBytes(backup.toPath())));
    }

    @Test
    public void restoresABackupAndDeletesIt() throws Exception {
        TestDevice.install(PKG, "Notes", 1, true);
        TestDevice.install("com.example.game", "Game", 1, false);
        File backup = TestDevice.putApk("notes-2.apk");
        File gameBackup = TestDevice.putApk("game-1.apk");
        AppDetail d = open(PKG);
        // Row 1 is the Notes backup; game-1.apk is not in this list because it belongs to another
        // package.
        backups(d, 1).performItemClick(null, 1, 0);
        // Neutral restores and positive deletes, as the last part of this test shows.
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Restoring a system app copies the backup over system/app/PKG.apk and closes the screen.
        TestDevice.waitFor(d::isFinishing);
        assertEquals("App restored.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(device("system/app/" + PKG + ".apk").toPath()));

        // For a user app, the same button hands the backup to the system installer instead of
        // copying it.
        AppDetail game = open("com.example.game");
        backups(game, 1).performItemClick(null, 1, 0);
        answer(DialogInterface.BUTTON_NEUTRAL);
        done(game);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // endsWith holds for both a file URI and a FileProvider content URI, because both paths
        // end with the file name.
        assertTrue(install.getData().getPath().endsWith(gameBackup.getName()));

        d = open(PKG);
        backups(d, 1).performItemClick(null, 1, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        done(d);
        assertFalse(backup.exists());
        assertEquals("Backup file deleted.", ShadowToast.getTextOfLatestToast());
        // Only game-1.apk is left in AppMan's list.
        assertEquals(1, AppMan.get(d).getApks().size());
        assertEquals("No backup files found.", text(d, R.id.text_backup_files));
    }

    @Test
    public void freezesAndDefrostsAsThePackageManagerReports() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        // Freezing asks for confirmation, then closes the screen.
        tap(d, R.id.btn_freeze, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));
        assertEquals("App frozen.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());

        d = open(PKG);
        // On the next open, the label follows the package manager's disabled state.
        assertEquals("Defrost", text(d, R.id.btn_freeze));
        // Defrosting shows no dialog, hence button 0.
        tap(d, R.id.btn_freeze, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(PKG));
        assertEquals("App defrosted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidBuildRefusesDefrostAndRestoreOnceTheTrialIsUsedUp() throws Exception {
        TestDevice.install(PKG, "Notes", 1, true);
        TestDevice.putApk("notes-1.apk");
        // Without AdUtil.setHasAd(false), which the paid tests call, defrost works three times and
        // is refused on the fourth.
        for (int use = 1; use <= 3; use++) {
            // Each round freezes the app again through the package manager, so the next open
            // offers a defrost.
            pm.setApplicationEnabledSetting(PKG, DISABLED, 0);
            tap(open(PKG), R.id.btn_freeze, 0);
            assertEquals("App defrosted.", ShadowToast.getTextOfLatestToast());
        }
        pm.setApplicationEnabledSetting(PKG, DISABLED, 0);
        AppDetail d = open(PKG);
        d.findViewById(R.id.btn_freeze).performClick();
        assertEquals("Pro feature", dialogTitle());
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));

        backups(d, 1).performItemClick(null, 1, 0);
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Pro feature", dialogTitle());
        // The refused restore leaves the system APK's content as it was.
        assertEquals("Notes", new String(Files.readAllBytes(device("system/app/" + PKG + ".apk").toPath())));
    }

    @Test
    public void uninstallsASystemAppThroughRootFromTheList() {
        TestDevice.install(PKG, "Notes", 1, true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Tab 0 lists the system apps, here only Notes.
        ListView list = (ListView) TestDevice.showTab(main, 0).findViewById(R.id.list);
        TestDevice.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The detail screen is built from the very intent that the list click started.
        AppDetail d = Robolectric.buildActivity(AppDetail.class, intent).setup().get();
        tap(d, R.id.btn_uninstall, DialogInterface.BUTTON_POSITIVE);
        assertEquals("App uninstalled.", ShadowToast.getTextOfLatestToast());
        assertEquals("Reboot", dialogTitle());
        assertFalse(device("system/app/" + PKG + ".apk").exists());
        assertFalse(Util.hasPackage(d, PKG));
        // The screen stays open while the reboot dialog is showing.
        assertFalse(d.isFinishing());
        // Once Main gets the detail screen's result, the package is gone from its list and from
        // AppMan's system apps.
        shadowOf(main).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals(0, TestDevice.rows(main, 0).size());
        assertTrue(AppMan.get(d).getSysApp().isEmpty());
    }

    @Test
    public void uninstallsAUserAppThroughTheSystemUninstaller() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        d.findViewById(R.id.btn_uninstall).performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + PKG, intent.getDataString());
        // Removes the package as the system uninstaller would, then reports RESULT_OK.
        shadowOf(pm).removePackage(PKG);
        shadowOf(d).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(d.isFinishing());
        assertEquals(PKG, shadowOf(d).getResultIntent().getStringExtra("extra_pkg"));
    }

    @Test
    public void resetStopsTheAppAndWipesItsData() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        tap(d, R.id.btn_reset, DialogInterface.BUTTON_POSITIVE);
        // Clearing runs in the background, so the test waits until the data folder is empty.
        TestDevice.waitFor(() -> device("data/data/" + PKG).list().length == 0);
        assertEquals("App data cleared.", text(d, R.id.msg));
    }

    @Test
    public void paidBuildConvertsBetweenSystemAndUserAppAndOffersTheReboot() throws Exception {
        // setHasAd(false) gives the paid behaviour named in the test.
        AdUtil.setHasAd(false);
        TestDevice.install(PKG, "Notes", 1, true);
        TestDevice.install("com.example.game", "Game", 1, false);
        tap(open(PKG), R.id.btn_convert, DialogInterface.BUTTON_POSITIVE);
        assertFalse(device("system/app/" + PKG + ".apk").exists());
        assertEquals("Notes", new String(Files.readAllBytes(device("data/app/" + PKG + ".apk").toPath())));
        assertEquals("Reboot", dialogTitle());
        // Accepting the reboot dialog makes reboot the last root command in the log.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(deviceLog().endsWith("reboot\n"));

        tap(open("com.example.game"), R.id.btn_convert, DialogInterface.BUTTON_POSITIVE);
        assertFalse(device("data/app/com.example.game.apk").exists());
        assertEquals("Game", new String(Files.readAllBytes(device("system/app/com.example.game.apk").toPath())));
        assertEquals("Reboot", dialogTitle());
    }

    @Test
    public void failedConvertCopyKeepsTheApk() {
        AdUtil.setHasAd(false);
        TestDevice.install(PKG, "Notes", 1, true);
        TestDevice.install("com.example.game", "Game", 1, false);
        File sys = device("system/app"), data = device("data/app"), aside = device("aside");
        // With system/app moved aside, the copy into it fails, and the user APK has to stay where
        // it is.
        assertTrue(sys.renameTo(aside));
        tap(open("com.example.game"), R.id.btn_convert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(device("data/app/com.example.game.apk").isFile());

        // system/app comes back and data/app is moved aside, so the reverse convert fails and the
        // system APK stays.
        assertTrue(aside.renameTo(sys) && data.renameTo(aside));
        tap(open(PKG), R.id.btn_convert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(device("system/app/" + PKG + ".apk").isFile());
    }

    @Test
    public void unpaidBuildOffersProForConvertAndFrozenLaunch() {
        TestDevice.install(PKG, "Notes", 1, true);
        pm.setApplicationEnabledSetting(PKG, DISABLED, 0);
        AppDetail d = open(PKG);
        d.findViewById(R.id.btn_convert).performClick();
        assertEquals("Pro feature", dialogTitle());
        // Clearing the recorded dialogs makes the next check see only a dialog shown by the launch
        // button.
        ShadowDialog.reset();
        d.findViewById(R.id.btn_launch).performClick();
        assertEquals("Pro feature", dialogTitle());
        assertTrue(device("system/app/" + PKG + ".apk").exists());
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));
    }

    @Test
    public void opensFoldersAppInfoAndStorePage() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        d.findViewById(R.id.btn_app_dir).performClick();
        Intent explorer = shadowOf(d).getNextStartedActivity();
        // The app folder opens with the APK named in the highlight extra.
        assertEquals(device("data/app").getPath(), explorer.getData().getPath());
        assertEquals(device("data/app/" + PKG + ".apk").getPath(), explorer.getStringExtra("com.mivavan.filemanager/highLight"));
        d.findViewById(R.id.btn_data_dir).performClick();
        assertEquals(device("data/data/" + PKG).getPath(), shadowOf(d).getNextStartedActivity().getData().getPath());
        // The shadow clicks menu items without the menu being shown.
        shadowOf(d).clickMenuItem(R.id.menu_details);
        Intent info = shadowOf(d).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + PKG, info.getDataString());
        shadowOf(d).clickMenuItem(R.id.menu_market);
        assertEquals("market://details?id=" + PKG, shadowOf(d).getNextStartedActivity().getDataString());
    }

    @Test
    public void paidBuildDefrostsWatchesAndLaunchesAFrozenApp() {
        AdUtil.setHasAd(false);
        TestDevice.install(PKG, "Notes", 1, false);
        // The app gets a launcher activity so that the screen has something to start.
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        pm.setApplicationEnabledSetting(PKG, DISABLED, 0);
        AppDetail d = open(PKG);
        assertEquals("Defrost and launch", text(d, R.id.btn_launch));
        d.findViewById(R.id.btn_launch).performClick();
        assertEquals(main, shadowOf(d).getNextStartedActivity().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(PKG));
        // After the launch, the result carries extra_stop set to true.
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("extra_stop", false));

        // The watcher's notification refreezes the apps it watches.
        NotificationManager nm = (NotificationManager) d.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the notification's PendingIntent into the service intent it would start.
        Intent rehide = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // startCommand(0, 1) passes flags 0 and start id 1, as a tap on the notification would
        // start the service.
        Robolectric.buildService(org.valvidex.toolkit.appwatcher.WatcherService.class, rehide).create().startCommand(0, 1);
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));
        // With nothing left to watch, another rehide has nothing to hide.
        Robolectric.buildService(org.valvidex.toolkit.appwatcher.WatcherService.class, rehide).create().startCommand(0, 1);
    }

    @Test
    public void turnsAdbDebuggingOnWhileOpenAndBackAsTheUserHadIt() {
        // USB debugging starts off, so the screen has to turn it on.
        Settings.Secure.putInt(TestDevice.app().getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        TestDevice.install(PKG, "Notes", 1, false);
        ActivityController<AppDetail> c = start(PKG);
        assertEquals(1, Settings.Secure.getInt(TestDevice.app().getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
        assertEquals("USB debugging was off; it has been turned on so that root commands can run.", text(c.get(), R.id.msg));
        // Destroying the screen puts back the value it found, 0.
        c.pause().stop().destroy();
        assertEquals(0, Settings.Secure.getInt(TestDevice.app().getContentResolver(), Settings.Secure.ADB_ENABLED, -1));
    }
}
