package com.pribera.app.api.upload;

/**
 * 上传进度回调接口
 */
public interface UploadTaskListener {

    // 上传成功
    void onUploadSuccess(UploadTask uploadTask, String responseMsg, int uploadProgress);
    // 上传中
    void onUploading(UploadTask uploadTask, String responseMsg, int uploadProgress);
    // 上传暂停
    void onPause(UploadTask uploadTask);
    // 上传错误
    void onError(UploadTask uploadTask, int errorMsgId, String responseErrorMsg, int uploadProgress);
}
