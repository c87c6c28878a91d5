/*
 * Reads an HTML raw resource, named by an int extra, as UTF-8, converts it to styled text with
 * Html.fromHtml and shows it in a scrolling text view with clickable links. showActivity always
 * opens it. showAsChangeLogActivity opens it for a result only when the version stored for the
 * package differs from the given one.
 */
package com.mivavan.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an HTML raw resource as text, such as the change log.
 */
public class HtmlViewerActivity extends Activity {

    /**
     * The extra key shared by both starters and onCreate.
     */
    private static final String EXTRA_RAW = "raw";

    public static void showActivity(Context context, int rawRes) {
        context.startActivity(new Intent(context, HtmlViewerActivity.class).putExtra(EXTRA_RAW, rawRes));
    }

    /**
     * Shows the change log once per codeVersion of pkg; the shown version is kept in the default
     * preferences.
     */
    public static void showAsChangeLogActivity(Activity activity, int rawRes, String pkg, int codeVersion,
            int requestCode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // One key per package, so several packages can share the same default preferences.
        String key = "changelog_version_" + pkg;
        // For example, with 3 stored and codeVersion 4, the activity opens and 4 is stored;
        // another call with 4 does nothing. -1 means no version has been stored yet.
        if (pref.getInt(key, -1) != codeVersion) {
            // commit writes the new version before the activity starts, so a second call right
            // after does not open it again.
            pref.edit().putInt(key, codeVersion).commit();
            activity.startActivityForResult(new Intent(activity, HtmlViewerActivity.class)
                    .putExtra(EXTRA_RAW, rawRes), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(16, 16, 16, 16);
        text.setText(Html.fromHtml(readRaw(getIntent().getIntExtra(EXTRA_RAW, 0))));
        // LinkMovementMethod makes the link spans from the HTML respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    private String readRaw(int rawRes) {
        try {
            InputStream in = getResources().openRawResource(rawRes);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies 4096-byte chunks until read signals the end of the stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // Decoding once after all bytes are read keeps multibyte characters that straddle
                // two chunks intact.
                return out.toString("UTF-8");
            } finally {
                // Runs on both success and failure, so the resource stream is always closed.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure shows an empty page instead of ending the activity.
            return "";
        }
    }
}
