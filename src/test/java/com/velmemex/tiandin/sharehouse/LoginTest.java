/*
 * Starts WebLoginActivity through TestApp.startLogin and checks its start-up: cache emptied, login
 * page loaded with the JavaScriptBridge singleton attached, and the splash shown until the page
 * finishes. It also checks the splash timing after a logout, back-key handling, and how outside
 * links and geolocation prompts are treated apart from the app's server.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.bridge;
import static com.velmemex.tiandin.sharehouse.TestApp.idle;
import static com.velmemex.tiandin.sharehouse.TestApp.lastUrl;
import static com.velmemex.tiandin.sharehouse.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebLoginActivity;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsSplashClearsCacheLoadsLoginPageAndHidesSplashOnceLoaded() throws Exception {
        // An empty file in the cache directory shows that start-up cleared the cache when the file
        // is gone afterwards.
        File cached = new File(app.getCacheDir(), "page.cache");
        new FileOutputStream(cached).close();

        WebLoginActivity login = TestApp.startLogin(new Intent(app, WebLoginActivity.class));
        WebView web = (WebView) login.findViewById(R.id.web_login);
        View splash = login.findViewById(R.id.img_start);

        assertFalse(cached.exists());
        assertEquals(SysConstant.WEB_LOADURL_LOGIN, lastUrl(web));
        assertSame(JavaScriptBridge.getInstance(), bridge(web));
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The splash outlives the page's finish; here it is gone by pass(3300), against pass(1300)
        // after the failed load in the logout test.
        shadowOf(web).getWebViewClient().onPageFinished(web, SysConstant.WEB_LOADURL_LOGIN);
        pass(3300);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void afterLogoutTheSplashHidesWithoutTheStartDelayWhenThePageFailed() throws Exception {
        WebLoginActivity login = TestApp.startLogin(new Intent(app, WebLoginActivity.class).putExtra("isLogout", true));
        WebView web = (WebView) login.findViewById(R.id.web_login);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", SysConstant.WEB_LOADURL_LOGIN);
        pass(1300);
        assertEquals(View.GONE, login.findViewById(R.id.img_start).getVisibility());
    }

    @Test
    public void backWalksTheHistoryThenExitsOnASecondPressWithinTwoSeconds() {
        WebLoginActivity login = TestApp.startLogin(new Intent(app, WebLoginActivity.class));
        WebView web = (WebView) login.findViewById(R.id.web_login);
        // With two history entries, the first back press returns to the login page; with none
        // left, the next press only shows the exit toast and the one after finishes the activity.
        shadowOf(web).pushEntryToHistory(SysConstant.WEB_LOADURL_LOGIN);
        shadowOf(web).pushEntryToHistory(SysConstant.SERVE_IP + "/register.html");

        login.onBackPressed();
        assertEquals(SysConstant.WEB_LOADURL_LOGIN, web.getUrl());
        assertFalse(login.isFinishing());

        login.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void anOutsideLinkOpensInTheBrowserAwayFromTheBridgeAndOnlyTheServerGetsTheLocation() {
        WebLoginActivity login = TestApp.startLogin(new Intent(app, WebLoginActivity.class));
        WebView web = (WebView) login.findViewById(R.id.web_login);
        String outside = "https://example.com/help.html";
        // The outside https link is not loaded: the WebView's last URL stays the login page and an
        // ACTION_VIEW intent for the link is started instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
        assertEquals(SysConstant.WEB_LOADURL_LOGIN, lastUrl(web));
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(outside), browser.getData());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Each slot starts opposite to the expected answer, so both assertions show the callback
        // ran: the other site's origin is refused and BASE_IP's origin is granted.
        boolean[] allowed = {true, false};
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt(SysConstant.BASE_IP + "/", (origin, allow, retain) -> allowed[1] = allow);
        assertFalse(allowed[0]);
        assertTrue(allowed[1]);
    }
}
