// Stand-in for Firebase Remote Config, whose server can't be had here. Its server side is a
// properties file named by the system property "remoteconfig.server.file", read on fetch (no
// property: nothing is fetched). Activated values are the XML defaults with the fetched values
// over them.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "remoteconfig.server.file";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads a defaults resource of <entry><key/><value/></entry> elements. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = applicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlResourceParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        activate();
        return Tasks.forResult(null);
    }

    /** Fetches from the server file, if one is named, then activates; true when the values changed. */
    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty(SERVER_FILE_PROPERTY);
        if (file != null) {
            Properties server = new Properties();
            try (Reader reader = new FileReader(file)) {
                server.load(reader);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            fetched.clear();
            for (String name : server.stringPropertyNames()) {
                fetched.put(name, server.getProperty(name));
            }
        }
        return Tasks.forResult(activate());
    }

    public boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && value.trim().toLowerCase().matches("1|true|t|yes|y|on");
    }

    private boolean activate() {
        Map<String, String> next = new HashMap<>(defaults);
        next.putAll(fetched);
        boolean changed = !next.equals(active);
        active.clear();
        active.putAll(next);
        return changed;
    }

    private static Context applicationContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
