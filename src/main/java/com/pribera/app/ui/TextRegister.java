package com.pribera.app.ui;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.util.FileUtil;
import com.pribera.app.util.PermissionUtil.PermissionListener;
import com.pribera.app.util.PermissionUtil.PermissionUtil;
import com.pribera.app.util.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextRegister extends AppCompatActivity {

    private static final String TAG = "TextRegister";
    private static final int SAVE_FILE = 1;
    private Button submit;
    private EditText Texttitle;
    private EditText Textcontent;
    private ProgressBar progressBar;
    private Button reUpload;
    /**
     * Path returned by FileUtil.writeFile for the last saved text; the reUpload handler rebuilds a
     * File from it.
     */
    private String FilePath;
    /**
     * Created again on every submit click that passes the empty-field check.
     */
    PermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_register);
        final ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextRegister.this.finish();
            }
        });
        submit = findViewById(R.id.confirmSubmit);
        Texttitle = findViewById(R.id.inputTitle);
        Textcontent = findViewById(R.id.inputContent);
        progressBar = findViewById(R.id.progressBar1);
        reUpload = findViewById(R.id.reUpload);

        reUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file = new File(FilePath);
                    // The cached file may be gone by the time the user retries, so its existence
                    // is checked before re-sending; otherwise only a toast is shown.
                    if (file.exists()) {
                        uploadFile(file);
                    } else {
                        Toast.makeText(TextRegister.this, "没有找到需要上传的文件", Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(TextRegister.this, "没有找到需要上传的文件", Toast.LENGTH_SHORT).show();
                }


            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Either field being empty stops the flow here, so no file is written and no
                // permission is requested.
                if (StringUtils.isEmpty(Textcontent.getText().toString()) || StringUtils.isEmpty(Texttitle.getText().toString())) {
                    Toast.makeText(TextRegister.this, "标题或内容为空，无需保存提交", Toast.LENGTH_SHORT).show();
                } else {
                    permissionUtil = new PermissionUtil(TextRegister.this);
                    // With the permission already held, saveFile runs at once. Otherwise it runs
                    // only from onGranted, after the user answers the system prompt.
                    if (!permissionUtil.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionListener() {
                            @Override
                            public void onGranted() {
                                saveFile();
                            }

                            @Override
                            public void onDenied(List<String> deniedPermission) {
                                // Only one permission is requested, so the first denied entry is
                                // READ_EXTERNAL_STORAGE.
                                Toast.makeText(TextRegister.this, deniedPermission.get(0) + "权限被拒绝", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onShouldShowRationale(List<String> deniedPermission) {
                                Toast.makeText(TextRegister.this, deniedPermission.get(0) + "您已拒绝过此权限，请通过设置，手动开启此权限 ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        saveFile();
                    }

                }
            }
        });


    }

    private void saveFile() {

        String path = getExternalCacheDir() + "/Files/";
        // The title is used directly as the file name; for example, title "Poem" gives "Poem.txt".
        String filename = new StringBuilder().append(Texttitle.getText().toString()).append(".txt").toString();
        // File text is two tabs, the title, a CRLF, then the body; for example, "Poem" and "Line"
        // give "\t\tPoem\r\nLine".
        String content = new StringBuilder().append("\t\t").append(Texttitle.getText().toString()).append("\r\n").append(Textcontent.getText().toString()).toString();
        // An existing file with the same name blocks the save instead of being overwritten, so the
        // user must change the title.
        if (!FileUtil.checkFileExists(path + filename)) {
            String filePath = FileUtil.writeFile(content, path, filename);
            try {
                File file = new File(filePath);
                uploadFile(file);
            } catch (FileNotFoundException e) {
                Toast.makeText(TextRegister.this, "没有找到需要上传的文件", Toast.LENGTH_SHORT).show();
            }
            // Stored for the reUpload button, which sends this same file again without rewriting
            // it.
            FilePath = filePath;

        } else {
            Toast.makeText(this, "已有同名文件，请重命名", Toast.LENGTH_SHORT).show();
        }

    }

    private void uploadFile(File file) throws FileNotFoundException {
        progressBar.setVisibility(View.VISIBLE);
        // The request runs asynchronously; the progress bar shown above is hidden by the handler's
        // callbacks.
        CopyrightCloudApi.textRegister("app/product/upload", file, TextRegister.this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        boolean status = response.getBoolean("status");
                        // errMsg is read before status is tested, so a response lacking either key
                        // goes to the JSONException branch, which only logs and hides the progress
                        // bar.
                        String errMsg = response.getString("errMsg");
                        // A visible reUpload button means this success answers a retry, so
                        // editSubmit unlocks the fields and keeps their text. After a first-time
                        // upload, the fields are cleared instead.
                        if (status) {
                            // 重传
                            if (reUpload.getVisibility() == View.VISIBLE) {
                                editSubmit();
                            } else {
                                clearAllEditText();
                            }
                            Toast.makeText(TextRegister.this, "已提交成功，请返回操作", Toast.LENGTH_SHORT).show();
                        } else {
                            // A false status is treated like a network failure: the screen
                            // switches to retry mode and the server's errMsg is shown.
                            editReUpload();
                            Toast.makeText(TextRegister.this, errMsg, Toast.LENGTH_SHORT).show();
                        }
                        progressBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        Log.d(TAG, "upload: " + e.getMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(TextRegister.this, "网络错误，请检查网络设置", Toast.LENGTH_SHORT).show();
                editReUpload();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Undoes editReUpload: the submit button returns and both fields become editable again.
     */
    private void editSubmit() {
        submit.setVisibility(View.VISIBLE);
        reUpload.setVisibility(View.GONE);
        Texttitle.setEnabled(true);
        Textcontent.setEnabled(true);
    }

    private void clearAllEditText() {
        Texttitle.getText().clear();
        Textcontent.getText().clear();
    }

    /**
     * Fields are disabled so that the visible text stays matched to the file that reUpload will
     * send; the progress bar is hidden here as well.
     */
    private void editReUpload() {
        submit.setVisibility(View.GONE);
        Texttitle.setEnabled(false);
        Textcontent.setEnabled(false);
        reUpload.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

}
