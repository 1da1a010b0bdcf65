package com.selnofen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SDK prefs file by type name: "String", "Integer", "Boolean", "Float", "Long".
 */
public class PrefsHelper {
    public static final String PREFS_NAME = "selnofen_sdk";

    public static Object get(Context context, String type, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) defValue);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, defValue == null ? 0 : (Integer) defValue);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, defValue != null && (Boolean) defValue);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, defValue == null ? 0f : (Float) defValue);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, defValue == null ? 0L : (Long) defValue);
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    public static void put(Context context, String type, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        } else {
            throw new IllegalArgumentException("unknown type " + type);
        }
        editor.commit();
    }
}
