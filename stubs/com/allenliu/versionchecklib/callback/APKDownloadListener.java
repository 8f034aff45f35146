/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.callback;

import java.io.File;

/** Progress and outcome of the apk download started by VersionDialogActivity.dealAPK(). */
public interface APKDownloadListener {
    void onDownloading(int progress);

    void onDownloadSuccess(File file);

    void onDownloadFail();
}
