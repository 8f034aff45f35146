package com.velmemex.tiandin.sharehouse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.WebLoginActivity;
import com.velmemex.tiandin.sharehouse.main.service.BluetoothLeService;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the system's part around the app: binding its service, starting what it starts, time. */
final class TestApp {

    static WebLoginActivity startLogin(Intent intent) {
        return Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
    }

    /** Logs in from the login page through the bridge and starts the screen it asks for. */
    static ActivityController<WebActivity> logIn() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Robolectric binds nothing by itself; without this the activities' bindService would
        // never connect to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        WebLoginActivity login = startLogin(new Intent(app, WebLoginActivity.class));
        bridge((WebView) login.findViewById(R.id.web_login)).loginSucceed("7");
        // The login screen only asks for the main screen; the test reads that intent and builds
        // the activity from it.
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<WebActivity> main = Robolectric.buildActivity(WebActivity.class, next).setup();
        // Runs the work posted during setup, so each tab has loaded its page before a test reads
        // it.
        idle();
        return main;
    }

    /** Back as the system delivers it: to the focused page's key listener, else to the activity. */
    static void pressBack(Activity activity, WebView web) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // View offers no getter for its key listener, so it is read by reflection; with none set,
        // onKey below throws.
        Object listeners = ReflectionHelpers.getField(web, "mListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        // False means the page did not handle back, and the activity gets the key, as the system
        // would deliver it.
        if (!onKey.onKey(web, KeyEvent.KEYCODE_BACK, down)) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        }
    }

    static JavaScriptBridge bridge(WebView web) {
        return (JavaScriptBridge) shadowOf(web).getJavascriptInterface("fun");
    }

    /** The WebView of the main screen's tab (0 device, 1 friend, 2 event, 3 store, 4 mine). */
    static WebView page(WebActivity main, int tab) {
        // Fragments are taken to be listed in tab order, one per tab.
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(tab);
        return (WebView) fragment.getView().findViewById(R.id.web_first);
    }

    static String lastUrl(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Handler delays (the looper's clock) and Timer threads (the wall clock) run out. */
    static void pass(long millis) throws InterruptedException {
        // Both clocks must move: idleFor runs Handler delays, sleep lets Timer threads fire, and
        // idle then runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        idle();
    }

    /** Waits, running the main looper, until done holds (downloads and fetches run on threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 × 25 ms = 5 s, and the assert then fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private TestApp() {
    }
}
