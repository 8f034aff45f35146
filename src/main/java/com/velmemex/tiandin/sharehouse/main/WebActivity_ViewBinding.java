/*
 * Wires a WebActivity to its views. The constructor finds the NoScrollViewPager and the TabLayout
 * by id, throwing if either is missing or of another type, and fills tabName from a string array.
 * unbind clears both view fields and drops the target, so a second call throws.
 */
package com.velmemex.tiandin.sharehouse.main;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmemex.tiandin.sharehouse.R;
import com.velmemex.tiandin.sharehouse.customView.NoScrollViewPager;

public class WebActivity_ViewBinding implements Unbinder {
    private WebActivity target;

    @UiThread
    public WebActivity_ViewBinding(WebActivity target) {
        // With no view given, lookups run over the window's decor view, so the activity's layout
        // must be set before this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WebActivity_ViewBinding(WebActivity target, View source) {
        this.target = target;

        target.tab_container = Utils.findRequiredViewAsType(source, R.id.tab_container, "field 'tab_container'", NoScrollViewPager.class);
        target.tab_title = Utils.findRequiredViewAsType(source, R.id.tab_title, "field 'tab_title'", TabLayout.class);

        Context context = source.getContext();
        Resources res = context.getResources();
        target.tabName = res.getStringArray(R.array.tabName_main);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tab_container = null;
        target.tab_title = null;

    }
}
