/*
 * Checks that backing up an app's APK from the AppDetail screen leaves a local copy and, once an
 * account is linked, uploads it through SyncService. Before each test a separate Java process runs
 * stubs/dropbox/DropboxServer.java, storing files under the cloud folder, and its first output
 * line becomes the server address the auth session reads. The tests then go in a fixed order: open
 * loads the apps and shows the detail screen, link signs in, backUp taps the button and returns
 * the SyncService start, and sync runs that start and returns the last REPORT broadcast. Some
 * tests hold the service's AsyncTasks in a queue so that cancel, retry and replacement can happen
 * while a sync is still pending.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.mivavan.service.cloud.BackupHelper;
import com.mivavan.service.cloud.SyncService;
import com.mivavan.service.cloud.dropbox.DropboxAuthenticationActivity;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.Util;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private static final String PKG = "com.example.notes";
    private static final String REPORT = "com.mivavan.service.cloud.REPORT";
    /**
     * The server keeps uploads under this folder, so tests can read back what reached the account.
     */
    private final File cloud = new File(TestDevice.DIR, "dropbox");
    /**
     * A new server is started for every test and destroyed after it.
     */
    private Process server;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        TestDevice.install(PKG, "Notes", 1, false);
        // Uses the running JVM's own java binary to launch the single source file. The arguments
        // are the storage folder, "7" and the account name that the first test expects back.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/dropbox/DropboxServer.java", cloud.getPath(), "7", "Test User").start();
        // readLine blocks until the server prints its first line. If the process ends first,
        // readLine returns null and setProperty throws NullPointerException.
        System.setProperty(AndroidAuthSession.SERVER_PROPERTY,
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @After
    public void tearDown() {
        // Destroying the server here means a test that killed it early needs no special cleanup,
        // and clearing the property keeps it from leaking into other test classes.
        server.destroy();
        System.clearProperty(AndroidAuthSession.SERVER_PROPERTY);
    }

    /**
     * The apps must be loaded before AppDetail is built, since it is opened for PKG through
     * extra_pkg alone.
     */
    private AppDetail open() {
        AppMan am = AppMan.get(TestDevice.app());
        am.loadApp();
        TestDevice.waitFor(am::isAppLoaded);
        return Robolectric.buildActivity(AppDetail.class,
                new Intent(TestDevice.app(), AppDetail.class).putExtra("extra_pkg", PKG)).setup().get();
    }

    /** Links the Dropbox account from the screen, as the app starts the sign-in. */
    private void link(Activity host) {
        // The host starts the authentication activity for a result. That intent is replayed here
        // to build the activity by hand.
        BackupHelper.startDropboxAuthenActivity(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<DropboxAuthenticationActivity> auth =
                Robolectric.buildActivity(DropboxAuthenticationActivity.class, intent).setup();
        Intent signIn = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Running the sign-in activity and then pausing and resuming the authentication activity
        // mirrors coming back from sign-in. It must then finish with RESULT_OK.
        Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        auth.pause().resume();
        TestDevice.waitFor(auth.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
    }

    /** Backs up the APK in the detail screen; returns the start of SyncService it asked for, if any. */
    private Intent backUp(AppDetail d) {
        // btn_reset becoming enabled is the signal that the backup has finished.
        d.findViewById(R.id.btn_backup_apk).performClick();
        TestDevice.waitFor(() -> d.findViewById(R.id.btn_reset).isEnabled());
        assertEquals("APK backed up.", ((TextView) d.findViewById(R.id.msg)).getText().toString());
        Intent start;
        // Drains started services until a SyncService start turns up. It returns null when none
        // was queued, which is the expected outcome with no linked account.
        while ((start = shadowOf(TestDevice.app()).getNextStartedService()) != null
                && !start.getComponent().getClassName().equals(SyncService.class.getName())) {
        }
        return start;
    }

    /** Runs SyncService for the start as the system would, and returns its last report. */
    private Intent sync(Intent start) {
        // Starts the service with flags 0 and start id 1, then polls until the last report carries
        // one of the three statuses this test treats as final.
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        TestDevice.waitFor(() -> List.of(200, 204, 208).contains(lastReport().getIntExtra("EXTRA_STATUS", 0)));
        return lastReport();
    }

    private static Intent lastReport() {
        // Starting from an empty Intent means status reads 0 until a report arrives, so the wait
        // in sync keeps polling instead of failing.
        Intent last = new Intent();
        for (Intent intent : shadowOf(TestDevice.app()).getBroadcastIntents()) {
            if (REPORT.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static File localBackup() {
        // The local backup is expected under the name PKG + "_1.0.apk".
        return new File(Util.getBackupFolder("backup"), PKG + "_1.0.apk");
    }

    @Test
    public void aBackupReachesTheLinkedDropboxAccount() throws Exception {
        AppDetail d = open();
        link(d);
        assertEquals("Test User", BackupHelper.getAccountName(d, "DROPBOX"));
        assertEquals(200, sync(backUp(d)).getIntExtra("EXTRA_STATUS", 0));
        // The uploaded file must match the local backup byte for byte.
        assertArrayEquals(Files.readAllBytes(localBackup().toPath()),
                Files.readAllBytes(new File(cloud, "sandbox/backup/" + PKG + "_1.0.apk").toPath()));
    }

    @Test
    public void withNoAccountTheBackupStaysLocalAndWithTheServerDownTheSyncFails() throws Exception {
        AppDetail d = open();
        // With no account linked, no SyncService start is queued at all.
        assertNull(backUp(d));
        assertTrue(localBackup().isFile());

        link(d);
        server.destroy();
        // Waiting for the process to exit ensures the upload meets a closed port and fails with
        // "Connection refused".
        server.waitFor();
        Intent report = sync(backUp(d));
        assertEquals(204, report.getIntExtra("EXTRA_STATUS", 0));
        assertTrue(report.getStringExtra("EXTRA_MSG").contains("Connection refused"));
        assertTrue(localBackup().isFile());
        // A failed sync must keep the local copy and create nothing in the account.
        assertFalse(new File(cloud, "sandbox/backup").exists());
    }

    /** The sync tasks below wait in a queue until the test runs them. */
    @Test
    public void aCancelledSyncReportsCancelledAndStops() throws Exception {
        AppDetail d = open();
        link(d);
        Intent start = backUp(d);
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask bodies are added to the list instead of running, so the CANCEL start with id 2
        // arrives before any upload work starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ServiceController<SyncService> service =
                Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        service.withIntent(new Intent("com.mivavan.service.cloud.CANCEL")).startCommand(0, 2);
        // Running the held tasks and idling delivers their results, which must report the cancel
        // status and stop the service.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(208, lastReport().getIntExtra("EXTRA_STATUS", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A start with no busy flag, or a retry, replaces the running sync, whose end leaves the new one be. */
    @Test
    public void aSecondStartOrARetryReplacesTheRunningSync() throws Exception {
        AppDetail d = open();
        link(d);
        Intent start = backUp(d);
        // Seeds the default preferences with a stored status, service and one-entry source list
        // pointing at the local backup before either second start is tried.
        PreferenceManager.getDefaultSharedPreferences(d).edit().putInt("EXTRA_STATUS", 206)
                .putString("EXTRA_SERVICE", "DROPBOX").putInt("EXTRA_SRC_LIST", 1)
                .putString("EXTRA_SRC_LIST_0", localBackup().getPath()).commit();
        // The first variant copies the running start with EXTRA_FLAGS set to 0x200. The second is
        // a bare RETRY action.
        for (Intent second : new Intent[] {new Intent(start).putExtra("EXTRA_FLAGS", 0x200),
                new Intent("com.mivavan.service.cloud.RETRY")}) {
            List<Runnable> queued = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            ServiceController<SyncService> service =
                    Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
            service.withIntent(second).startCommand(0, 2);
            // The first queued task belongs to the sync being replaced. Its end must leave the
            // service running and report the status asserted below.
            queued.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // A REPORT start asks the service to broadcast its current status.
            service.withIntent(new Intent("com.mivavan.service.cloud.REPORT")).startCommand(0, 3);
            assertEquals(202, lastReport().getIntExtra("EXTRA_STATUS", 0));
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            // The second queued task is the replacement, which must run to the success status.
            queued.get(1).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(200, lastReport().getIntExtra("EXTRA_STATUS", 0));
        }
        // The replacing syncs put the file at the top of the sandbox, not under backup/.
        assertTrue(new File(cloud, "sandbox/" + PKG + "_1.0.apk").isFile());
    }
}
