package com.dalvilix.app.followtool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Icon design and wallpaper. The design is kept in the default preferences ("design_settings",
 * read by AppInfo.getIconArr); the wallpaper name goes to the separate preference file that
 * AppInfo.getWallpaperResouce reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final SharedPreferences wallpaperPrefs = getSharedPreferences(AppInfo.WALLPAPER_FILE_NAME, Context.MODE_PRIVATE);
        ListPreference wallpaper = (ListPreference) findPreference("wallpaperFileName");
        wallpaper.setValue(wallpaperPrefs.getString("wallpaperFileName", "ft4t_bgimg_blue_3"));
        wallpaper.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                wallpaperPrefs.edit().putString("wallpaperFileName", (String) newValue).commit();
                return true;
            }
        });
    }
}
