/*
 * Hosts a WebView that loads a fixed start page and exposes a JavaScript bridge to its pages under
 * the name "fun". It also supplies the native pieces those pages need: a one-file picker for
 * upload inputs, geolocation answers, link routing and back-key handling. onCreateView binds the
 * view, caches the host WebActivity, then configures and loads the WebView. A file request from
 * the page is parked in one of two callback fields and the picker is launched; onActivityResult
 * hands the chosen file back and clears both fields. The back key walks the WebView history, shows
 * the activity's tabs again when the start page returns, and a second handled press within 500 ms
 * finishes the activity.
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
public class EventFragment extends Fragment {
    /**
     * Static, so every EventFragment instance shares this double-press flag; exitBy2Click sets it
     * and a timer clears it after 500 ms.
     */
    private static Boolean isExit = false;
    /**
     * Receives the screen size in initWebView and is then registered with the WebView as the
     * script object "fun".
     */
    private JavaScriptBridge bridge;

    // The system re-creates a restored fragment through this constructor.
    public EventFragment() {
        this(JavaScriptBridge.getInstance());
    }

    /**
     * Lets a caller supply the bridge; the no-argument constructor passes
     * JavaScriptBridge.getInstance().
     */
    public EventFragment(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }

    @BindView(R.id.web_first)
    WebView mWebView;

    /**
     * Pending chooser callbacks: mFilePathCallback comes from onShowFileChooser, mUploadMessage
     * from the openFileChooser overloads. While one is non-null, a new request of the same kind is
     * ignored. onActivityResult answers and clears both.
     */
    ValueCallback<Uri[]> mFilePathCallback;
    ValueCallback<Uri> mUploadMessage;

    /**
     * Start page: loaded first, compared with the current URL by the back handler, and the URL
     * whose appearance makes the tabs visible.
     */
    String loadUrl = SysConstant.WEB_LOADURL_EVENT;
    WebActivity mActivity;

    private Unbinder bind;

    /**
     * Order matters: ButterKnife.bind fills mWebView, which initWebView dereferences, and
     * mActivity is cached before the WebView starts loading and calling back into the clients.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        bind = ButterKnife.bind(this, view);
        initData();
        initView();
        return view;
    }

    private void initData() {
        // Throws ClassCastException if the fragment is attached to any activity other than
        // WebActivity.
        mActivity = (WebActivity) getActivity();
    }

    private void initView() {
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // Key events reach this listener only while the WebView has focus, which the two focus
        // settings above allow.
        mWebView.setOnKeyListener(backlistener);
        //屏幕参数
        bridge.setScreenParameter(MixUtils.getScreenWidth(getActivity()), MixUtils.getScreenHeight(getActivity()));

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(loadUrl);
        //js调用java
        mWebView.addJavascriptInterface(bridge, "fun");
    }

    protected final void selectImage(String acceptType) {
        switch (acceptType) {
            default:
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .pickFile(this);
                break;
            case "":
            case "image/*":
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

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> photoPaths = new ArrayList<>();
        switch (requestCode) {
            case FilePickerBuilder.REQUEST_CODE_PHOTO:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    photoPaths.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS));
                }
                break;
            case FilePickerBuilder.REQUEST_CODE_DOC:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    photoPaths.addAll(data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_DOCS));
                }
                break;
        }

        Uri result = null;
        if (photoPaths.size() > 0) {
            File file = new File(photoPaths.get(0));
            result = Uri.fromFile(file);
        }

        // The array callback is answered in preference. Both fields are cleared afterwards so the
        // next chooser request is accepted.
        if (mFilePathCallback != null) {
            // Null, not an empty array, is passed when nothing was picked.
            Uri[] results = result == null ? null : new Uri[]{result};
            mFilePathCallback.onReceiveValue(results);
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
        }
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to origins that MixUtils.isServerUrl accepts and denies all
            // others, without retaining the decision.
            callback.invoke(origin, MixUtils.isServerUrl(origin), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.e("fileChoose", "5.0+");
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage(acceptTypes[0]);
            }
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.e("fileChoose", "3.0+");
            Log.e("acceptType", acceptType);
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage(acceptType);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.e("fileChoose", "< 3.0");
            // A missing accept type is passed as empty, which selectImage maps to the image
            // picker.
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("fileChoose", "> 4.1.1");
            // The capture hint is dropped; only the accept type is forwarded.
            openFileChooser(uploadMsg, acceptType);

        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (MixUtils.openOutside(view.getContext(), url)) {
                return true;
            }
            view.loadUrl(url);
            mActivity.setTabVisibility(url.equals(loadUrl));
            return true;
        }
    }

    /**
     * Acts only on the back key's ACTION_DOWN; returning false lets the activity handle the key,
     * as at the start page or with no history. If the current URL recurs at history index 1
     * through currentIndex-1, the entry just before the first match is loaded; otherwise goBack is
     * used. Example: history [start, A, B, A] at index 3 matches A at j=1, so start loads and the
     * tabs show.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {// webview can go back
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                String url = mWebView.getUrl();
                // lastIndexOf finds the trailing '#', so exactly one character is cut; "x#"
                // becomes "x" and can then match the start URL or a history entry.
                if (url.endsWith("#")) {
                    url = url.substring(0, url.lastIndexOf("#"));
                }
                Logger.e("地址1：" + url);
                if (url.equalsIgnoreCase(loadUrl)){//初始页不进行后退事件
                    return false;
                }
                // A snapshot taken before goBack below, so currentIndex - 1 still names the page
                // being returned to.
                WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
                int currentIndex = mWebBackForwardList.getCurrentIndex();
                for (int j = 1; j < currentIndex; j++) {
                    String itemUrl = mWebBackForwardList.getItemAtIndex(j).getUrl();
                    if (url.equalsIgnoreCase(itemUrl)) {
                        // Navigation still runs below even when this second press finishes the
                        // activity.
                        exitBy2Click();
                        String prevUrl = mWebBackForwardList.getItemAtIndex(j - 1).getUrl();
                        mWebView.loadUrl(prevUrl);
                        if (prevUrl.equalsIgnoreCase(loadUrl)){
                            mActivity.setTabVisibility(true);
                        }
                        return true;
                    }
                }
                if (mWebView.canGoBack()) {
                    exitBy2Click();
                    mWebView.goBack(); //goBack()表示返回WebView的上一页面
                    // getOriginalUrl is the URL first requested for the entry, before any
                    // redirect, so a redirected start page still brings the tabs back.
                    String originalurl = mWebBackForwardList.getItemAtIndex(currentIndex - 1).getOriginalUrl();
                    if (originalurl.equalsIgnoreCase(loadUrl)){
                        mActivity.setTabVisibility(true);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    //监听按钮两次退出程序
    private void exitBy2Click() {
        // The first call sets the flag and schedules a new Timer to clear it after 500 ms. A call
        // while the flag is still set finishes the host activity. The reset runs on the Timer's
        // thread, not the UI thread.
        if (isExit == false) {
            isExit = true;
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 500);
        } else {
            mActivity.finish();
        }

    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls mWebView and uses up the Unbinder; onCreateView binds again if the view
        // is re-created.
        super.onDestroyView();
        bind.unbind();
    }
}
