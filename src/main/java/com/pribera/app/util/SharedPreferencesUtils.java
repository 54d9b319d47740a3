/*
 * Reads and writes single values in one private preferences file. The typed accessor is chosen by
 * the runtime type of the value being saved, or of the default being read. Integer, Boolean, Float
 * and Long have their own accessors, and everything else is kept as a string.
 */
package com.pribera.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存取，按值的类型保存和读取
 */
public class SharedPreferencesUtils {

    /** 保存在手机里面的文件名 */
    private static final String FILE_NAME = "copyright_cloud";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存数据，根据值的类型调用对应的保存方法
     */
    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSp(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored through toString and reads back only as a String, e.g. a
            // Double 1.5 becomes "1.5".
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background, while reads through the same preferences see the
        // new value at once.
        editor.apply();
    }

    /**
     * 读取数据，根据默认值的类型调用对应的读取方法
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getSp(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // The default's type decides how the key is read, so any other default must be a String or
        // null or this cast throws ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }

    /**
     * 删除某个键
     */
    public static void clear(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }
}
