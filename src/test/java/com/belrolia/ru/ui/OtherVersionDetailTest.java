package com.belrolia.ru.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** com.mivavan.ru's detail screen, app watcher and Application class, joined to the program. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionDetailTest {

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    @Test
    public void startSetsUpCrashReportingAndAMainThreadCrashStillOpensTheReportScreen() {
        // The manifest's Application class ran: FabricHelper's handler chain is the default.
        assertEquals("com.mivavan.ru.FabridExceptionHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(TestDevice.app()).getNextStartedActivity() != null) {
        }
        // The runtime hands a main-thread crash to that thread's handler.
        Thread main = Looper.getMainLooper().getThread();
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        ((ExceptionHandler) handler).shouldKill = false;
        handler.uncaughtException(main, new IllegalStateException("boom"));
        Intent report = shadowOf(TestDevice.app()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), report.getComponent().getClassName());
    }
}
