/*
 * Checks that Main's pager opens four tabs. The first three list the device's system apps, user
 * apps and shared-storage APK files, and the fourth offers a Defrost action. One system package,
 * one user package and one APK are set up through TestDevice before the activity is built, so each
 * list must hold exactly one row.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.dalritro.rootapps.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    @Test
    public void opensFourTabsThatListTheDevice() {
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.putApk("game-1.apk");

        // setup() runs create, start and resume, so Main's lists begin loading here;
        // TestDevice.rows waits for each tab's adapter before reading it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("System apps", pager.getAdapter().getPageTitle(0));

        List<String> sys = TestDevice.rows(main, 0);
        assertEquals(1, sys.size());
        // Rows are matched by prefix because rows() joins the label with the row's other visible
        // texts using " | ".
        assertTrue(sys.get(0), sys.get(0).startsWith("Clock"));
        List<String> user = TestDevice.rows(main, 1);
        assertEquals(1, user.size());
        assertTrue(user.get(0), user.get(0).startsWith("Notes"));
        List<String> apks = TestDevice.rows(main, 2);
        assertEquals(1, apks.size());
        assertTrue(apks.get(0), apks.get(0).startsWith("Game"));
        assertTrue(TestDevice.texts(TestDevice.showTab(main, 3)).contains("Defrost"));
    }
}
