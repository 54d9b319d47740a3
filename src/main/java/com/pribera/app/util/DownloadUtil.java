/*
 * Downloads a file from a path on the API server into a directory and reports progress, the saved
 * path or a failure message to an OnDownloadListener. download() picks a local name from the id
 * query parameter, sends the user token and streams the body into that file through the shared
 * HTTP client. On success, the file is renamed to the name in the Content-Disposition header when
 * there is one. One shared instance is created lazily under a lock.
 */
package com.pribera.app.util;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.base.BaseApplication;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * 文件下载工具（证书下载）
 */
public class DownloadUtil {

    /**
     * Reads the filename value with or without quotes and stops at a quote or semicolon:
     * attachment; filename="a b.pdf" gives a b.pdf.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");
    /**
     * Matches id only as a query parameter: a path ending in ?type=2&id=15 gives 15 and the file
     * cert_15.pdf. Without an id, the file is named download.pdf.
     */
    private static final Pattern URL_ID = Pattern.compile("[?&]id=([^&]+)");

    private static DownloadUtil instance;

    private DownloadUtil() {
    }

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * 下载文件到 saveDir，回调在主线程
     *
     * @param url      相对服务地址的路径
     * @param saveDir  保存目录，不存在时创建
     * @param listener 下载回调
     */
    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        File dir = new File(saveDir);
        // An existing directory is used as it is. Otherwise it must be created, or the listener
        // gets a failure and no request is made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            listener.onDownloadFailed("证书下载失败：无法创建目录");
            return;
        }
        Matcher id = URL_ID.matcher(url);
        // The same id always gives the same target path in a given directory.
        File target = new File(dir, id.find() ? "cert_" + id.group(1) + ".pdf" : "download.pdf");
        Header[] headers = {new BasicHeader("User_Token", UserInfoUtils.getToken(BaseApplication.context()))};
        // The handler writes the body into the target file as it arrives. The null first argument
        // means no Context is tied to the request.
        ApiHttpClient.getHttpClient().get(null, ApiHttpClient.getAbsoluteApiUrl(url), headers, null,
                new FileAsyncHttpResponseHandler(target) {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Progress is reported only when the size is known: 300 of 1,200 bytes
                        // reports 25. The multiplication is done in long before the cast.
                        if (totalSize > 0) {
                            listener.onDownloading((int) (bytesWritten * 100 / totalSize));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        String name = nameFromDisposition(headers);
                        if (name != null && !name.equals(file.getName())) {
                            File named = new File(file.getParentFile(), name);
                            // An older file with the header's name is deleted first. If the delete
                            // or the rename fails, the file keeps its id-based name and the
                            // download still counts as a success.
                            if ((!named.exists() || named.delete()) && file.renameTo(named)) {
                                file = named;
                            }
                        }
                        listener.onDownloadSuccess(file.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        // A partly written file is deleted before the failure is reported.
                        if (file != null) {
                            file.delete();
                        }
                        // Status 0 means no HTTP response arrived, so the message points to the
                        // network; otherwise the status code is shown.
                        listener.onDownloadFailed(statusCode == 0 ? "证书下载失败，请检查网络设置"
                                : "证书下载失败（" + statusCode + "）");
                    }
                });
    }

    private static String nameFromDisposition(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Content-Disposition".equalsIgnoreCase(header.getName())) {
                    Matcher m = DISPOSITION_NAME.matcher(header.getValue());
                    if (m.find()) {
                        // Keeps only the last segment of the header's name, so a value with
                        // directory parts still lands in the download directory.
                        return new File(m.group(1).trim()).getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Receives progress in percent while the download runs, then either the final absolute path or
     * a failure text.
     */
    public interface OnDownloadListener {

        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed(String msg);
    }
}
