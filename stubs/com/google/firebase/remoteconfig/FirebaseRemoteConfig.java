// Stand-in for Firebase Remote Config: no server; answers getString from the defaults the app sets.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Merges into earlier defaults, whereas Firebase replaces them.
     */
    public void setDefaults(Map<String, Object> values) {
        defaults.putAll(values);
    }

    /** The default for the key, or "" (as Firebase answers) when none is set. */
    public String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
