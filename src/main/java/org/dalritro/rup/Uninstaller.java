/*
 * Reuses the app list screen unchanged as a separate activity class.
 */
package org.dalritro.rup;

import org.dalritro.rootapps.activity.AppListActivity;

public class Uninstaller extends AppListActivity {}
