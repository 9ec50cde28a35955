/*
 * Stand-in for Firebase Remote Config, which no registry here serves. There is no server: every
 * value is answered from the defaults the app hands to setDefaultsAsync.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.putAll(defaults);
    }

    /** The value under key as a number, or 0 when there is none. */
    public synchronized long getLong(String key) {
        Object value = defaults.get(key);
        return value == null ? 0 : Long.parseLong(value.toString());
    }
}
