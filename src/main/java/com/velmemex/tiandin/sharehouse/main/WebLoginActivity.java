/*
 * Shows the login web page in a WebView, with a start-up image over it until the page finishes or
 * fails to load. On creation it clears the app cache and starts a timer. The timer polls the
 * loadFinish and loadError flags, which the WebViewClient sets. The WebView gets the shared
 * JavaScript bridge as "fun". For file inputs, the Chrome client stores the WebView's callback and
 * opens a picker, and onActivityResult later answers that callback with the first chosen file.
 * Back presses step through web history first, then need a second press within two seconds to
 * leave.
 */
package com.velmemex.tiandin.sharehouse.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.velmemex.tiandin.sharehouse.R;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;
import com.velmemex.tiandin.sharehouse.utils.DataCleanUtils;
import com.velmemex.tiandin.sharehouse.utils.MixUtils;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆页面的WebView
 * */

@SuppressLint("NewApi")
public class WebLoginActivity extends AppCompatActivity {
    /**
     * Window in milliseconds for the second back press: with mBackPressed at 10000, a press at
     * 11500 exits because 12000 > 11500, but a press at 12500 only shows the toast again.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Time of the last press that showed the exit toast; starting at 0 means the first press can
     * only show the toast.
     */
    private long mBackPressed;

    // 是否加载出错
    private boolean loadError;
    // 是否加载结束
    private boolean loadFinish;

    // 缓冲图计时器，页面关闭时取消
    private Timer timer;
    /**
     * Singleton bridge; this activity sets its context and screen size before the page can call
     * it.
     */
    private JavaScriptBridge bridge;
    @BindView(R.id.web_login)
    WebView mWebView;
    @BindView(R.id.img_start)
    ImageView img_start;

    /**
     * Pending callback from the older openFileChooser path; while it is non-null no new picker is
     * opened, until onActivityResult clears it.
     */
    ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; onActivityResult answers it with a one-element
     * array or null.
     */
    ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weblogin);
        // Binds mWebView and img_start; this must happen before initData and initWebView, which
        // both use them.
        ButterKnife.bind(this);
        initData();
        initWebView();
    }

    private void initData() {
        // Logs the cache size and then clears the cache; a failure is only printed, so start-up
        // continues.
        try {
            String totalCacheSize = DataCleanUtils.getTotalCacheSize(this);
            Logger.e(totalCacheSize + "");
            DataCleanUtils.clearAllCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 从app退出，不显示缓冲图
        boolean isLogout = getIntent().getBooleanExtra("isLogout",false);
        // 非退出登录时 延时消失缓冲图
        final int delay = isLogout ? 0 : 3000;//running after delay
        // 延时消失缓冲图
        timer = new Timer();//设计一个timer
        // After the first delay the task repeats every 1000 ms: on a normal start the first check
        // is at 3000 ms, on logout it runs at once, and the image stays until a check sees the
        // page finished or failed.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.e("计时");
                if (loadError || loadFinish){
                    // The timer runs on its own thread, so hiding the view and cancelling are
                    // posted to the UI thread.
                    WebLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops further checks once the image is hidden.
                            timer.cancel();
                            img_start.setVisibility(View.GONE);
                        }
                    });
                }
            }
        },delay,1000);//每1000ms执行一次，延时delay执行
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling so no task touches the views after the activity is gone.
        timer.cancel();
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // Offline, cached copies are used even when stale, so a page can still show without a
        // network.
        if (MixUtils.isNetAvailable(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setJavaScriptEnabled(true);

        // The same bridge instance serves other screens; its context and screen size are set again
        // each time this activity is created.
        bridge = JavaScriptBridge.getInstance();
        bridge.setContext(this);
        bridge.setScreenParameter(MixUtils.getScreenWidth(this), MixUtils.getScreenHeight(this));

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(SysConstant.WEB_LOADURL_LOGIN);
        // Pages reach the bridge's exposed methods through a global JavaScript object named fun.
        mWebView.addJavascriptInterface(bridge, "fun");
    }

    class MyWebChromeClient extends WebChromeClient{

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location only when MixUtils.isServerUrl accepts the origin; retain is false,
            // so the decision is not remembered and the question comes back on later requests.
            callback.invoke(origin, MixUtils.isServerUrl(origin), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        // For Android 5.0+
        public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams){
            Log.e("fileChoose", "5.0+");
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // While a callback is still pending, a new request does not open a second picker.
            if(mFilePathCallback==null) {
                mFilePathCallback = filePathCallback;
                // Only the first accept type decides which picker opens.
                selectImage(acceptTypes[0]);
            }

            return true;
        }


        // For Android >= 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.e("fileChoose", "3.0+");
            Log.e("acceptType",acceptType);
            // Same single-pending rule as the newer path, using mUploadMessage.
            if(mUploadMessage==null){
                mUploadMessage = uploadMsg;
                selectImage(acceptType);
            }
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.e("fileChoose", "< 3.0");
            // An empty accept type is treated by selectImage as an image request.
            openFileChooser(uploadMsg, "");
        }

        // For Android >= 4.1.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("fileChoose", "> 4.1.1");
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * Open files for selection.
     *
     * @param type Accept type: image, video or any other file.
     */
    protected final void selectImage(String type) {
        switch (type) {
            case "image/*":
            case "":
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableImagePicker(true)
                        .enableVideoPicker(false)
                        .pickPhoto(this);
                break;
            case "video/*":
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableImagePicker(false)
                        .enableVideoPicker(true)
                        .pickPhoto(this);
                break;
            default:
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .pickFile(this);
                break;
        }
    }


    // 选择图片或拍照 返回方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> files = new ArrayList<>();

        // The request code tells which picker answered and so which extra holds the paths; a
        // cancel or any other code leaves the list empty.
        switch (requestCode) {
            // 选择图片/视频
            case FilePickerBuilder.REQUEST_CODE_PHOTO:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    files.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS));
                }
                break;
            // 选择文件
            case FilePickerBuilder.REQUEST_CODE_DOC:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    files.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_DOCS));
                }
                break;
            default:
                break;
        }

        // Only the first path is used, in line with the one-item limit set in selectImage.
        Uri filePath = null;
        if (files.size() > 0) {
            filePath = Uri.fromFile(new File(files.get(0)));
        }

        if (mFilePathCallback != null) {
            // A null array tells the WebView the choice was cancelled.
            Uri[] results = filePath == null ? null : new Uri[]{filePath};
            mFilePathCallback.onReceiveValue(results);
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(filePath);
        }

        // Clearing both lets the next file input open a picker again, since the chooser methods
        // only start one while these are null.
        mFilePathCallback = null;
        mUploadMessage = null;
    }


    @Override
    public void onBackPressed() {
        // Steps back in web history unless the current page is the login URL; there, back counts
        // toward leaving the app.
        if (mWebView.canGoBack() && !mWebView.getUrl().equals(SysConstant.WEB_LOADURL_LOGIN)) {
            mWebView.goBack();
        } else if ((mBackPressed + TIME_INTERVAL) > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            MixUtils.showToast("再按一次退出程序");
            mBackPressed = System.currentTimeMillis();
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links that MixUtils.openOutside handles are consumed; all others load in this same
            // WebView.
            if (MixUtils.openOutside(view.getContext(), url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Read by the start-image timer to hide the overlay.
            loadFinish = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed load also ends the start image, so the image does not stay up.
            loadError = true;
            Logger.e("1");
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer form of the error callback; sets the same flag as the older one.
            loadError = true;
            Logger.e("2");
            super.onReceivedError(view, request, error);
        }

    }

}
