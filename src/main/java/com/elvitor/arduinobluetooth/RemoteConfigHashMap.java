/*
 * Keeps config values in one static map shared across the app. InitializeHashMap seeds
 * VERSION_CODE_KEY, getFromHashMap returns null for unknown keys, and putInHashMap overwrites an
 * existing value.
 */
package com.elvitor.arduinobluetooth;

import androidx.annotation.Keep;

import java.util.HashMap;

public class RemoteConfigHashMap {
    public static HashMap<String, Object> hashMap = new HashMap<>();

    public static String VERSION_CODE_KEY = "version_code_key";

    public static void InitializeHashMap() {
        hashMap.put(VERSION_CODE_KEY, 10L);
    }

    @Keep
    public static Object getFromHashMap(String key) {
        return hashMap.get(key);
    }

    @Keep
    public static void putInHashMap(String key, Object value) {
        hashMap.put(key, value);
    }
}
