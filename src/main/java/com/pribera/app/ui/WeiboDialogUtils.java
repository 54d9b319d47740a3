/*
 * Builds and immediately shows a borderless loading dialog with a message, and dismisses a dialog
 * if it is showing. Callers keep the returned Dialog so they can close it later.
 */
package com.pribera.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pribera.app.R;

/**
 * 加载中对话框
 */
public class WeiboDialogUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(view);
        loadingDialog.setCancelable(true);//返回键可关闭
        loadingDialog.setCanceledOnTouchOutside(false);//点击外部不关闭
        Window window = loadingDialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible, without the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null dialog or one that is already closed is skipped, so calling this twice does
        // nothing the second time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
