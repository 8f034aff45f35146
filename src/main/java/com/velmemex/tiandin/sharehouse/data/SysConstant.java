/*
 * MixUtils.isServerUrl counts a link as the app's own only when its scheme, host and port match
 * BASE_IP, and MixUtils.openOutside sends any other link to the system browser. All URLs below sit
 * under SERVE_IP's path.
 */
package com.velmemex.tiandin.sharehouse.data;

/**
 * 服务器地址。BASE_IP是唯一的设置：指向本机的服务器，其余地址都由它拼成。
 */
public class SysConstant {
    public static final String BASE_IP = "http://127.0.0.1:18080";
    public static final String SERVE_IP = BASE_IP + "/sharehouse";

    public static final String VERSION_INFO_URL = SERVE_IP + "/appdownload/version.json";

    public static final String WEB_LOADURL_LOGIN = SERVE_IP + "/login.html";
    public static final String WEB_LOADURL_DEVICE = SERVE_IP + "/device.html";
    public static final String WEB_LOADURL_FRIEND = SERVE_IP + "/friend.html";
    public static final String WEB_LOADURL_EVENT = SERVE_IP + "/event.html";
    public static final String WEB_LOADURL_STORE = SERVE_IP + "/store.html";
    public static final String WEB_LOADURL_MINE = SERVE_IP + "/mine.html";
}
