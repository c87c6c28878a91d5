/*
 * Hosts a preference screen and provides static getters and setters over the default
 * SharedPreferences for the list screen's filter and batch-mode choices. The activity adds
 * SettingFragment as its content. The fragment applies the stored locale, loads the preference
 * XML, restarts the app when a locale change is reported, and listens to the auto-backup checkbox.
 * Checking that box the first time starts the backup service and stores "first_backup" as false,
 * so later checks only show a toast.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mivavan.common.utils.LocaleUtil;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.service.BackupService;
import org.dalritro.rootapps.utils.Util;

/**
 * The settings screen, and the old list screen's stored choices (default SharedPreferences).
 */
public class Settings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return SettingFragment.getPreferences(context);
    }

    /**
     * One of AppListFragment's FILTER_APPS_ values.
     */
    public static int getAppFilter(Context context) {
        // Falls back to FILTER_APPS_ALL when no filter has been stored yet.
        return getPreferences(context).getInt("app_filter", AppListFragment.FILTER_APPS_ALL);
    }

    public static void setAppFilter(Context context, int filter) {
        // commit() writes to storage before returning; its success result is ignored.
        getPreferences(context).edit().putInt("app_filter", filter).commit();
    }

    public static boolean getBatchMode(Context context) {
        // Batch mode is off until it has been stored once.
        return getPreferences(context).getBoolean("batch_mode", false);
    }

    public static void setBatchMode(Context context, boolean batchMode) {
        getPreferences(context).edit().putBoolean("batch_mode", batchMode).commit();
    }

    public static class SettingFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener {

        private Context context;
        private CheckBoxPreference mAutoBackupPref;

        public static SharedPreferences getPreferences(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity().getApplicationContext();
            // The locale is set before the XML is inflated, so preference titles resolve in the
            // stored language.
            LocaleUtil.setLocale(context);
            addPreferencesFromResource(R.xml.preferences);

            // The lambda ignores the locale it is given and restarts the whole app with the
            // application context.
            LocaleUtil.locale(this, locale -> Util.restartApp(context));

            // The cast requires the XML to declare auto_backup as a CheckBoxPreference; if the key
            // is missing, the next line throws.
            mAutoBackupPref = (CheckBoxPreference) findPreference("auto_backup");
            mAutoBackupPref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mAutoBackupPref.equals(preference)) {
                SharedPreferences sharedPreferences = getPreferences(context);
                // Defaults to true, so the first check after a fresh install counts as the first
                // backup.
                boolean isFirstBackup = sharedPreferences.getBoolean("first_backup", true);
                // The checkbox toggles before this listener is called, so isChecked() is the new
                // state.
                if (mAutoBackupPref.isChecked()) {
                    Toast.makeText(context, "Auto backup service started", Toast.LENGTH_SHORT).show();
                    // Only the first check calls startAutoBackup; later checks just toast, and
                    // unchecking only toasts.
                    if (isFirstBackup) {
                        BackupService.startAutoBackup(context);

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("first_backup", false);
                        editor.commit();
                    }
                } else {
                    Toast.makeText(context, "Auto backup service stopped", Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false marks the click as unhandled, so the preference's default click
            // handling still runs.
            return false;
        }

    }
}
