/*
 * Runs the theme example end to end under Robolectric and prints each screen's rows instead of
 * asserting on them. The calling app installs two theme packages, opens the theme manager on them,
 * takes a pick back as an activity result, then opens the store's own theme screen. Last, it
 * starts a separate JVM running StoreServer on a plug-in data file, points StoreClient at that
 * server and prints the app's plug-in list. Each printed row is the text of a freshly built row
 * view, so the output shows what a user would see.
 */
package com.belrolia.ru.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.mivavan.store.StoreClient;
import com.mivavan.store.ui.AppPluginActivity;
import com.mivavan.store.ui.ThemeAndPluginTest;
import com.mivavan.theme.adapter.R;
import com.mivavan.theme.adapter.ThemeManager;
import com.mivavan.theme.adapter.ThemeTest;
import com.mivavan.theme.adapter.activity.ThemeManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The README's theme example, the calling app's part: two theme packages of its own, its theme
 * screen and a pick, its subclass of the store's theme screen, and the plug-in list against the
 * store's replacement server (stubs/store/plugins.tsv). The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeExample {

    /**
     * Builds each row with no view to recycle, so every position gets its own view, and prints
     * that view's texts under the title.
     */
    private static void print(String title, AdapterView<?> list) {
        System.out.println("== " + title);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + TestDevice.texts(adapter.getView(i, null, list)));
        }
    }

    @Test
    public void themes() throws Exception {
        ThemeTest.reset();
        // The trailing names are the themes of each package: the sea package holds two and the
        // wood package one.
        ThemeTest.installThemes("com.example.theme.sea", "Sea themes", "Sea", "Sea Night");
        ThemeTest.installThemes("com.example.theme.wood", "Wood themes", "Wood");

        ThemeTest.Host app = Robolectric.buildActivity(ThemeTest.Host.class).setup().get();
        ThemeManagerActivity.startThemeManagerActivity(app,
                new ThemeManager(app, ThemeTest.ACTION, ThemeTest.CATEGORY, true, "Sea"));
        // The intent is only peeked, so it stays queued for getNextStartedActivity, which takes it
        // as the request when the result is delivered below.
        ThemeManagerActivity screen = Robolectric.buildActivity(ThemeManagerActivity.class,
                shadowOf(app).peekNextStartedActivity()).setup().get();
        // Runs the work posted to the main looper so the theme and package lists are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup flow = (ViewGroup) screen.findViewById(R.id.flow_market);
        print("Theme manager: Themes", (AdapterView<?>) flow.getChildAt(0));
        print("Theme manager: Packages", (AdapterView<?>) flow.getChildAt(1));

        AdapterView<?> themes = (AdapterView<?>) flow.getChildAt(0);
        // Presses the action of the last theme row; with the packages above, that is the last
        // theme listed.
        themes.getAdapter().getView(themes.getAdapter().getCount() - 1, null, themes)
                .findViewById(R.id.text_action).performClick();
        // Hands the screen's result code and intent back to the app as the answer to the queued
        // request, which is what fills app.picked.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        System.out.println("== Chosen theme: " + app.picked.themeName + " (" + app.picked.packageName + ")");

        ThemeAndPluginTest.Themes store = Robolectric.buildActivity(ThemeAndPluginTest.Themes.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) store.findViewById(com.mivavan.store.R.id.grid_themes);
        TestDevice.waitFor(() -> grid.getAdapter() != null);
        print("Store theme screen: Installed", grid);

        // Uses the running JDK's java launcher to run the server straight from its source file;
        // the relative paths need the project root as the working directory.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/store/StoreServer.java", "stubs/store/plugins.tsv").start();
        try {
            // The server's first line of output is taken as the API address, and readLine blocks
            // until the server prints it, so the store is never queried before the server is up.
            System.setProperty(StoreClient.API_URL_PROPERTY,
                    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            AppPluginActivity.showPlugins(app);
            AppPluginActivity plugins = Robolectric.buildActivity(AppPluginActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            AdapterView<?> list = (AdapterView<?>) plugins.findViewById(com.mivavan.store.R.id.grid_extension);
            TestDevice.waitFor(() -> list.getAdapter() != null);
            print("Plug-ins of " + app.getPackageName(), list);
        } finally {
            // Stops the server and clears the address even when a step fails, so a later test
            // never reaches a dead server through a stale property.
            server.destroy();
            System.clearProperty(StoreClient.API_URL_PROPERTY);
        }
    }
}
