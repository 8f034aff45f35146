/*
 * Lets JavaScript in a WebView call into the app through the methods marked @JavascriptInterface.
 * One shared instance holds a Context set by the hosting activity, and each bridge method casts it
 * to the activity it expects (WebActivity or WebLoginActivity), so setContext must be called with
 * the matching activity before script calls arrive. Bluetooth calls are posted to the UI thread
 * and passed to WebActivity, and login and logout swap between the two activities. Sharing uses
 * the last stored URL, payment builds a WeChat PayReq, and screen size is pushed in by
 * setScreenParameter for script to read back.
 */
package com.velmemex.tiandin.sharehouse.main.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.WebLoginActivity;

/**
 * 以单例模式做一个可以被用来和JavaScript做交互的类
 * 这个类中的方法都可以用在JavaScript里面。
 */
public class JavaScriptBridge{
    //拒绝开启权限
    public static final String RESULT_REFUSE_TURNON = "1000";
    //蓝牙处于关闭状态
    public static final String RESULT_BULETOOTH_ISCLOSE = "1001";
    //没有找到蓝牙设备
    public static final String RESULT_BULETOOTH_NOFOUND = "1002";
    //连接异常
    public static final String RESULT_CONNECT_ERROR = "1003";
    //连接超时
    public static final String RESULT_CONNECT_OUTTIME = "1004";
    //接收数据超时
    public static final String RESULT_RECEIVE_OUTTIME = "1005";
    /**
     * The codes are strings so script can compare them directly; 1006 carries no label here.
     */
    public static final String RESULT_ORDER_ERROR = "1006";

    /**
     * Created eagerly at class load, so every caller shares one instance and the last setContext
     * call decides which activity the bridge methods use.
     */
    private static JavaScriptBridge javaScriptBridge = new JavaScriptBridge();
    private Context context;

    //屏幕宽高等参数。
    private double screenWidth,screenHeight;
    public static JavaScriptBridge getInstance(){
        return javaScriptBridge;
    }

    public void setContext(Context context){
        this.context=context;
    }

    /**
     * Unlike the scan and connect calls, this runs on the thread that delivered the script call
     * and is not posted to the UI thread.
     */
    @JavascriptInterface
    public boolean tureOnBluetooth(){
        WebActivity mActivity = (WebActivity)context;
        mActivity.tureOnBluetooth();
        return  true;
    }

    /**
     * WebView delivers bridge calls on a background thread, so the scan is posted to the UI thread
     * and true is returned before it runs; true does not mean the scan succeeded.
     */
    @JavascriptInterface
    public boolean scannBluetooth(final int delay,final int request){
        Logger.e("点击测试扫描"+delay+";;"+request);
        final WebActivity mActivity = (WebActivity)context;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.startScanLeDevice(delay,request);
            }
        });
        return  true;
    }

    /**
     * Same posting pattern as scanning: address, message, connect timeout, send timeout and
     * request code go unchanged to operateBle, and the immediate true says nothing about the
     * Bluetooth result.
     */
    @JavascriptInterface
    public boolean startBluetooth(final String address,final String msg,final int conTime, final int sendTime,final int request){
        Logger.e("蓝牙操作:"+address+";;"+msg+";;"+conTime+";;"+sendTime+";;"+request);
        final WebActivity mActivity = (WebActivity)context;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.operateBle(address,msg,conTime,sendTime,request);
            }
        });
        return  true;
    }



    /**
     * Needs the context to be a WebLoginActivity, otherwise the cast fails; memberId is only
     * received, not used.
     */
    @JavascriptInterface
    public void loginSucceed(String memberId){
        Logger.e("登录成功");
        final WebLoginActivity mActivity = (WebLoginActivity)context;
        Intent intent=new Intent(mActivity,WebActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    @JavascriptInterface
    public void logout(){
        Logger.e("退出账号。。。。");
       WebActivity mActivity = (WebActivity)context;
        Intent intent=new Intent(mActivity,WebLoginActivity.class);
        // The flag tells the login screen it was opened by a logout rather than by a normal start.
        intent.putExtra("isLogout",true);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    @JavascriptInterface
    public void updateVersion(){
        WebActivity mActivity = (WebActivity)context;
        mActivity.requestPermission();
    }

    @JavascriptInterface
    public void ToWXPay(String prepayId,String nonceStr,String timeStamp,String sign){
         sendPayReq(prepayId,nonceStr,timeStamp,sign);
    }

    //分享
    private String urlNow;
    /**
     * Shares whatever urlNow already holds, which is null until getChildUrl or setUrlNow has
     * stored one.
     */
    @JavascriptInterface
    public void getUrl(){
        Log.e("share","不传地址");
        showShare();
    }
    @JavascriptInterface
    public void getChildUrl(String url){
        Log.e("share","传地址");
        urlNow=url;
        showShare();
    }

    //获取屏幕宽高
    @JavascriptInterface
    public double getScreenWidth() {
        Log.e("宽",""+screenWidth);
        return screenWidth;
    }

    @JavascriptInterface
    public double getScreenHeight() {
        Log.e("高",""+screenHeight);
        return screenHeight;
    }

    /**
     * Until this is called both getters return 0.0, the default for the double fields.
     */
    public void setScreenParameter(double screenWidth,double screenHeight) {
        this.screenWidth=screenWidth;
        this.screenHeight=screenHeight;
    }


    /**
     * Initializes the share library on each call, then uses the same urlNow as the title link,
     * content link and site link.
     */
    private void showShare() {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle("发医堂");
        oks.setTitleUrl(getUrlNow());
        oks.setText("来自发医堂");
        oks.setImageUrl(SysConstant.SERVE_IP+"/appdownload/fyt.png");
        oks.setUrl(getUrlNow());
        oks.setSite("发医堂");
        oks.setSiteUrl(getUrlNow());
        // 启动分享GUI
        oks.show(context);
    }

    public String getUrlNow() {
        return urlNow;
    }

    public void setUrlNow(String urlNow) {
        this.urlNow = urlNow;
    }

    /**
     * Registers the app with WeChat before sending; the sendReq result is only logged, so script
     * gets no reply from ToWXPay.
     */
    private void sendPayReq(String prepayId,String nonceStr,String timeStamp,String sign) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        Log.e("注册","注册");
        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = "YOUR_WECHAT_PARTNER_ID";
        req.prepayId = prepayId;
        req.packageValue =  "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        Log.e("sign",req.sign);
        boolean b=wxapi.sendReq(req);
        Log.e("提交","提交"+b);
    }

}
