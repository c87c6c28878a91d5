/*
 * Robolectric tests for the theme adapter, run against fake theme packages registered with
 * Robolectric's package manager. A Host activity starts the theme manager screen for a result.
 * Each test drives the screens, dialogs or a ThemeManager directly. A pick flows from a row click
 * into the screen's result intent, then into Host.onActivityResult, and on into ThemeDbHelper,
 * which later screens read back. setUp clears the ThemeDbHelper singleton and the device, then
 * installs three themes in two packages, so no test sees another's choices.
 */
package com.mivavan.theme.adapter;

import static com.belrolia.ru.ui.TestDevice.app;
import static com.belrolia.ru.ui.TestDevice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrolia.ru.ui.TestDevice;
import com.mivavan.theme.adapter.activity.ThemeManagerActivity;
import com.mivavan.theme.adapter.activity.ThemePrototypeViewActivity;
import com.mivavan.theme.adapter.datamanager.ThemeDbHelper;
import com.mivavan.theme.adapter.dialog.ChangeThemeConfirmDialog;
import com.mivavan.theme.adapter.dialog.ThemeDialog;
import com.mivavan.theme.adapter.model.CustomizedTheme;
import com.mivavan.theme.adapter.model.ItemInfo;
import com.mivavan.theme.adapter.model.ThemeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * installThemes registers every fake theme under this action and category, and the tests hand
     * the same pair to ThemeManager.
     */
    public static final String ACTION = "org.dalritro.rootapps.action.THEME";
    public static final String CATEGORY = "org.dalritro.rootapps.category.THEME";

    /** The calling app: it keeps the theme its theme screen hands back. */
    public static class Host extends Activity {
        public ThemeInfo picked;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a RESULT_OK answer carries a theme; on any other code picked stays null and
            // nothing is stored.
            if (resultCode == RESULT_OK) {
                picked = data.getParcelableExtra(ThemeManagerActivity.THEME_INFO);
                // Recording the pick as in use is what makes a later open() mark it Selected
                // instead of the default.
                ThemeDbHelper.getInstance(this).changeThemeUseState(picked);
            }
        }
    }

    /**
     * Clears what an earlier test left behind (ThemeDbHelper keeps its database in a static).
     */
    public static void reset() {
        TestDevice.reset();
        try {
            // The private singleton is reached by reflection; its database is closed before the
            // field is nulled, so no handle from an earlier test stays open behind the new
            // instance.
            java.lang.reflect.Field db = ThemeDbHelper.class.getDeclaredField("mInstance");
            db.setAccessible(true);
            if (db.get(null) != null) {
                java.lang.reflect.Field data = ThemeDbHelper.class.getDeclaredField("mData");
                data.setAccessible(true);
                ((android.database.sqlite.SQLiteDatabase) data.get(db.get(null))).close();
            }
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure means the field names no longer match ThemeDbHelper, so setUp
            // fails at once instead of running on old data.
            throw new RuntimeException(e);
        }
    }

    /** Installs a package labelled label with one activity per theme that answers ACTION and CATEGORY. */
    public static void installThemes(String pkg, String label, String... themes) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        // The app's own package is already on the device, so only other packages are installed;
        // its themes are still added as activities below.
        if (!pkg.equals(app().getPackageName())) pm.installPackage(pi);
        for (String theme : themes) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            // Spaces are dropped from the class name only, so "Sea Night" in com.example.theme.sea
            // becomes com.example.theme.sea.SeaNight, while the label keeps the space.
            activity.name = pkg + "." + theme.replace(" ", "");
            activity.nonLocalizedLabel = theme;
            activity.applicationInfo = ai;
            activity.metaData = new Bundle();
            // Every theme names default_prototype as its prototype, which the preview test later
            // expects to be drawn.
            activity.metaData.putString(ThemeManager.META_PROTOTYPE, "default_prototype");
            pm.addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addCategory(CATEGORY);
            try {
                pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Host host;

    @Before
    public void setUp() {
        reset();
        // Two packages give three themes: Sea and Sea Night from the sea package, and Wood from
        // the wood package.
        installThemes("com.example.theme.sea", "Sea themes", "Sea", "Sea Night");
        installThemes("com.example.theme.wood", "Wood themes", "Wood");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private static List<String> rows(GridView grid) {
        List<String> rows = new ArrayList<String>();
        // Each row is inflated fresh (null convertView) and flattened to its texts, such as "Sea |
        // Selected". Sorting then makes the list comparable whatever order the adapter uses.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            rows.add(texts(grid.getAdapter().getView(i, null, grid)));
        }
        Collections.sort(rows);
        return rows;
    }

    private ThemeManagerActivity open() {
        // "Sea" is the default theme. With false, the other test shows that only the app's own
        // themes are listed.
        ThemeManagerActivity.startThemeManagerActivity(host, new ThemeManager(host, ACTION, CATEGORY, true, "Sea"));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Android hands a result back only to a start with a request code of 0 or more.
        assertTrue(started.requestCode >= 0);
        ThemeManagerActivity screen = Robolectric.buildActivity(ThemeManagerActivity.class, started.intent).setup().get();
        // Idling runs the work the screen posted during setup, before a test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static GridView page(ThemeManagerActivity screen, int position) {
        // flow_market holds one GridView per page: child 0 lists the installed themes, and child 1
        // the theme apps offered for install.
        return (GridView) ((android.view.ViewGroup) screen.findViewById(R.id.flow_market)).getChildAt(position);
    }

    @Test
    public void themeListShowsTheInstalledThemesAndHandsThePickBack() {
        ThemeManagerActivity screen = open();
        assertEquals("Themes", texts(screen.findViewById(R.id.flow_indic)));
        GridView grid = page(screen, 0);
        // Sea is Selected because nothing is stored yet, and Sea is the default given to
        // ThemeManager.
        assertEquals(List.of("Sea Night | Select", "Sea | Selected", "Wood | Select"), rows(grid));

        // Rows are found by theme name, not by position, since the adapter's order is not fixed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ThemeInfo) grid.getAdapter().getItem(i)).themeName.equals("Wood")) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_action).performClick();
            }
        }
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        // Hands the finished screen's result code and intent to Host, as Android would on return,
        // which runs Host.onActivityResult.
        shadowOf(host).receiveResult(shadowOf(host).peekNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("Wood", host.picked.themeName);
        assertEquals("com.example.theme.wood", host.picked.packageName);
        // Kept by the app, the pick is in use from now on, over the default.
        assertEquals(List.of("Sea Night | Select", "Sea | Select", "Wood | Selected"), rows(page(open(), 0)));
    }

    @Test
    public void themesAreNewOnceAndTheDefaultIsInUseUntilAnotherIsChosen() {
        ThemeManager tm = new ThemeManager(host, ACTION, CATEGORY, true, "Sea");
        // On the same ThemeManager the first listing reports the theme as new and the second does
        // not.
        assertTrue(tm.getThemeList().get(0).isNew);
        assertFalse(tm.getThemeList().get(0).isNew);
        assertEquals("Sea", tm.getChosenThemeInfo().themeName);
        assertEquals("com.example.theme.sea", tm.getChoosenThemeContext().getPackageName());
    }

    @Test
    public void withoutPluginThemesOnlyTheAppsOwnThemesAreListed() {
        installThemes(app().getPackageName(), "Root App Manager", "Classic");
        // With false, the sea and wood themes from setUp are left out, leaving only Classic, which
        // counts as in use as the default.
        ThemeManager tm = new ThemeManager(host, ACTION, CATEGORY, false, "Classic");
        List<ThemeInfo> themes = tm.getThemeList();
        assertEquals(1, themes.size());
        assertEquals("Classic", themes.get(0).themeName);
        assertTrue(themes.get(0).inUse);
        assertNotNull(ThemeFactory.getPrototype(host, app().getPackageName(), themes.get(0).prototype));
    }

    @Test
    public void packagesPageOffersTheThemeAppsAndPreviewsThem() {
        ThemeManagerActivity screen = open();
        GridView grid = page(screen, 1);
        assertEquals(List.of("Dark theme | Install"), rows(grid));
        // A tap on the row body opens the preview screen, which shows the theme's prototype image.
        grid.performItemClick(null, 0, 0);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThemePrototypeViewActivity.class.getName(), preview.getComponent().getClassName());
        ImageView image = (ImageView) Robolectric.buildActivity(ThemePrototypeViewActivity.class, preview).setup().get()
                .findViewById(R.id.image_prototype);
        assertEquals(R.drawable.default_prototype, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The row's Install button opens a market: link for the theme package and finishes the
        // manager screen.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.text_action).performClick();
        assertEquals("market://details?id=com.belrolia.theme.dark",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void themeDialogHandsThePickToItsListener() {
        // A one-element array lets the anonymous listener hand back the theme it receives.
        final ThemeInfo[] picked = new ThemeInfo[1];
        ThemeDialog dialog = new ThemeDialog(host, new ThemeManager(host, ACTION, CATEGORY, true, "Sea").getThemeList(),
                new ThemeDialog.OnThemeChangeListener() {
                    @Override
                    public void onThemeChange(ThemeInfo theme) {
                        picked[0] = theme;
                    }
                }, false);
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.listVThemes);
        // A finger on the second row's Select button.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1), select = row.findViewById(R.id.text_action);
        // The centre of the Select button in list coordinates is the row's offset, plus the
        // button's offset inside the row, plus half the button's size.
        float x = row.getLeft() + select.getLeft() + select.getWidth() / 2f;
        float y = row.getTop() + select.getTop() + select.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by a second runs the click and dismiss work that the views post with
        // a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(list.getAdapter().getItem(1), picked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmingTheThemeFinishesTheScreenWithOk() {
        // Host takes the screen's place here: the positive button must set RESULT_OK on it and
        // finish it.
        ChangeThemeConfirmDialog.showDialog(host);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }

    /** The drawable of a theme whose item "background" has the literal value (none when null), def by default. */
    private static Drawable background(final String value, final Drawable def) {
        // An anonymous subclass fills itemInfo and tinfo itself and calls getDrawable without
        // loading a real theme; load() just reports SUCCESS.
        return new CustomizedTheme() {
            @Override
            public int load() {
                return SUCCESS;
            }

            Drawable get() {
                itemInfo = new HashMap<String, ItemInfo>();
                tinfo = new ThemeInfo();
                if (value != null) {
                    itemInfo.put("background", new ItemInfo());
                    itemInfo.get("background").value = value;
                }
                return getDrawable("background", def);
            }
        }.get();
    }

    @Test
    public void aDrawableTheThemeLacksOrCannotReadIsTheCallersDefault() {
        Drawable def = new ColorDrawable(Color.WHITE);
        // "#ff0000" reads as red. With no item, getDrawable returns the default object itself, and
        // "#blue" is no valid colour, so it gives the same default.
        assertEquals(Color.RED, ((ColorDrawable) background("#ff0000", def)).getColor());
        assertSame(def, background(null, def));
        assertSame(def, background("#blue", def));
    }
}
