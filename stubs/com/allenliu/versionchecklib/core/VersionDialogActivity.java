/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the new version (showVersionDialog), downloads its apk when accepted (dealAPK) with
 * progress (showLoadingDialog), then opens the system's install screen for it.
 */
public class VersionDialogActivity extends Activity implements DialogInterface.OnDismissListener {
    static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_UPDATE_MSG = "updateMsg";

    protected Dialog versionDialog;
    protected Dialog loadingDialog;
    private APKDownloadListener apkDownloadListener;
    private CommitClickListener commitClickListener;
    private DialogDismissListener dialogDismissListener;
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showVersionDialog();
    }

    public String getVersionTitle() {
        return getIntent().getStringExtra(EXTRA_TITLE);
    }

    public String getVersionUpdateMsg() {
        return getIntent().getStringExtra(EXTRA_UPDATE_MSG);
    }

    public Bundle getVersionParamBundle() {
        return getIntent().getExtras();
    }

    public void setApkDownloadListener(APKDownloadListener listener) {
        apkDownloadListener = listener;
    }

    public void setCommitClickListener(CommitClickListener listener) {
        commitClickListener = listener;
    }

    public void setDialogDimissListener(DialogDismissListener listener) {
        dialogDismissListener = listener;
    }

    public void showVersionDialog() {
        versionDialog = new AlertDialog.Builder(this)
                .setTitle(getVersionTitle())
                .setMessage(getVersionUpdateMsg())
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dealAPK();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        versionDialog.setOnDismissListener(this);
        versionDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialogDismissListener != null) {
            dialogDismissListener.dialogDismiss(dialog);
        }
        if (!downloading) {
            finish();
        }
    }

    /** Downloads the apk from the download URL into the app's cache, then asks to install it. */
    public void dealAPK() {
        if (commitClickListener != null) {
            commitClickListener.onCommitClick();
        }
        downloading = true;
        showLoadingDialog(0);
        final String url = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        final File apk = new File(dir, Uri.parse(url).getLastPathSegment());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, apk);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloaded(apk);
                        }
                    });
                } catch (IOException e) {
                    Log.e("VersionDialogActivity", "download failed: " + url, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloading = false;
                            showFailDialog();
                            if (apkDownloadListener != null) {
                                apkDownloadListener.onDownloadFail();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void download(String url, File apk) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLength();
            long done = 0;
            int shown = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress > shown) {
                        shown = progress;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDialog(progress);
                                if (apkDownloadListener != null) {
                                    apkDownloadListener.onDownloading(progress);
                                }
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void downloaded(File apk) {
        downloading = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (apkDownloadListener != null) {
            apkDownloadListener.onDownloadSuccess(apk);
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
        finish();
    }

    public void showLoadingDialog(int currentProgress) {
        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(this).setMessage("").setCancelable(false).create();
        }
        ((AlertDialog) loadingDialog).setMessage(currentProgress + "%");
        loadingDialog.show();
    }

    public void showFailDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        new AlertDialog.Builder(this)
                .setMessage("下载失败")
                .setPositiveButton("确定", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
