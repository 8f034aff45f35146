/*
 * Hosts the device section of WebActivity in a WebView that loads a fixed device URL and exposes a
 * JavaScript bridge as "fun". The host's bottom tabs show only while that start URL is loaded;
 * shouldOverrideUrlLoading and the back-key listener both switch them. The back key walks web
 * history and jumps past repeated entries. Two back presses handled by those history branches
 * within 500 ms finish the host activity, using a static flag. File inputs store the pending
 * callback in the Chrome client, and selectImage opens a picker from this fragment.
 * onActivityResult then answers the callback and clears it.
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
import android.webkit.WebHistoryItem;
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
public class DeviceFragment extends Fragment {
    @BindView(R.id.web_first)
    WebView mWebView;
    private JavaScriptBridge bridge;
    private Unbinder bind;

    WebActivity mActivity;

    /**
     * Start URL of this section; the back key and tab visibility compare against it, ignoring
     * case.
     */
    String loadUrl = SysConstant.WEB_LOADURL_DEVICE;

    /**
     * Static, so the double-press state is shared by every DeviceFragment instance; a Timer resets
     * it after 500 ms.
     */
    private static Boolean isExit = false;

    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mFilePathCallback;

    // The system re-creates a restored fragment through this constructor.
    public DeviceFragment() {
        // Uses the singleton bridge.
        this(JavaScriptBridge.getInstance());
    }

    /**
     * Lets a caller supply the bridge, which initWebView sizes and adds to the page.
     */
    public DeviceFragment(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // The Unbinder is kept for onDestroyView; views must be bound before initWebView uses
        // mWebView.
        bind = ButterKnife.bind(this ,view);
        initData();
        initView();
        return view;
    }

    private void initData() {
        // Requires the host to be a WebActivity, or the cast fails; this reference drives the tabs
        // and finishing.
        mActivity = (WebActivity) getActivity();

    }

    public WebView getmWebView(){
        return mWebView;
    }

    private void initView() {
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Focus lets the WebView receive key events, so backlistener sees the back key.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setOnKeyListener(backlistener);
        bridge.setScreenParameter(MixUtils.getScreenWidth(getActivity()), MixUtils.getScreenHeight(getActivity()));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(loadUrl);
        // Pages reach the bridge through a global JavaScript object named fun.
        mWebView.addJavascriptInterface(bridge, "fun");
    }

    // 选择图片或拍照 返回方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> files = new ArrayList<>();

        // The request code tells which picker answered and which extra holds the paths; a cancel
        // leaves the list empty.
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

        Uri filePath = null;
        // Only the first path is used, in line with the one-item picker limit.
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

        // Clearing both lets the next file input open a picker again.
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    /**
     * Same type-to-picker mapping as the login screen, but the picker is started from this
     * fragment.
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


    // 监听返回键 返回!!!
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts once per press, on key down; other keys and key-up events return false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    String url = mWebView.getUrl();
                    // A trailing "#" is cut before comparing, so "page#" matches "page".
                    if (url.endsWith("#")) {
                        int lastIndex = url.lastIndexOf("#");
                        url = url.substring(0,lastIndex);
                    }
                    Logger.e("地址1：" + url);

                    // On the start page the event is not consumed and goes on to the default back
                    // handling.
                    if (url.equalsIgnoreCase(loadUrl)){
                        return false;
                    }else {
                        // 在历史记录中查找当前页面，回到它的前一页
                        WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
                        // Looks for an earlier history entry equal to the current URL, checking
                        // from index 1 up to, but not including, the current one. With history [A,
                        // B, C, B] and current index 3, entry 1 matches, so A loads and the repeat
                        // is skipped.
                        int index = webBackForwardList.getCurrentIndex();
                        if (index != 0){
                            for (int i = 1; i < index; i++) {
                                WebHistoryItem item = webBackForwardList.getItemAtIndex(i);
                                String itemUrl = item.getUrl();

                                if (url.equalsIgnoreCase(itemUrl)){
                                    // Counts toward the double press: a second handled press
                                    // within 500 ms finishes the activity.
                                    exitBy2Click();
                                    String previosUrl = webBackForwardList.getItemAtIndex(i-1).getUrl();
                                    mWebView.loadUrl(previosUrl);

                                    // 判断是否是第一层，第一次 底部显示
                                    if (previosUrl.equalsIgnoreCase(loadUrl)){
                                        // Back on the start page, the bottom tabs show again.
                                        mActivity.setTabVisibility(true);
                                    }

                                    return true;
                                }
                            }

                            // No earlier duplicate was found, so this is a plain history back; the
                            // entry before the current one decides whether the tabs return.
                            if (mWebView.canGoBack()) {
                                exitBy2Click();
                                mWebView.goBack();//返回上一页面
                                String preUrl = webBackForwardList.getItemAtIndex(index - 1).getOriginalUrl();

                                // 判断是否是第一层，第一次 底部显示
                                if (preUrl.equalsIgnoreCase(loadUrl)){
                                    mActivity.setTabVisibility(true);
                                }

                                return true;
                            }
                        }else {
                            // At the first history entry, the start URL is loaded again and the
                            // tabs are shown.
                            mWebView.loadUrl(loadUrl);
                            mActivity.setTabVisibility(true);
                            return true;
                        }
                    }
                }
            }
            // Also reached when history cannot go back, which leaves the event to other handlers.
            return false;
        }
    };

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (MixUtils.openOutside(view.getContext(), url)) {
                return true;
            }
            view.loadUrl(url);
            Logger.e("地址Loading:"+url);
            // The tabs show only when the new URL is the start URL, ignoring case.
            mActivity.setTabVisibility(url.equalsIgnoreCase(loadUrl));
            return true;
        }

    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location only to origins that MixUtils.isServerUrl accepts, and does not
            // remember the choice.
            callback.invoke(origin, MixUtils.isServerUrl(origin), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        // For Android 5.0+
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.e("fileChoose", "5.0+");
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // While a callback is pending, a new request does not open a second picker.
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage(acceptTypes[0]);
            }

            return true;
        }


        // For Android >= 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.e("fileChoose", "3.0+");
            Log.e("acceptType", acceptType);
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage(acceptType);
            }
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.e("fileChoose", "< 3.0");
            // An empty accept type opens the image picker.
            openFileChooser(uploadMsg, "");
        }

        // For Android >= 4.1.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("fileChoose", "> 4.1.1");
            openFileChooser(uploadMsg, acceptType);
        }
    }

    // 连续点击两次返回键退出
    private void exitBy2Click() {
        // The first press sets the flag; a press within the next 500 ms finds it set and finishes
        // the host.
        if (!isExit) {
            isExit = true; // 准备退出

            // 利用Timer延迟重置退出状态
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread and only resets the flag.
                    isExit = false; // 取消退出
                }
            }, 500); // 500毫秒后取消退出状态
        } else {
            // Finishes the whole host activity, not just this fragment.
            mActivity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound WebView field to null; it stays null until the next onCreateView binds it
        // again.
        bind.unbind();
    }
}
