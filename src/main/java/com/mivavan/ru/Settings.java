package com.mivavan.ru;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivavan.ru.service.BackupService;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.LocaleUtil;
import com.mivavan.ru.util.Util;
import com.belrolia.pro.R;

public class Settings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar(true);
        getFragmentManager().beginTransaction().add(R.id.content, new SettingFragment()).commit();
        addAdBanner();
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
            // The application context is kept so that later toasts and service starts do not hold
            // the activity.
            context = getActivity().getApplicationContext();
            LocaleUtil.setLocale(context);
            addPreferencesFromResource(R.xml.preferences);

            // When the locale preference changes, the app restarts so the new language applies
            // everywhere.
            LocaleUtil.locale(this, locale -> Util.restartApp(context));

            mAutoBackupPref = (CheckBoxPreference) findPreference("auto_backup");
            mAutoBackupPref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The checkbox has already toggled when this runs, so isChecked() is the new state.
            if (mAutoBackupPref.equals(preference)) {
                SharedPreferences sharedPreferences = getPreferences(context);
                // Defaults to true, so startAutoBackup runs only the first time the box is
                // checked. Later checks only show the toast.
                boolean isFirstBackup = sharedPreferences.getBoolean("first_backup", true);
                if (mAutoBackupPref.isChecked()) {
                    DialogUtil.showToast(context, "Auto backup service started");
                    if (isFirstBackup) {
                        BackupService.startAutoBackup(context);

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("first_backup", false);
                        editor.commit();
                    }
                } else {
                    DialogUtil.showToast(context, "Auto backup service stopped");
                }
            }
            // Not consumed here, so the normal preference click handling continues.
            return false;
        }

    }
}
