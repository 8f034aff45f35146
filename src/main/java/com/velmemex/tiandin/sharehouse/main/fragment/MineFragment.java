/*
 * Shows the web page at loadUrl in a WebView and connects it to the app. onCreateView binds the
 * view, caches the hosting WebActivity, configures the WebView and loads the page. From then on,
 * MyWebViewClient keeps links inside the view and shows the activity's tabs only on the start
 * page. The back-key listener walks the page history, and the static isExit flag turns two quick
 * back presses into finishing the activity. File inputs go from MyWebChromeClient to selectImage,
 * which opens a picker; onActivityResult answers whichever pending callback field is set and then
 * clears both.
 */
package com.velmemex.tiandin.sharehouse.main.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.orhanobut.logger.Logger;
import com.velmemex.tiandin.sharehouse.R;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;
import com.velmemex.tiandin.sharehouse.utils.MixUtils;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MineFragment extends Fragment {
    /**
     * Static, so the flag is shared by every MineFragment instance; exitBy2Click sets it and a
     * timer clears it again.
     */
    private static Boolean isExit = false;
    private Unbinder bind;

    @BindView(R.id.web_first)
    WebView mWebView;

    /**
     * The start page: case-insensitive comparisons against it decide when back is passed to the
     * activity and when the tabs reappear.
     */
    String loadUrl = SysConstant.WEB_LOADURL_MINE;

    /**
     * Set in initData; the back handler and MyWebViewClient call setTabVisibility on it, and
     * exitBy2Click finishes it.
     */
    WebActivity mActivity;

    /**
     * Given the screen size before the first load and exposed to the page's scripts under the name
     * "fun".
     */
    private JavaScriptBridge bridge;

    // The system re-creates a restored fragment through this constructor.
    public MineFragment(){
        this(JavaScriptBridge.getInstance());
    }

    public MineFragment(JavaScriptBridge bridge){
        this.bridge=bridge;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_others, container,false);
        // Binding must come before initWebView, which reads mWebView, and initData must run before
        // any WebView callback can use mActivity.
        bind = ButterKnife.bind(this, inflate);

        initData();
        initView();
        return inflate;
    }

    private void initData() {
        // The cast throws ClassCastException unless the host activity is a WebActivity.
        mActivity = (WebActivity) getActivity();
    }

    private void initView() {
        initWebView();
    }

    private void initWebView() {
        WebSettings wSet = mWebView.getSettings();
        wSet.setJavaScriptEnabled(true);
        // Focus lets the WebView receive the key events that backlistener handles.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setOnKeyListener(backlistener);

        bridge.setScreenParameter(MixUtils.getScreenWidth(getActivity()),MixUtils.getScreenHeight(getActivity()));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(loadUrl);
        mWebView.addJavascriptInterface(bridge, "fun");
    }

    /**
     * Acts only on back-key down events. Returning false lets the activity handle back, and
     * returning true consumes the key after moving within the page history.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                String url = mWebView.getUrl(); // 获取当前的地址
                // A trailing "#" is dropped, so the start URL with an empty fragment still counts
                // as the start page.
                if (url.endsWith("#")) {
                    url = url.substring(0, url.lastIndexOf("#"));
                }
                Logger.e("地址1："+url);
                // On the start page the key is not consumed, so the activity's own back handling
                // runs.
                if (url.equalsIgnoreCase(loadUrl)) {
                    return false;
                } else {
                    WebBackForwardList mWebBackForwardList = mWebView
                            .copyBackForwardList();
                    int currentIndex = mWebBackForwardList.getCurrentIndex();
                    // Searches entries 1 to currentIndex - 1 for an earlier visit to the current
                    // URL. If one is found, the entry before it is loaded as a new navigation.
                    // Example: history [start, A, B, A] with currentIndex 3 and current page A;
                    // j=1 matches A, so entry 0 (start) is loaded and the tabs are shown.
                    for (int j = 1; j < currentIndex; j++) {
                        String item_url = mWebBackForwardList.getItemAtIndex(j)
                                .getUrl();
                        if (url.equalsIgnoreCase(item_url)) {
                            // Every back press that navigates here also arms the double-press
                            // exit, so two such presses within 500 ms finish the activity.
                            exitBy2Click();
                            String prev_url = mWebBackForwardList
                                    .getItemAtIndex(j - 1).getUrl();
                            mWebView.loadUrl(prev_url);
                            if(prev_url.equalsIgnoreCase(loadUrl)){
                                mActivity.setTabVisibility(true);
                            }
                            return true;
                        }
                    }
                    // With no repeated URL, back steps one entry. The list was copied before
                    // goBack, so entry currentIndex - 1 is the page being returned to, and its
                    // original URL decides whether the tabs reappear.
                    if (mWebView.canGoBack()) {
                        exitBy2Click();// 连续按两次退出
                        mWebView.goBack();
                        String originalUrl=mWebBackForwardList.getItemAtIndex(currentIndex - 1).getOriginalUrl();
                        if(originalUrl.equalsIgnoreCase(loadUrl)){
                            mActivity.setTabVisibility(true);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    };

    class MyWebChromeClient extends WebChromeClient {
        @Override
        // 配置权限 （在WebChromeClinet中实现）
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Whether location is granted is decided per origin by MixUtils.isServerUrl.
            callback.invoke(origin, MixUtils.isServerUrl(origin), false);// 注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        // For Android  >= 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>  filePathCallback, FileChooserParams fileChooserParams) {
            Log.e("fileChoose","5.0+");
            // Only the first accept type chooses which picker opens.
            String[] acceptTypes = fileChooserParams.getAcceptTypes();

            // A non-null field marks a chooser as pending; while one is pending, a new callback is
            // not stored.
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage(acceptTypes[0]);
            }
            // Returning true tells the WebView the app is showing its own chooser.
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            Log.e("fileChoose","3.0+");
            Log.e("acceptType",acceptType);
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage(acceptType);
            }
        }

        // For Android  < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg){
            Log.e("fileChoose","< 3.0");
            openFileChooser(uploadMsg, "");
        }

        // For Android  > 4.1.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("fileChoose","> 4.1.1");
            openFileChooser(uploadMsg, acceptType);
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL that MixUtils.openOutside reports as handled is not loaded in this view.
            if (MixUtils.openOutside(view.getContext(), url)) {
                return true;
            }
            // Every other URL loads in this same WebView. Tabs show only when the URL equals
            // loadUrl exactly, case included, unlike the case-insensitive back-key checks;
            // returning true means the WebView does not start a second load itself.
            view.loadUrl(url);
            mActivity.setTabVisibility(url.equals(loadUrl));
            return true;
        }
    }

    /**
     * Non-null while a picker result is awaited; onActivityResult answers and clears them.
     */
    ValueCallback<Uri[]> mFilePathCallback;
    ValueCallback<Uri> mUploadMessage;

    protected final void selectImage(String type) {
        switch (type) {
            case "image/*":
            case "":
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableImagePicker(true)
                        .enableVideoPicker(false)
                        .pickPhoto(this);
                break;
            case "video/*":
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableImagePicker(false)
                        .enableVideoPicker(true)
                        .pickPhoto(this);
                break;
            case "*/*":
            default:
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .pickFile(this);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list stays empty on cancel, on a null intent or on any other request code, so a
        // pending callback then receives null.
        ArrayList<String> filePaths = new ArrayList<>();
        switch (requestCode) {
            case FilePickerBuilder.REQUEST_CODE_PHOTO: // 图片/视频选择
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filePaths.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS));
                }
                break;
            case FilePickerBuilder.REQUEST_CODE_DOC: // 文件选择
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filePaths.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_DOCS));
                }
                break;
        }
        Uri result = null;
        // Only the first selected path is used, turned into a file Uri.
        if (filePaths.size() > 0) {
            File f = new File(filePaths.get(0));
            result = Uri.fromFile(f);
        }
        // The array callback gets a one-element array or null; the single-Uri callback gets the
        // Uri or null.
        if (mFilePathCallback != null) {
            Uri[] results = result == null ? null : new Uri[]{result};
            mFilePathCallback.onReceiveValue(results);
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
        }
        // Both fields are cleared whatever the outcome; otherwise the null checks in the chooser
        // methods would ignore every later file request.
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    //监听后退键，处理按两次退出
    private void exitBy2Click() {
        // A call made while the flag is still set finishes the host activity. The reset task runs
        // on the Timer's own background thread, not the UI thread.
        Timer tExit = null;
        if (isExit == false) {
            isExit = true; // 准备退出
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 500); // 0.5秒内没有再次按下返回键，则取消退出
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding made in onCreateView, once for each view created.
        bind.unbind();
    }
}
