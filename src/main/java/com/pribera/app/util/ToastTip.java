/*
 * Shows a long toast centred on the screen through a lazily created shared instance.
 */
package com.pribera.app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * 较长时间显示的居中提示
 */
public class ToastTip {

    private static ToastTip toastTip;

    public static ToastTip getToastTips() {
        if (toastTip == null) {
            toastTip = new ToastTip();
        }
        return toastTip;
    }

    /**
     * @param root 可为 null
     */
    public void ToastShow(Context context, ViewGroup root, String tip) {
        Toast toast = Toast.makeText(context, tip, Toast.LENGTH_LONG);
        // CENTER with zero offsets places the toast in the middle of the screen instead of the
        // default position near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
