/*
 * Every call opens the same private prefs file; get returns the stored String or defValue, and put
 * writes one key and commits synchronously. Values and defaults are cast to String, so a
 * non-String argument throws ClassCastException.
 */
package com.selnofen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes String values of one SDK prefs file; the type name callers pass is "String".
 */
public class PrefsHelper {
    public static final String PREFS_NAME = "selnofen_sdk";

    public static Object get(Context context, String type, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, (String) defValue);
    }

    public static void put(Context context, String type, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, (String) value);
        editor.commit();
    }
}
