/*
 * Static helpers: a short toast through the application Context, a connectivity check, screen size
 * in pixels, and the split between links on the app's server and all others. openOutside builds on
 * isServerUrl: a server link returns false so the caller loads it, while any other link goes to an
 * ACTION_VIEW activity.
 */
package com.velmemex.tiandin.sharehouse.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.velmemex.tiandin.sharehouse.SharehouseApplication;
import com.velmemex.tiandin.sharehouse.data.SysConstant;

/**
 * 杂项工具：提示、网络状态、屏幕尺寸、站外地址
 */
public class MixUtils {

    public static void showToast(String msg) {
        // Needs SharehouseApplication.onCreate to have run, since the context comes from there.
        Toast.makeText(SharehouseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which is reported as unavailable.
        return info != null && info.isConnected();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Whether url lies on the app's own server: the scheme, host and port of SysConstant.BASE_IP. */
    public static boolean isServerUrl(String url) {
        Uri server = Uri.parse(SysConstant.BASE_IP);
        Uri uri = Uri.parse(url);
        // getPort is -1 without an explicit port, so a URL must spell out BASE_IP's port to match;
        // a URL without a scheme gives a null scheme and false.
        return server.getScheme().equalsIgnoreCase(uri.getScheme()) && server.getHost().equalsIgnoreCase(uri.getHost())
                && server.getPort() == uri.getPort();
    }

    /** Opens a link off the app's server in the system's browser, away from the bridge; true if it was one. */
    public static boolean openOutside(Context context, String url) {
        if (isServerUrl(url)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true even when no activity could open the link, so the link still stays out of
        // the caller's page.
        return true;
    }
}
