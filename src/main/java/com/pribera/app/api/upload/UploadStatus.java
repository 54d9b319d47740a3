/*
 * Integer codes for an upload task, where 1 to 6 name task states and 7 and 8 name file errors,
 * all distinct so no state shares a value with an error.
 */
package com.pribera.app.api.upload;

public class UploadStatus {
	
	public static final int UPLOAD_STATUS_INIT     = 1; // 任务初始化
	public static final int UPLOAD_STATUS_UPLOADING= 2; // 任务正在请求
	public static final int UPLOAD_STATUS_CANCEL   = 3; // 任务已取消
	public static final int UPLOAD_STATUS_ERROR    = 4; // 任务发送错误
	public static final int UPLOAD_STATUS_COMPLETED= 5; // 任务传输完成
	public static final int UPLOAD_STATUS_PAUSE    = 6; // 任务传输暂停
	// IO错误：文件找不到
	public static final int UPLOAD_ERROR_FILE_NOT_FOUND = 7;
	// IO错误：操作文件错误
	public static final int UPLOAD_ERROR_IO_ERROR       = 8;

}
