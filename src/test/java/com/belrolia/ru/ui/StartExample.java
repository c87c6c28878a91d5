/*
 * Prints, rather than asserts, what Main's tabs show for a device with two system apps, one user
 * app and two APK files in shared storage. Tabs before index 3 are lists and are printed one row
 * per line; the last tab has no list, so its joined texts are printed instead.
 */
package com.belrolia.ru.ui;

import android.support.v4.view.ViewPager;

import org.dalritro.rootapps.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: a device with a few packages and an APK file in its shared storage, then
 * Main, printing what each of its four tabs shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        TestDevice.reset();
        TestDevice.install("com.example.clock", "Clock", 1, true);
        TestDevice.install("com.example.phone", "Phone", 3, true);
        TestDevice.install("com.example.notes", "Notes", 2, false);
        TestDevice.putApk("notes-3.apk");
        TestDevice.putApk("game-1.apk");

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Loops over the adapter's count rather than a fixed four, so every page is printed.
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            if (tab < 3) {
                for (String row : TestDevice.rows(main, tab)) {
                    System.out.println("  " + row);
                }
            } else {
                System.out.println("  " + TestDevice.texts(TestDevice.showTab(main, tab)));
            }
        }
    }
}
