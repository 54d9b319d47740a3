/*
 * Shows one registered work, identified by the "id" extra, and lets the user open its certificate.
 * onCreate calls getProduct, whose JSON response fills the name, the type icon and the
 * registration time. Tapping the certificate image downloads the certificate into the external
 * cache through DownloadUtil. On success the listener sends the File to the handler, which opens
 * it as a PDF through a chooser and then finishes this activity. Each network step shows a loading
 * dialog from WeiboDialogUtils and closes it in both the success and failure callbacks.
 */
package com.pribera.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.util.DownloadUtil;
import com.pribera.app.util.TLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WorksInformation extends AppCompatActivity {
    /**
     * Server type codes, compared as strings in setImageResource; video maps to works_register4
     * and audio to works_register3.
     */
    private static final String PHOTO = "1";
    private static final String WORD = "2";
    private static final String VIDEO = "3";
    private static final String AUDIO = "4";
    ImageView works;
    TextView worksName;
    TextView storageTime;
    TextView storageState;
    /**
     * Message code for the handler; only DOWNLOAD_SUCCESS is acted on.
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_ERROR = 2;
    ImageView viewCertificate;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. The download listener therefore hands the File over here instead of starting the
     * viewer itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DOWNLOAD_SUCCESS) {
                File file = (File) msg.obj;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromFile(file);
                // The MIME type is always "application/pdf", whatever the downloaded file's
                // extension.
                intent.setDataAndType(uri, "application/pdf");
                startActivity(Intent.createChooser(intent, "请选择"));
                // The activity finishes once the chooser is launched, so closing the viewer does
                // not return to this screen.
                finish();
            }


        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.works_information);
        Intent intent = getIntent();
        // A missing extra yields id 0, and that id is still used for both the info request and the
        // certificate URL.
        final Long id = intent.getLongExtra("id", 0);
        works = findViewById(R.id.works);
        worksName = findViewById(R.id.worksName);
        storageTime = findViewById(R.id.storageTime);
        storageState = findViewById(R.id.storageState);
        viewCertificate = findViewById(R.id.viewCertificate);
        viewCertificate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed in onDownloadSuccess and onDownloadFailed; progress updates
                // are only logged.
                final Dialog progress = WeiboDialogUtils.createLoadingDialog(WorksInformation.this, "正在下载证书");
                String saveDir = getExternalCacheDir() + "/copyrightcloud/cert/";
                // The id is appended as a query parameter; for example, id 42 requests
                // "/app/product/downloadCert?id=42".
                DownloadUtil.getInstance().download("/app/product/downloadCert?id=" + id, saveDir, new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(String path) {
                        Message message = Message.obtain();
                        File file = new File(path);
                        message.obj = file;
                        message.what = DOWNLOAD_SUCCESS;
                        // The File reaches the main thread through the message's obj field and is
                        // cast back in handleMessage.
                        handler.sendMessage(message);
                        WeiboDialogUtils.closeDialog(progress);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        TLog.i("WorksInformation:", "已下载" + progress);
                    }

                    @Override
                    public void onDownloadFailed(String msg) {
                        Toast.makeText(BaseApplication.context(), msg, Toast.LENGTH_SHORT).show();
                        WeiboDialogUtils.closeDialog(progress);
                    }
                });
            }
        });

        final ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorksInformation.this.finish();
            }
        });
        getProduct(id);

    }

    private void getProduct(Long id) {
        final Dialog progress = WeiboDialogUtils.createLoadingDialog(this, "正在加载作品");
        CopyrightCloudApi.getProduct("app/product/getProductInfo", id, this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        boolean status = response.getBoolean("status");

                        // A false status leaves the text views unchanged and shows no message;
                        // only the dialog is closed.
                        if (status) {
                            JSONObject result = response.getJSONObject("resultData");
                            String name = result.getString("productName");
                            worksName.setText(name);
                            // The type string, such as "3", selects the icon through
                            // setImageResource.
                            String type = result.getString("type");
                            setImageResource(type);
                            String date = result.getString("registerTime");
                            storageTime.setText(date);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The dialog is closed after any successful HTTP reply, including a null body, a
                // false status or a JSON parse error.
                WeiboDialogUtils.closeDialog(progress);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                WeiboDialogUtils.closeDialog(progress);
                Toast.makeText(WorksInformation.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any unrecognised type code gets the same text icon as WORD.
     */
    private void setImageResource(String type) {
        switch (type) {
            case PHOTO:
                works.setImageResource(R.drawable.works_register1);
                break;
            case WORD:
                works.setImageResource(R.drawable.works_register2);
                break;
            case VIDEO:
                works.setImageResource(R.drawable.works_register4);
                break;
            case AUDIO:
                works.setImageResource(R.drawable.works_register3);
                break;
            default:
                works.setImageResource(R.drawable.works_register2);
                break;
        }
    }
}
