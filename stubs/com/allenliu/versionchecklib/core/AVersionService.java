/*
 * Stand-in for the version-check library (com.allenliu.versionchecklib), which no registry here
 * serves: written for this app from its callers, with only the members they use.
 */
package com.allenliu.versionchecklib.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the params' request URL off the main thread and hands the body to onResponses on the
 * main thread; the subclass decides from it whether to call showVersionDialog.
 */
public abstract class AVersionService extends Service {
    private VersionParams params;

    public abstract void onResponses(AVersionService service, String response);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        params = (VersionParams) intent.getSerializableExtra(VersionParams.KEY);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = get(params.requestUrl);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            onResponses(AVersionService.this, body);
                            stopSelf();
                        }
                    });
                } catch (IOException e) {
                    Log.e("AVersionService", "version check failed: " + params.requestUrl, e);
                    stopSelf();
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** Opens the params' download activity with the new version's apk URL, title and notes. */
    public void showVersionDialog(String downloadUrl, String title, String updateMsg) {
        Intent intent = new Intent(this, params.downloadActivityClass);
        intent.putExtra(VersionDialogActivity.EXTRA_DOWNLOAD_URL, downloadUrl);
        intent.putExtra(VersionDialogActivity.EXTRA_TITLE, title);
        intent.putExtra(VersionDialogActivity.EXTRA_UPDATE_MSG, updateMsg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
