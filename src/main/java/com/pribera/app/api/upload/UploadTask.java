/*
 * Uploads one local file in 512 KB pieces on the calling thread and reports each step to an
 * UploadTaskListener. run() works out the piece count, then for each piece from the start piece on
 * it reads the bytes, posts them with a blocking HTTP client and reads the reply through a fresh
 * BlockHandler, whose fields it checks once post returns. The first error ends the task with
 * onError; a middle piece reports onUploading and the last one reports onUploadSuccess. Instances
 * are created through Builder.
 */
package com.pribera.app.api.upload;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.util.UserInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;

import cz.msebera.android.httpclient.Header;

/**
 * 作品分片上传任务
 */
public class UploadTask implements Runnable {

    private static final String UPLOAD_URL = "app/product/upload";

    /** 分片大小：512 KB */
    private static final int BLOCK_SIZE = 512 * 1024;

    private String path;
    /**
     * The 1-based number of the first piece to send, so a resumed upload can skip pieces already
     * sent. The constructor raises values below 1 to 1.
     */
    private int chunck;
    /**
     * Stored and handed out by getCount; nothing in this class reads it.
     */
    private int count;
    private String fileName;
    private UploadTaskListener listener;

    private UploadTask(Builder builder) {
        path = builder.path;
        chunck = builder.chunck < 1 ? 1 : builder.chunck;
        count = builder.count;
        fileName = builder.fileName;
        listener = builder.listener;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void run() {
        // A null path, a directory or a missing file ends the task with one onError at progress 0,
        // before any network work.
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            listener.onError(this, UploadStatus.UPLOAD_ERROR_FILE_NOT_FOUND, "文件不存在：" + path, 0);
            return;
        }
        long length = file.length();
        // Ceiling division, with an empty file still counted as one piece: 1,300,000 bytes gives
        // (1,300,000 + 524,287) / 524,288 = 3 pieces, and the last one holds 251,424 bytes.
        int chunks = length == 0 ? 1 : (int) ((length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        // A synchronous client returns from post only after the handler has run, which lets the
        // loop read the handler's fields right after the call, so run() blocks for each request
        // and belongs on a worker thread.
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(30000);
        client.addHeader("User_Token", UserInfoUtils.getToken(BaseApplication.context()));
        // If the start piece is past the last piece, the loop never runs and the listener gets no
        // call.
        for (int chunk = chunck; chunk <= chunks; chunk++) {
            // A failure reports the share of pieces that finished before this one: failing on
            // piece 2 of 3 reports 33.
            int progress = (chunk - 1) * 100 / chunks;
            byte[] block = length == 0 ? new byte[0]
                    : FileUtils.getBlock((long) (chunk - 1) * BLOCK_SIZE, file, BLOCK_SIZE);
            if (block == null) {
                listener.onError(this, UploadStatus.UPLOAD_ERROR_IO_ERROR, "读取文件失败：" + file.getName(), progress);
                return;
            }
            RequestParams params = new RequestParams();
            params.put("fileName", fileName);
            params.put("chunk", chunk);
            params.put("chunks", chunks);
            params.put("file", new ByteArrayInputStream(block), file.getName(), "application/octet-stream");
            // Each piece gets a new handler, so a result or error from the previous piece cannot
            // carry over.
            BlockHandler handler = new BlockHandler();
            client.post(ApiHttpClient.getAbsoluteApiUrl(UPLOAD_URL), params, handler);
            // errMsg is null only after onSuccess has seen a reply with a true status, so a reply
            // that never arrives also counts as a failure.
            if (handler.errMsg != null) {
                listener.onError(this, UploadStatus.UPLOAD_STATUS_ERROR, handler.errMsg, progress);
                return;
            }
            // After piece 2 of 3 succeeds, onUploading reports 2 * 100 / 3 = 66. The last piece
            // calls onUploadSuccess with 100 instead.
            if (chunk < chunks) {
                listener.onUploading(this, handler.resultData, chunk * 100 / chunks);
            } else {
                listener.onUploadSuccess(this, handler.resultData, 100);
            }
        }
    }

    /**
     * 单个分片的应答：成功时记下 resultData，失败时记下错误信息
     */
    private static class BlockHandler extends AsyncHttpResponseHandler {

        /**
         * Set only by an accepted reply: the server's resultData, or empty text when the key is
         * missing, because optString gives "" then.
         */
        String resultData;
        /**
         * Starts with the network error text, so a handler that receives no callback still reads
         * as failed.
         */
        String errMsg = "网络错误，请检查网络设置";

        BlockHandler() {
            // 回调直接在上传线程中执行，上传线程没有 Looper
            super(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // An HTTP success still counts as a failure when the body is not JSON or its status is
            // false or missing, because optBoolean gives false for a missing key.
            JSONObject json = parse(responseBody);
            if (json == null) {
                errMsg = "服务器应答格式错误";
            } else if (!json.optBoolean("status")) {
                String msg = json.optString("errMsg");
                errMsg = msg.isEmpty() ? "上传失败" : msg;
            } else {
                resultData = json.optString("resultData");
                errMsg = null;
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On an HTTP failure, the server's errMsg is used if the body carries one; otherwise
            // the network error text is used.
            JSONObject json = parse(responseBody);
            String msg = json == null ? "" : json.optString("errMsg");
            errMsg = msg.isEmpty() ? "网络错误，请检查网络设置" : msg;
        }

        /**
         * Returns null for a null or empty body and for text that is not a JSON object, so each
         * caller needs only one null check.
         */
        private static JSONObject parse(byte[] body) {
            if (body == null || body.length == 0) {
                return null;
            }
            try {
                return new JSONObject(new String(body, Charset.forName("UTF-8")));
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Defaults are start piece 1 and count 1, with a null path, fileName and listener. build()
     * does not check these; a null listener fails at the first callback inside run().
     */
    public static class Builder {

        private String path;
        private int chunck = 1;
        private int count = 1;
        private String fileName;
        private UploadTaskListener listener;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setChunck(int chunck) {
            this.chunck = chunck;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setListener(UploadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public UploadTask build() {
            return new UploadTask(this);
        }
    }
}
