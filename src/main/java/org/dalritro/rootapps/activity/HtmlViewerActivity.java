package org.dalritro.rootapps.activity;

/**
 * The HTML viewer under the app's own package name; the work is
 * com.mivavan.common.activity.HtmlViewerActivity's.
 */
public class HtmlViewerActivity extends com.mivavan.common.activity.HtmlViewerActivity {
}
