/*
 * Handles UploadTask callbacks for one file of a batch. It moves a progress bar, shows a toast
 * with the result, and closes the hosting Activity once the last file of the batch has ended,
 * whether it succeeded or failed. The batch counter is the static Constants.FINISHAUTO, which
 * every instance shares, and each finished file advances it once.
 */
package com.pribera.app.listener;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pribera.app.api.upload.UploadTask;
import com.pribera.app.api.upload.UploadTaskListener;
import com.pribera.app.common.Constants;

/**
 * 作品分片上传回调：刷新进度条，提示结果，整批结束后关闭登记页面
 */
public class ChuckUploadTaskListener implements UploadTaskListener {

    private final ProgressBar bar;
    private final String worksName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChuckUploadTaskListener(ProgressBar bar, String worksName) {
        this.bar = bar;
        this.worksName = worksName;
    }

    @Override
    public void onUploadSuccess(UploadTask uploadTask, String responseMsg, int uploadProgress) {
        bar.setProgress(100);
        finished(uploadTask, "《" + worksName + "》登记成功");
    }

    @Override
    public void onUploading(UploadTask uploadTask, String responseMsg, int uploadProgress) {
        bar.setProgress(uploadProgress);
    }

    @Override
    public void onPause(UploadTask uploadTask) {
        // 暂停时保留当前进度
    }

    @Override
    public void onError(UploadTask uploadTask, int errorMsgId, String responseErrorMsg, int uploadProgress) {
        finished(uploadTask, "《" + worksName + "》登记失败：" + responseErrorMsg);
    }

    /**
     * 一个文件上传结束：提示，并在整批全部结束时关闭页面（FINISHAUTO 开始时为 1）
     */
    private void finished(UploadTask uploadTask, final String tip) {
        // Compares the value before the increment with the task's count: in a batch of 3, the
        // third file to finish reads 3 and closes the page. The counter advances on the calling
        // thread, before the posted Runnable runs.
        final boolean batchDone = Constants.FINISHAUTO.getAndIncrement() == uploadTask.getCount();
        // The toast and finish() are posted to the main thread because the callbacks can arrive on
        // the upload thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(bar.getContext(), tip, Toast.LENGTH_SHORT).show();
                if (batchDone) {
                    Activity activity = findActivity(bar.getContext());
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It returns null when the chain
     * ends without one, and the page then stays open.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
