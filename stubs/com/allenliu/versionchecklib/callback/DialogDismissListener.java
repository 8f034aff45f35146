/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.callback;

import android.content.DialogInterface;

/** Called when the version dialog is dismissed. */
public interface DialogDismissListener {
    void dialogDismiss(DialogInterface dialog);
}
