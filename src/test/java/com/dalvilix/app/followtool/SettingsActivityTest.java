/*
 * Checks that choices made on the settings screen reach other screens: a design choice changes the
 * icons MenuActivity lists, and a wallpaper choice changes the background GraphActivity shows.
 * Each test stores its choice through choose, which builds its own SettingsActivity. Only then
 * does it build the target activity, which reads the stored value during setup.
 */
package com.dalvilix.app.followtool;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class SettingsActivityTest extends TwitterStubCase {

    /** Picks a value as the setting's list dialog does: through its change listener, then stored. */
    private void choose(String key, String value) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference preference = (ListPreference) settings.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // With no listener the value is stored directly. When the listener returns false the value
        // is not stored, just as the dialog would drop it.
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    private boolean sameImage(Drawable shown, int resource) {
        // Compares pixels rather than Drawable objects, because the view's drawable and a freshly
        // loaded resource are separate instances. Both must be BitmapDrawables or the casts throw
        // ClassCastException.
        return ((BitmapDrawable) shown).getBitmap().sameAs(((BitmapDrawable) context.getDrawable(resource)).getBitmap());
    }

    @Test
    public void theDesignChoiceChangesTheMenuIcons() {
        choose("design_settings", String.valueOf(AppInfo.DESIGN_CAT));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class)
                .putExtra("token", signIn(ME))).setup().get();
        // Row 0 of the menu list is the entry whose icon follows the design setting.
        ListItemInfo stoker = (ListItemInfo) ((ListView) menu.findViewById(R.id.listView1)).getAdapter().getItem(0);
        assertTrue(sameImage(stoker.getIconImg(), R.mipmap.icon_stoker_cat));
    }

    @Test
    public void theWallpaperChoiceChangesTheNextScreensBackground() {
        choose("wallpaperFileName", "ft4t_bgimg_pink");
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        assertTrue(sameImage(graph.findViewById(R.id.activity_graph).getBackground(), R.mipmap.ft4t_bgimg_pink));
    }
}
