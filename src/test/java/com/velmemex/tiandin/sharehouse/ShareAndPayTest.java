/*
 * Tests the bridge calls for sharing and WeChat pay, made on the store tab's bridge after a login.
 * Sharing is checked through the chooser the activity starts. Payment is checked through the log
 * messages written under the "sign" and "提交" tags.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.bridge;
import static com.velmemex.tiandin.sharehouse.TestApp.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPayTest {
    private WebActivity main;
    private JavaScriptBridge fun;

    @Before
    public void logIn() {
        main = TestApp.logIn().get();
        // Tab 3 is the store tab. Since every tab holds the same bridge singleton, any tab would
        // do.
        fun = bridge(page(main, 3));
    }

    @Test
    public void aSharedPageOpensTheShareSheetWithTheBridgesTitleTextAndUrl() {
        String url = SysConstant.SERVE_IP + "/goods.html?id=9";
        // The subject is a fixed app string. The text is that string as a prefix, a space, then
        // the shared url.
        fun.getChildUrl(url);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("发医堂", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("来自发医堂 " + url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void payGoesToTheWeChatSdkWhichAnswersFalseWithNoWeChatInstalled() {
        // Of the four arguments, only the last is checked, as the logged sign. The second log must
        // read false, the SDK's answer when no WeChat app is installed.
        fun.ToWXPay("wx201712041234", "5K7164CGHBXV84DD", "1512345678", "C380BEC2BFD727A4B6845133519F3AD6");
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", ShadowLog.getLogsForTag("sign").get(0).msg);
        assertEquals("提交false", ShadowLog.getLogsForTag("提交").get(0).msg);
    }
}
