/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.callback;

/** Called when the user accepts the update. */
public interface CommitClickListener {
    void onCommitClick();
}
