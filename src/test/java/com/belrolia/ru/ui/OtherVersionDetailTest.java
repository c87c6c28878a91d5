/*
 * Drives AppDetail through its root actions: freezing and defrosting, clearing data, moving an APK
 * between the system and user app folders, restoring a backup, and the state without root. It also
 * covers the activity watcher that freezes a launched frozen app again, the ADB debugging setting
 * the screen changes, and the crash handler set up at application start. Each test installs a
 * package, then opens the screen through start, which first waits until AppMan has loaded both
 * apps and APK files. tap clicks a button, confirms any dialog and waits until btn_reset is
 * enabled again, which marks the end of the root task.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.pro.R;
import com.mivavan.ru.AppDetail;
import com.mivavan.ru.appwatcher.ActivityWatcher;
import com.mivavan.ru.appwatcher.WatcherService;

import org.dalritro.ad.AdUtil;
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
import java.util.Collections;

/** com.mivavan.ru's detail screen, app watcher and Application class, joined to the program. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionDetailTest {
    private static final String PKG = "com.example.notes";
    private static final int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    private static final int ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    /**
     * The package manager the app itself sees, read after each action to check the enabled state
     * the screen's root commands left behind.
     */
    private final PackageManager pm = TestDevice.app().getPackageManager();

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    /** Opens com.mivavan.ru.AppDetail for pkg once AppMan has loaded the device's apps and APK files. */
    private static ActivityController<AppDetail> start(String pkg) {
        AppMan am = AppMan.get(TestDevice.app());
        am.loadApp();
        // Both the app list and the APK scan must be done so the screen opens on loaded data;
        // AppDetail gets its package through the extra_pkg extra.
        TestDevice.waitFor(() -> am.isAppLoaded() && am.getApkStatus() == AppMan.STATUS_APK_DONE);
        return Robolectric.buildActivity(AppDetail.class,
                new Intent(TestDevice.app(), AppDetail.class).putExtra("extra_pkg", pkg)).setup();
    }

    private static AppDetail open(String pkg) {
        return start(pkg).get();
    }

    private static String mode(File file) throws Exception {
        // Gives the permission string, for example rw-r--r-- for mode 644, which the convert test
        // compares.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    private static String text(AppDetail d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Taps a button, confirms when asked, and waits for the root task to finish. */
    private static void tap(AppDetail d, int button, boolean confirm) {
        d.findViewById(button).performClick();
        if (confirm) {
            // The click posts the confirmation dialog to the main looper, so the looper is idled
            // before the latest dialog is fetched.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // An enabled btn_reset is the sign that the background root task has ended and the screen
        // has refreshed; without confirm the action starts straight from the click.
        TestDevice.waitFor(() -> d.findViewById(R.id.btn_reset).isEnabled());
    }

    @Test
    public void freezesAndDefrostsThroughRoot() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        assertEquals("Notes", text(d, R.id.title));
        // Freezing asks for confirmation; afterwards the same button reads Defrost, and the second
        // tap needs none.
        tap(d, R.id.btn_freeze, true);
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));
        assertEquals("App frozen.", ShadowToast.getTextOfLatestToast());
        assertEquals("Defrost", text(d, R.id.btn_freeze));
        tap(d, R.id.btn_freeze, false);
        assertEquals(ENABLED, pm.getApplicationEnabledSetting(PKG));
        assertEquals("App defrosted.", ShadowToast.getTextOfLatestToast());
    }

    /** The activity manager's call to the watcher: an activity is resuming. */
    private static void activityResuming() throws Exception {
        Parcel data = Parcel.obtain();
        // The call is built by hand: the interface token, then one int argument, sent as the first
        // transaction code with no reply parcel.
        data.writeInterfaceToken("android.app.IActivityWatcher");
        data.writeInt(1);
        ActivityWatcher.getInstance(TestDevice.app()).transact(IBinder.FIRST_CALL_TRANSACTION, data, null, 0);
        data.recycle();
    }

    @Test
    public void launchedFrozenAppIsFrozenAgainWhenItLeaves() throws Exception {
        // reset turns ads back on for every test, so the ad-free build is chosen here before the
        // screen opens.
        AdUtil.setHasAd(false);
        TestDevice.install(PKG, "Notes", 1, false);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        // Gives the package a launcher activity so the Launch button has a main activity to start.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        // The package begins frozen, so launching it must defrost it first, as the assertion after
        // the click shows.
        pm.setApplicationEnabledSetting(PKG, DISABLED, 0);
        AppDetail d = open(PKG);
        d.findViewById(R.id.btn_launch).performClick();
        assertEquals(main, shadowOf(d).getNextStartedActivity().getComponent());
        assertEquals(ENABLED, pm.getApplicationEnabledSetting(PKG));
        // Launching also started the watcher service; it is created and started from that very
        // intent so it follows the launched app.
        Intent watch = shadowOf(TestDevice.app()).getNextStartedService();
        Robolectric.buildService(WatcherService.class, watch).create().startCommand(0, 1);

        // While it is the top of a task it stays defrosted; once it has left, it is frozen again.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main;
        ActivityManager am = (ActivityManager) TestDevice.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        activityResuming();
        assertEquals(ENABLED, pm.getApplicationEnabledSetting(PKG));
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        activityResuming();
        assertEquals(DISABLED, pm.getApplicationEnabledSetting(PKG));
    }

    @Test
    public void startSetsUpCrashReportingAndAMainThreadCrashStillOpensTheReportScreen() {
        // The manifest's Application class ran: FabricHelper's handler chain is the default.
        assertEquals("com.mivavan.ru.FabridExceptionHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity started so far, such as a change log, so the next one read can
        // only come from the crash handler.
        while (shadowOf(TestDevice.app()).getNextStartedActivity() != null) {
        }
        // The runtime hands a main-thread crash to that thread's handler.
        Thread main = Looper.getMainLooper().getThread();
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        ((ExceptionHandler) handler).shouldKill = false;
        // Called directly, as the runtime would call it; with shouldKill set to false just above,
        // the handler starts the report screen without ending the test JVM.
        handler.uncaughtException(main, new IllegalStateException("boom"));
        Intent report = shadowOf(TestDevice.app()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), report.getComponent().getClassName());
    }

    @Test
    public void clearsTheAppsData() {
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        tap(d, R.id.btn_reset, true);
        // An empty listing means the clear removed the settings.xml that install wrote, while the
        // data folder itself is kept.
        assertEquals(0, new File(TestDevice.DIR, "data/data/" + PKG).list().length);
        assertEquals("App data cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adbDebuggingIsOnWhileOpenAndBackAsTheUserHadItAfterAResume() {
        ContentResolver cr = TestDevice.app().getContentResolver();
        // The user has debugging off before the screen opens, and opening it must switch it on.
        Settings.Secure.putInt(cr, Settings.Secure.ADB_ENABLED, 0);
        TestDevice.install(PKG, "Notes", 1, false);
        ActivityController<AppDetail> c = start(PKG);
        assertEquals(1, Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED, -1));
        // Even with a resume between the two pauses, the user's 0 must come back once the screen
        // is gone, not the 1 the screen itself set.
        c.pause().resume().pause().stop().destroy();
        assertEquals(0, Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED, -1));
    }

    @Test
    public void convertsBothWaysWithMode644AndKeepsTheApkWhenTheCopyFails() throws Exception {
        AdUtil.setHasAd(false);
        TestDevice.install(PKG, "Notes", 1, false);
        File apk = new File(TestDevice.DIR, "data/app/" + PKG + ".apk");
        AppDetail d = open(PKG);
        // system/priv-app does not exist yet, so this copy fails and the APK must stay in
        // data/app.
        tap(d, R.id.btn_convert, true);
        assertTrue(apk.isFile());
        File dest = new File(TestDevice.DIR, "system/priv-app/" + PKG + ".apk");
        // With the target folder present, the second convert succeeds.
        dest.getParentFile().mkdirs();
        tap(d, R.id.btn_convert, true);
        // rw-r--r-- is mode 644, and the APK in data/app is gone after the move.
        assertEquals("rw-r--r--", mode(dest));
        assertFalse(apk.exists());

        // A system app converts the other way, into data/app, and gets the same mode.
        TestDevice.install("com.example.clock", "Clock", 1, true);
        tap(open("com.example.clock"), R.id.btn_convert, true);
        assertEquals("rw-r--r--", mode(new File(TestDevice.DIR, "data/app/com.example.clock.apk")));
    }

    @Test
    public void withoutRootClearDataIsOff() {
        // An empty no-root file in the device folder is how these tests deny root.
        TestDevice.write(new File(TestDevice.DIR, "no-root"), new byte[0]);
        TestDevice.install(PKG, "Notes", 1, false);
        AppDetail d = open(PKG);
        assertEquals("Root access not granted.", text(d, R.id.root));
        assertFalse(d.findViewById(R.id.btn_reset).isEnabled());
    }

    @Test
    public void restoresABackupFromItsRow() throws Exception {
        // Installed as a system app so the restored APK is written to system/app.
        TestDevice.install(PKG, "Notes", 1, true);
        File backup = TestDevice.putApk("notes-2.apk");
        AppDetail d = open(PKG);
        RecyclerView list = (RecyclerView) d.findViewById(R.id.recycler_view);
        // A RecyclerView has no child rows until it is measured and laid out; 480 by 800 gives
        // room for the backup's row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restore sits on the dialog's negative button, as the text check confirms.
        Button restore = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Restore", restore.getText().toString());
        restore.performClick();
        // The restore runs in the background; its end shows when the msg view reads App restored.
        TestDevice.waitFor(() -> text(d, R.id.msg).equals("App restored."));
        // The restored APK must be byte for byte the backup file that putApk saved.
        assertArrayEquals(Files.readAllBytes(backup.toPath()),
                Files.readAllBytes(new File(TestDevice.DIR, "system/app/" + PKG + ".apk").toPath()));
    }
}
