/*
 * Read-only holder for the server's version reply. Nothing in the class sets its fields, so they
 * stay 0 or null until something writes them directly.
 */
package com.velmemex.tiandin.sharehouse.entity;

/**
 * 服务器返回的版本信息
 */
public class VersionInfo {
    private int serverVersion;
    private String apkPath;
    private String versionName;
    private String updContent;

    public int getServerVersion() {
        return serverVersion;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdContent() {
        return updContent;
    }
}
