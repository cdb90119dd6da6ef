package com.fenneren.btv.util;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fenneren.btv.application.BtvApplication;

import kotlin.jvm.internal.Intrinsics;

/**
 * SharedPreferences wrapper.  Provide easy read/write access to our app preferences.
 */
public final class PreferencesHelper {


    /**
     * The preferences file accessor.
     */
    private static SharedPreferences getPreferences() {
        // Resolved on every call against the application context, so this must not run before the
        // application exists.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BtvApplication.Companion.requireApplication());
        Intrinsics.checkNotNullExpressionValue(preferences, "getDefaultSharedPreferen\u2026(BtvApplication.instance)");
        return preferences;
    }

    /**
     * Check if the given preference key exists.
     *
     * @param key - The preference key to check.
     * @return true if a preference value exists for the given key; otherwise, false.
     */
    public static boolean hasKey(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Also true for keys stored with a different type than the one later read.
        return getPreferences().contains(key);
    }

    /**
     * Get an integer value from preferences.
     *
     * @param key - Key of the preference value to fetch.
     * @param defaultValue - Default value to return if there is no saved preference.
     * @return The saved value if it exists, otherwise the default value.
     */
    public static int getInt(String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Reading a key stored with another type throws ClassCastException instead of returning
        // the default.
        return getPreferences().getInt(key, defaultValue);
    }

    /**
     * Get a string value from preferences.
     *
     * @param key - Key of the preference value to fetch.
     * @param defaultValue - Default value to return if there is no saved preference.
     * @return The saved value if it exists, otherwise the default value.
     */
    public static String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A default of null is allowed and is returned when the key is absent.
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * Get a boolean value from preferences.
     *
     * @param key - Key of the preference value to fetch.
     * @param defaultValue - Default value to return if there is no saved preference.
     * @return The saved value if it exists, otherwise the default value.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Reading a key stored with another type throws ClassCastException instead of returning
        // the default.
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Remove a preference value for the give key.
     *
     * @param key - The preference key to remove.
     */
    public static void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        // apply() writes asynchronously; the in-memory value changes immediately, but a failed
        // disk write is not reported.
        editor.apply();
    }

    /**
     * Set an integer value in preferences.
     *
     * @param key - Key of the preference value to set.
     * @param value - int value to set.
     */
    public static void putInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // apply() writes asynchronously; the in-memory value changes immediately, but a failed
        // disk write is not reported.
        editor.apply();
    }

    /**
     * Set a string value in preferences.
     *
     * @param key - Key of the preference value to set.
     * @param value - string value to set.
     */
    public static void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Null values are rejected; use remove() to clear a key.
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Set a boolean value in preferences.
     *
     * @param key - Key of the preference value to set.
     * @param value - boolean value to set.
     */
    public static void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // apply() writes asynchronously; the in-memory value changes immediately, but a failed
        // disk write is not reported.
        editor.apply();
    }

    /**
     * Shared instance; the class keeps no state of its own.
     */
    public static final PreferencesHelper instance = new PreferencesHelper();
    public static final PreferencesHelper INSTANCE = instance;

    private PreferencesHelper() {
    }
}
