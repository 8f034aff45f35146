/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.core;

import java.io.Serializable;

/** What a version check needs: where to ask, which service asks, which activity shows the result. */
public class VersionParams implements Serializable {
    static final String KEY = "VERSION_PARAMS";

    String requestUrl;
    Class<? extends AVersionService> service;
    Class<? extends VersionDialogActivity> downloadActivityClass = VersionDialogActivity.class;

    public static class Builder {
        private final VersionParams params = new VersionParams();

        public Builder setRequestUrl(String requestUrl) {
            params.requestUrl = requestUrl;
            return this;
        }

        public Builder setService(Class<? extends AVersionService> service) {
            params.service = service;
            return this;
        }

        public Builder setCustomDownloadActivityClass(Class<? extends VersionDialogActivity> activityClass) {
            params.downloadActivityClass = activityClass;
            return this;
        }

        public VersionParams build() {
            return params;
        }
    }
}
