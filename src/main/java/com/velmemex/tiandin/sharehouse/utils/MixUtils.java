package com.velmemex.tiandin.sharehouse.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.velmemex.tiandin.sharehouse.SharehouseApplication;

/**
 * 杂项工具：提示、网络状态、屏幕尺寸
 */
public class MixUtils {

    public static void showToast(String msg) {
        Toast.makeText(SharehouseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
