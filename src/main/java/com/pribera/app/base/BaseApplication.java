/*
 * Stores the application context in a static field during onCreate so code without a Context can
 * reach it; context() returns null before that.
 */
package com.pribera.app.base;

import android.app.Application;
import android.content.Context;

/**
 * 全局 Application，提供应用上下文
 */
public class BaseApplication extends Application {

    private static Context instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = getApplicationContext();
    }

    public static Context context() {
        return instance;
    }
}
