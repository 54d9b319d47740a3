/*
 * Writes info-level logs, using the app tag when none is given and printing a null message as the
 * text null.
 */
package com.pribera.app.util;

import android.util.Log;

/**
 * 日志输出
 */
public class TLog {

    public static final String LOG_TAG = "CopyrightCloud";

    public static void i(String tag, String msg) {
        Log.i(tag == null ? LOG_TAG : tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }
}
