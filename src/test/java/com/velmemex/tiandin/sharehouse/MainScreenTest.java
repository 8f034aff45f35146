/*
 * Robolectric tests of the tabbed main screen that a login through the bridge opens. Before each
 * test, TestApp.logIn builds the activity. Each test then reaches a tab's WebView with
 * TestApp.page and drives it through its shadow: it fills the history by hand, calls the
 * WebViewClient directly, and sends back presses the way TestApp.pressBack delivers them. The
 * assertions check the tab bar's visibility, each page's last loaded URL, the activities the
 * screen starts, and whether it finishes. Calls on the JavaScriptBridge singleton, such as logout
 * and scannBluetooth, are checked through their effect on the screen and its pages.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.bridge;
import static com.velmemex.tiandin.sharehouse.TestApp.lastUrl;
import static com.velmemex.tiandin.sharehouse.TestApp.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.WebLoginActivity;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private WebActivity main;
    private TabLayout tabs;

    @Before
    public void logIn() {
        // logIn returns a controller that is already set up and has idled the main looper, so the
        // tab fragments and their WebViews exist before any test reads them.
        main = TestApp.logIn().get();
        tabs = (TabLayout) main.findViewById(R.id.tab_title);
    }

    @Test
    public void logInOpensFiveNamedTabsEachLoadingItsPageWithTheBridgeAndNoSwiping() {
        // The names, urls and icons arrays are parallel: index i holds tab i's expected text, home
        // URL and icon.
        String[] names = main.getResources().getStringArray(R.array.tabName_main);
        String[] urls = {SysConstant.WEB_LOADURL_DEVICE, SysConstant.WEB_LOADURL_FRIEND, SysConstant.WEB_LOADURL_EVENT,
                SysConstant.WEB_LOADURL_STORE, SysConstant.WEB_LOADURL_MINE};
        int[] icons = {R.drawable.tabhost_device, R.drawable.tabhost_friend, R.drawable.tabhost_event,
                R.drawable.tabhost_store, R.drawable.tabhost_mine};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
            // The drawable's shadow reports the resource it was created from, so the icon is
            // checked by resource id, not by pixels.
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            WebView web = page(main, i);
            assertEquals(urls[i], lastUrl(web));
            // assertSame, not assertEquals: every page's "fun" interface must be the singleton
            // itself, so a bridge call from any tab reaches one object.
            assertSame(JavaScriptBridge.getInstance(), bridge(web));
        }
        ViewPager pager = (ViewPager) main.findViewById(R.id.tab_container);
        // A single ACTION_DOWN at (10,10). The pager returns false to both intercept and touch, so
        // it neither claims nor handles the gesture, and the tabs cannot be swiped.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void aFollowedLinkHidesTheTabBarAndBackWalksHistoryToTheTabHome() {
        WebView device = page(main, 0);
        // The lock address is on the app's own server, so the page is expected to stay inside the
        // WebView.
        String lock = SysConstant.SERVE_IP + "/lock.html";
        // The history is filled in load order: home, then the link is offered to the client, then
        // the followed page is recorded.
        shadowOf(device).pushEntryToHistory(SysConstant.WEB_LOADURL_DEVICE);
        shadowOf(device).getWebViewClient().shouldOverrideUrlLoading(device, lock);
        shadowOf(device).pushEntryToHistory(lock);
        assertEquals(View.GONE, tabs.getVisibility());

        // One back press from the lock page must land on the tab's home, show the tab bar again
        // and leave the activity running.
        TestApp.pressBack(main, device);
        assertEquals(SysConstant.WEB_LOADURL_DEVICE, device.getUrl());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backFromAPageVisitedBeforeReturnsToThePageBeforeItsFirstVisit() {
        WebView friend = page(main, 1);
        String list = SysConstant.SERVE_IP + "/friends.html";
        // The history is home, list, chat, list. Back from the second visit to list must go to
        // home, the entry before list's first visit, rather than to chat.
        for (String url : new String[]{SysConstant.WEB_LOADURL_FRIEND, list, SysConstant.SERVE_IP + "/chat.html", list}) {
            shadowOf(friend).pushEntryToHistory(url);
        }
        // No link is followed here, so the tab bar is hidden by hand; the test checks that
        // reaching home shows it again.
        main.findViewById(R.id.tab_title).setVisibility(View.GONE);

        TestApp.pressBack(main, friend);
        assertEquals(SysConstant.WEB_LOADURL_FRIEND, lastUrl(friend));
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void backToATabsFirstPageReachedUnderAnotherAddressGoesBackAPage() {
        WebView mine = page(main, 4);
        // This address differs from WEB_LOADURL_MINE only by its query string, and the history is
        // first, orders, first.
        String first = SysConstant.WEB_LOADURL_MINE + "?from=login";
        String orders = SysConstant.SERVE_IP + "/orders.html";
        for (String url : new String[]{first, orders, first}) {
            shadowOf(mine).pushEntryToHistory(url);
        }
        // The current entry is not the exact home URL, so back takes one step to orders instead of
        // treating the page as the tab's home.
        TestApp.pressBack(main, mine);
        assertEquals(orders, mine.getUrl());
    }

    @Test
    public void anOutsideLinkInAnyTabOpensInTheBrowserAndTheTabKeepsItsPage() {
        // For each tab, this outside link must leave the page on its home, start an activity whose
        // data is the link, and keep the tab bar shown.
        String outside = "https://example.com/news.html";
        for (int i = 0; i < 5; i++) {
            WebView web = page(main, i);
            String home = lastUrl(web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
            assertEquals(home, lastUrl(web));
            // getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
            // one its own tab started.
            assertEquals(outside, shadowOf(main).getNextStartedActivity().getDataString());
            assertEquals(View.VISIBLE, tabs.getVisibility());
        }
    }

    @Test
    public void theMainScreenRecreatedByTheSystemKeepsItsTabsAndLockResultsReachTheDevicePage() {
        // recreate() destroys and rebuilds the activity as the system would, replacing the
        // instance built in @Before.
        main = TestApp.logIn().recreate().get();
        // The arguments are passed as they stand. The test checks only that the rebuilt screen's
        // device tab then loads a javascript:LockResult( call.
        JavaScriptBridge.getInstance().scannBluetooth(3000, 1);
        assertTrue(lastUrl(page(main, 0)).startsWith("javascript:LockResult("));
        assertEquals(SysConstant.WEB_LOADURL_MINE, lastUrl(page(main, 4)));
    }

    @Test
    public void backTwiceWithinTwoSecondsOnTheMainScreenExits() {
        WebView device = page(main, 0);
        // The first back on a tab home shows a toast and keeps the activity. The second press
        // comes with no clock advance, so it falls inside the two seconds and finishes the screen.
        TestApp.pressBack(main, device);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        TestApp.pressBack(main, device);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutOpensTheLoginScreenMarkedAsLogoutAndFinishesTheMainScreen() {
        // logout is called on the singleton. The screen must start WebLoginActivity with isLogout
        // set to true, and finish.
        JavaScriptBridge.getInstance().logout();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLogout", false));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-xxhdpi")
    public void thePageGetsTheDisplaySize() {
        JavaScriptBridge fun = bridge(page(main, 2));
        // The qualifiers give a 400x700 dp screen at xxhdpi, a density factor of 3, so the bridge
        // must report 400*3 = 1200 by 700*3 = 2100 pixels. A delta of 0 demands exact values.
        assertEquals(1200, fun.getScreenWidth(), 0);
        assertEquals(2100, fun.getScreenHeight(), 0);
    }
}
