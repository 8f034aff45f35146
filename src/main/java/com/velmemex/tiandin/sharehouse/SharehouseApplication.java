/*
 * Keeps the application Context in a static field from onCreate onward for static helpers such as
 * MixUtils.showToast; getContext returns null before then.
 */
package com.velmemex.tiandin.sharehouse;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局Context供工具类使用
 */
public class SharehouseApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
