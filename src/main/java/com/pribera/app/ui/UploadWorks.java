/*
 * Screen for choosing works to register, either images from the album picker or any openable
 * document from the system chooser. Each button launches its picker with its own request code.
 * onActivityResult turns the result into file paths and starts WorksRegister with a "type" extra.
 * Album results go as "PHOTOS" with an ArrayList under "photoPath". A document goes as "FILEALL"
 * with a single path string under the same key.
 */
package com.pribera.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.pribera.app.R;
import com.pribera.app.util.MediaPathUtil;
import com.pribera.app.util.TLog;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

public class UploadWorks extends AppCompatActivity {

    /**
     * Request code for the read-storage permission prompt started from the album button.
     */
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    protected static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;

    /**
     * Request codes that tell onActivityResult whether the result came from the image selector or
     * from the document chooser.
     */
    private static final int REQUEST_IMAGE = 1;

    private static final int REQUEST_FILE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_works);
        final ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadWorks.this.finish();
            }
        });
        Button fromAlbum = findViewById(R.id.fromAlbum);
        fromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission request does not block, so the selector below is started right
                // after the prompt is shown, whatever the user answers.
                if (ActivityCompat.checkSelfPermission(UploadWorks.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UploadWorks.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_READ_ACCESS_PERMISSION);
                }
                // The camera entry is hidden, at most five images can be picked, and an empty
                // origin list means nothing starts preselected.
                MultiImageSelector.create(UploadWorks.this).
                        showCamera(false).
                        count(5).
                        single().
                        multi().
                        origin(new ArrayList<String>()).
                        start(UploadWorks.this, REQUEST_IMAGE);

            }
        });

        Button fromLocalDoc = findViewById(R.id.fromLocalDoc);
        fromLocalDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPathUtil.checkPermission(UploadWorks.this, UploadWorks.this);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), REQUEST_FILE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_IMAGE 主要针对图片回传值处理
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Selected image paths are forwarded as an ArrayList, which WorksRegister's
                // "PHOTOS" case reads with getStringArrayListExtra.
                ArrayList<String> pathList = data.getStringArrayListExtra(MultiImageSelector.EXTRA_RESULT);
                Intent intent = new Intent(this, WorksRegister.class);
                intent.putStringArrayListExtra("photoPath",pathList);
                intent.putExtra("type", "PHOTOS");
                startActivity(intent);
            }
        }
        // REQUEST_FILE 主要针对文件回传值处理
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // The MIME type is only logged and does not affect the flow.
            String type = data.getType();
            TLog.i("type:", type);
            String mediaPath;
            // The check is strictly greater than 19, so on API 19 itself the getRealPathFromURI
            // branch runs.
            if (Build.VERSION.SDK_INT > 19) { //高于 API 19（4.4）时走这里
                mediaPath = MediaPathUtil.getPath(this, uri);
                TLog.i("mediaPath:", mediaPath);
            } else {
                mediaPath = MediaPathUtil.getRealPathFromURI(this, uri);
                TLog.i("mediaPath:", mediaPath);
            }
            Intent intent = new Intent(this, WorksRegister.class);
            // The same "photoPath" key as the album case, but holding one String. WorksRegister's
            // "FILEALL" case reads it with getStringExtra and chooses the icon from the path's
            // media type.
            intent.putExtra("photoPath", mediaPath);
            intent.putExtra("type", "FILEALL");
            startActivity(intent);
        }
    }
}
