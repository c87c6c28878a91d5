package com.mivavan.common.utils;

/**
 * The market page, under the name the theme module uses: startMarketAppActivity(Context, String).
 */
public class Intents extends com.mivavan.about.Intents {
}
