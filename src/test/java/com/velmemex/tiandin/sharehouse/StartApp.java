package com.velmemex.tiandin.sharehouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does (README: the start command), outside the default test run:
 * the launch intent comes from the package manager, so the manifest decides the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity decides the class; with none, launch is null and
        // getComponent() throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName gives Class<?>, hence the unchecked cast.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        WebView login = activity.findViewById(R.id.web_login);
        System.out.println("started:  " + activity.getClass().getName());
        System.out.println("page:     " + shadowOf(login).getLastLoadedUrl());
        // "fun" is the name the page reaches the bridge by; this prints null if it was not added.
        System.out.println("bridge:   fun = " + shadowOf(login).getJavascriptInterface("fun"));
        System.out.println("splash:   " + (activity.findViewById(R.id.img_start).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
