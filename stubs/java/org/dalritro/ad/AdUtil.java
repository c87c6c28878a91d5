package org.dalritro.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad service. It answers as the unpaid build (hasAd() is true) unless a test's own
 * call setHasAd(false) makes it the paid build. Ads are local placeholders: a banner that says "Ad"
 * and an interstitial dialog that says "Ad"; nothing is fetched.
 */
public class AdUtil {
    private static boolean sHasAd = true;
    private static View sBanner;
    private static AlertDialog sInterstitial;
    private static boolean sInterstitialShown;
    private static final Map<String, Integer> sPoints = new HashMap<String, Integer>();

    public static boolean hasAd() {
        return sHasAd;
    }

    public static void setHasAd(boolean hasAd) {
        sHasAd = hasAd;
    }

    /** The placeholder ads need no set-up: nothing is fetched. */
    public static void init(Context context) {
    }

    /** Counts one user action under key (the screens count towards an interstitial). */
    public static void increasePoint(Context context, String key) {
        Integer points = sPoints.get(key);
        sPoints.put(key, points == null ? 1 : points + 1);
    }

    /** Starts the count under key again. */
    public static void resetPoint(Context context, String key) {
        sPoints.remove(key);
    }

    /** Puts the banner into container when ads are on and show is true. */
    public static void setup(Activity activity, LinearLayout container, boolean show) {
        if (hasAd() && show) {
            addBanner(activity, container);
        }
    }

    public static void setup(Activity activity, int containerId) {
        if (hasAd()) {
            addBanner(activity, (ViewGroup) activity.findViewById(containerId));
        }
    }

    private static void addBanner(Activity activity, ViewGroup container) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        container.addView(banner);
        sBanner = banner;
    }

    /** Prepares an interstitial for the activity when ads are on; it is not shown yet. */
    public static void initInterstitial(Activity activity) {
        if (hasAd()) {
            sInterstitial = new AlertDialog.Builder(activity).setMessage("Ad")
                    .setPositiveButton(android.R.string.ok, null).create();
            sInterstitialShown = false;
        }
    }

    /** Shows the prepared interstitial once; false when none is prepared or it was already shown. */
    public static boolean displayInterstitial() {
        if (sInterstitial == null || sInterstitialShown) {
            return false;
        }
        sInterstitial.show();
        sInterstitialShown = true;
        return true;
    }

    /** The placeholder banner neither refreshes nor animates: nothing to pause. */
    public static void pause() {
    }

    /** The placeholder banner neither refreshes nor animates: nothing to resume. */
    public static void resume() {
    }

    /** Takes the last banner out of its container, and closes the interstitial if it is showing. */
    public static void destroy() {
        if (sBanner != null && sBanner.getParent() != null) {
            ((ViewGroup) sBanner.getParent()).removeView(sBanner);
        }
        sBanner = null;
        if (sInterstitial != null && sInterstitial.isShowing()) {
            sInterstitial.dismiss();
        }
    }
}
