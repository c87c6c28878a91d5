/*
 * Exercises what Main does as it starts: a change log once per version, a trial notice on first
 * run, the language from settings, a root request off the main thread with a toast for its answer,
 * the licence dialog of the ad-free build, the crash report screen, a notice when a package
 * broadcast cannot be applied, and the analytics hits per visit. start builds and resumes Main,
 * then idles the main looper so posted work such as dialogs runs. started drains the app's queue
 * of started activities and returns only the last one. The once-only checks rely on the first
 * start in a test counting as a first run.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mivavan.common.activity.HtmlViewerActivity;
import com.stericson.RootTools.RootTools;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.AppListActivity;
import org.dalritro.rootapps.activity.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Main's start-up duties: change log, trial notice, language, su, licence, crash screen, notice, analytics. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    private static Main start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Idling runs what Main posted during setup, such as its dialogs, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The last activity the app started since the previous call, or null. */
    private static Intent started() {
        Intent last = null;
        // Reads until the queue is empty, so earlier launches are dropped and a second call
        // returns null when nothing new was started.
        for (Intent i; (i = shadowOf(TestDevice.app()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static String string(int id) {
        return TestDevice.app().getString(id);
    }

    @Test
    public void showsTheChangeLogOncePerVersion() {
        start();
        // The first start opens the change log in HtmlViewerActivity.
        Intent log = started();
        assertEquals(HtmlViewerActivity.class.getName(), log.getComponent().getClassName());
        HtmlViewerActivity viewer = Robolectric.buildActivity(HtmlViewerActivity.class, log).setup().get();
        assertTrue(TestDevice.texts(viewer.findViewById(android.R.id.content)).contains("Version 1.1"));
        // A second start of the same version opens nothing, so started returns null.
        start();
        assertNull(started());
    }

    @Test
    public void showsTheTrialNoticeOnTheFirstStartOnly() {
        start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(string(R.string.trial_notice_title), shadowOf(notice).getTitle());
        start();
        // assertSame shows that no new alert was made on the second start, so the latest alert is
        // still the first notice.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appliesTheLanguageChosenInSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) page.findPreference("language")).setValue("pt_BR");
        // pt_BR is split into language pt and country BR.
        assertEquals(new Locale("pt", "BR"), start().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void pickingALanguageInSettingsRelaunchesMainInIt() {
        Locale device = start().getResources().getConfiguration().getLocales().get(0);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListPreference language = (ListPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("language");
        // Picks German, then the device-default entry, checking each time that the choice
        // relaunches Main in that locale.
        for (Locale locale : new Locale[] {Locale.GERMAN, device}) {
            ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The device-default entry is looked up by the empty value rather than a locale code
            // such as de.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language.findIndexOfValue(locale == device ? "" : "de"));
            shadowOf(Looper.getMainLooper()).idle();
            // Only the relaunch of Main is read here, and the new Main is built from that very
            // intent.
            Intent relaunch = shadowOf(TestDevice.app()).getNextStartedActivity();
            assertEquals(Main.class.getName(), relaunch.getComponent().getClassName());
            Main main = Robolectric.buildActivity(Main.class, relaunch).setup().get();
            assertEquals(locale, main.getResources().getConfiguration().getLocales().get(0));
        }
    }

    @Test
    public void deviceDefaultLanguageBringsBackTheDeviceLocale() {
        Locale device = start().getResources().getConfiguration().getLocales().get(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestDevice.app());
        // commit writes at once, so the next start reads de; the empty value then brings back the
        // locale the device started with.
        prefs.edit().putString("language", "de").commit();
        assertEquals(Locale.GERMAN, start().getResources().getConfiguration().getLocales().get(0));
        prefs.edit().putString("language", "").commit();
        assertEquals(device, start().getResources().getConfiguration().getLocales().get(0));
    }

    /** Notes which thread asks the root shell for access, then asks it (the su stand-in). */
    @Implements(RootTools.class)
    public static class ShadowRootTools {
        /**
         * volatile because the asking background thread writes it while the test thread polls it
         * in waitFor.
         */
        static volatile Thread asker;

        @Implementation
        protected static boolean isAccessGiven() {
            // Records the caller, then defers to the real isAccessGiven, so the answer itself is
            // unchanged.
            asker = Thread.currentThread();
            return Shadow.directlyOn(RootTools.class, "isAccessGiven");
        }
    }

    @Test
    @Config(shadows = ShadowRootTools.class, instrumentedPackages = "com.stericson.RootTools")
    public void asksForRootOffTheMainThread() {
        // Cleared first because the field is static and outlives a single test.
        ShadowRootTools.asker = null;
        start();
        TestDevice.waitFor(() -> ShadowRootTools.asker != null);
        // The request must not run on the main looper's thread, where a blocking su prompt would
        // stall the UI.
        assertNotSame(Looper.getMainLooper().getThread(), ShadowRootTools.asker);
    }

    @Test
    public void toastsTheAnswerToTheRootRequest() {
        start();
        // The toast comes from a background task, so the test polls rather than checking once.
        TestDevice.waitFor(() -> string(R.string.grant_root_access).equals(ShadowToast.getTextOfLatestToast()));
        // With the no-root file written, the next start's request is refused and the other toast
        // shows.
        TestDevice.write(new File(TestDevice.DIR, "no-root"), new byte[0]);
        start();
        TestDevice.waitFor(() -> string(R.string.cannot_grant_root_access).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog licenceDialog(Main main) {
        // Found through its fragment tag rather than as the latest dialog, so it is found again
        // after a recreate; the title check confirms it is the unlicensed dialog.
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("license");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(string(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void paidBuildWithoutLicenceOffersBuyOrQuit() {
        // The licence dialog belongs to the ad-free build, set here because reset turns ads on.
        AdUtil.setHasAd(false);
        Main main = start();
        // Drains the change log launch so the store intent is the next one read.
        started();
        // Exactly one dialog was shown, so in this build the licence dialog stands alone, without
        // the trial notice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Buy opens the store page for this package and finishes Main.
        licenceDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = started();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
        assertTrue(main.isFinishing());

        main = start();
        // Quit finishes Main without starting anything.
        licenceDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        assertTrue(main.isFinishing());
    }

    @Test
    public void licenceDialogWaitsForBuyOrQuit() {
        AdUtil.setHasAd(false);
        Main main = start();
        AlertDialog dialog = licenceDialog(main);
        // Back neither dismisses the dialog nor finishes Main.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void licenceDialogOutlivesARotation() {
        AdUtil.setHasAd(false);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds Main as a rotation would; the dialog comes back with its
        // fragment, and its Quit must still finish the new Main.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        licenceDialog(main.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void crashOnTheMainThreadOpensTheReportScreen() throws Exception {
        Main main = start();
        started();
        Thread mainThread = Looper.getMainLooper().getThread();
        // The main thread's own handler is used, the one the runtime calls for a crash on that
        // thread.
        ExceptionHandler handler = (ExceptionHandler) mainThread.getUncaughtExceptionHandler();
        // The app's handler ends the process after the report screen; this test's JVM lives on.
        handler.shouldKill = false;
        try {
            // On the main thread runOnUiThread runs the action at once, so the exception surfaces
            // here in the test.
            main.runOnUiThread(() -> {
                throw new IllegalStateException("boom");
            });
        } catch (IllegalStateException e) {
            // Uncaught on the main thread: the runtime hands it to the thread's handler.
            handler.uncaughtException(mainThread, e);
        }
        // The handler also sends an analytics hit of type exception, which must be the last hit.
        List<Map<String, String>> hits = EasyTracker.getTracker().getHits();
        assertEquals("exception", hits.get(hits.size() - 1).get("type"));

        Intent report = started();
        assertEquals(ExceptionActivity.class.getName(), report.getComponent().getClassName());
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, report).setup().get();
        // The report screen's guide button opens the support URL.
        screen.findViewById(R.id.btn_guide).performClick();
        assertEquals(string(R.string.support_url), started().getDataString());
        // The report button builds a mail to the support address whose text holds the stack trace;
        // its top frame's name begins with this class's name.
        screen.findViewById(R.id.btn_report).performClick();
        Intent mail = started();
        assertArrayEquals(new String[] {string(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                "java.lang.IllegalStateException: boom\n\tat " + getClass().getName()));
        // A mail app takes it.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(TestDevice.app().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(TestDevice.app().getPackageManager()).addIntentFilterForActivity(mailApp,
                new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // Exactly one activity answers once a text/plain send filter exists, which shows the mail
        // is a send intent of that type.
        assertEquals(1, TestDevice.app().getPackageManager().queryIntentActivities(mail, 0).size());
    }

    @Test
    public void packageBroadcastThatCannotBeAppliedPostsTheNotice() {
        PackageInfo notes = TestDevice.install("com.example.notes", "Notes", 1, false);
        start();
        // Waits until AppMan lists the app as a user app, so the broadcast reaches a loaded list.
        TestDevice.waitFor(() -> AppMan.get(TestDevice.app()).getUserApp().size() == 1);
        // The package manager's new record of the app comes without its application info.
        notes.applicationInfo = null;
        // Registers the package again with no application info, the record the broadcast will
        // find.
        shadowOf(TestDevice.app().getPackageManager()).addPackageNoDefaults(notes);
        TestDevice.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED,
                Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) TestDevice.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the no_sdcard_notif text, and tapping it opens
        // AppListActivity.
        Notification notice = shadowOf(nm).getNotification(1);
        assertEquals(string(R.string.no_sdcard_notif), shadowOf(notice).getContentText());
        assertEquals(AppListActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sendsActivateOnceAndASessionPerVisit() {
        // Started, left for the home screen and back, then a second Main while the first runs.
        Robolectric.buildActivity(Main.class).setup().pause().stop().start().resume();
        Robolectric.buildActivity(Main.class).setup();
        List<String> hits = new ArrayList<String>();
        for (Map<String, String> hit : EasyTracker.getTracker().getHits()) {
            hits.add(hit.get("type") + " " + hit.get("session") + " " + hit.get("category") + " "
                    + hit.get("action") + " " + hit.get("label"));
        }
        // Main's first view starts a session and sends the single Activate event, the return from
        // the home screen starts a new session, and the second Main sends a view with no session
        // marker.
        assertEquals("[appview start null null null, event null main Activate org.dalritro.rootapps,"
                + " appview start null null null, appview null null null null]", hits.toString());
    }
}
