/*
 * A Dialog shown with the given theme style, whose content is inflated from the given layout
 * resource when constructed.
 */
package com.velmemex.tiandin.sharehouse.utils.versionUpdate;

import android.app.Dialog;
import android.content.Context;

/**
 * 以指定样式显示指定布局的弹框
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int style, int layout) {
        super(context, style);
        setContentView(layout);
    }
}
