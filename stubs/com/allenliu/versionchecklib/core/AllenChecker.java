/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.core;

import android.content.Context;
import android.content.Intent;

/** Starts a version check: the params' service fetches the request URL. */
public class AllenChecker {

    public static void startVersionCheck(Context context, VersionParams params) {
        Intent intent = new Intent(context, params.service);
        intent.putExtra(VersionParams.KEY, params);
        context.startService(intent);
    }
}
