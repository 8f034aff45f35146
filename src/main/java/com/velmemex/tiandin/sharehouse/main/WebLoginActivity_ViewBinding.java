/*
 * Links WebLoginActivity's mWebView and img_start fields to their views by id and sets them back
 * to null on unbind; ButterKnife.bind in the activity goes through this class.
 */
package com.velmemex.tiandin.sharehouse.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmemex.tiandin.sharehouse.R;

public class WebLoginActivity_ViewBinding implements Unbinder {
    private WebLoginActivity target;

    @UiThread
    public WebLoginActivity_ViewBinding(WebLoginActivity target) {
        // Searches from the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WebLoginActivity_ViewBinding(WebLoginActivity target, View source) {
        this.target = target;

        // Fails if the view is missing or has another type; the quoted field name appears in that
        // error.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_login, "field 'mWebView'", WebView.class);
        target.img_start = Utils.findRequiredViewAsType(source, R.id.img_start, "field 'img_start'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebLoginActivity target = this.target;
        // A second unbind throws rather than passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebView = null;
        target.img_start = null;

    }
}
