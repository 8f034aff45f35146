/*
 * Plain stand-in for the social-share SDK (cn.sharesdk), which no registry here serves and which
 * is not rebuilt: it lets the app's share code run, handing the share to Android's own share sheet.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /** The real SDK reads its platform keys here; the stand-in has none to read. */
    public static void initSDK(Context context) {
    }
}
