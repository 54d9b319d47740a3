/*
 * Builds the list of files to register from the intent's "type" extra and uploads them when the
 * user confirms. Each case adds one or more Works rows (display name and icon) to mData and the
 * matching paths to filePathList. Row i must keep the same index as path i, because submit reads
 * row i's name and uploads path i. On submit, one UploadTask per row is built with that row's
 * name, its path and a progress bar, and all tasks are run on a cached thread pool.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pribera.app.R;
import com.pribera.app.adapter.WorksRegisterAdapter;
import com.pribera.app.api.upload.UploadTask;
import com.pribera.app.bean.Works;
import com.pribera.app.common.Constants;
import com.pribera.app.listener.ChuckUploadTaskListener;
import com.pribera.app.util.FileUtil;
import com.pribera.app.util.MediaPathUtil;
import com.pribera.app.util.MediaTypeUtil;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.TLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorksRegister extends AppCompatActivity {

    /**
     * Upload paths indexed in the same order as the list rows. The "PHOTOS" case replaces this
     * list with the one from the intent instead of adding to it.
     */
    List<String> filePathList;

    /**
     * 定义一个拥有多个线程的线程池
     */
    ExecutorService workExecutor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        filePathList = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.works_register);
        final ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorksRegister.this.finish();
            }
        });
        final ListView list_works_register = findViewById(R.id.list_works_register);
        // Built as a LinkedList because the adapter constructor below takes a LinkedList and mData
        // is cast to that type.
        List<Works> mData = new LinkedList<>();

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // A missing or unrecognised type leaves both lists empty, so the list shows no rows and
        // submit queues no uploads.
        if (!StringUtils.isEmpty(type)) {
            switch (type) {
                case "PHOTO":
                    String filename = intent.getStringExtra("filename");
                    String filepath = intent.getStringExtra("filepath");
                    // Name and path come from separate "filename" and "filepath" extras.
                    filePathList.add(filepath);
                    Works works = new Works(filename, R.drawable.works_register1, null, null, 0);
                    mData.add(works);
                    break;
                case "WORD":
                    filePathList.add(intent.getStringExtra("filepath"));
                    // Text works get a fixed display name, "文本作品" (text work), rather than the
                    // file's name.
                    Works works2 = new Works("文本作品", R.drawable.works_register2, null, null, 0);
                    mData.add(works2);
                    break;
                case "VIDEO":
                    Uri uri = intent.getData();
                    // The uploaded path always comes from getPath, while the displayed name uses
                    // the version-dependent path below; above API 19 both come from the same call.
                    String mediaPath = MediaPathUtil.getPath(this, uri);
                    filePathList.add(mediaPath);
                    String filePath;
                    if (Build.VERSION.SDK_INT > 19) { //高于 API 19（4.4）时走这里
                        filePath = MediaPathUtil.getPath(this, uri);
                    } else {
                        filePath = MediaPathUtil.getRealPathFromURI(this, uri);
                    }
                    String fileName = FileUtil.getFileName(filePath);
                    Works works3 = new Works(fileName, R.drawable.works_register4, null, null, 0);
                    mData.add(works3);
                    break;
                case "AUDIO":
                    // This case reads the key "filePath", with a capital P, unlike the "filepath"
                    // key used by the PHOTO and WORD cases.
                    String audiopath = intent.getStringExtra("filePath");
                    filePathList.add(audiopath);
                    String audioName = FileUtil.getFileName(audiopath);
                    Works works4 = new Works(audioName, R.drawable.works_register3, null, null, 0);
                    mData.add(works4);
                    break;
                case "PHOTOS":
                    ArrayList<String> pathList = intent.getStringArrayListExtra("photoPath");
                    for (String str : pathList) {
                        String photoName = FileUtil.getFileName(str);
                        Works works5 = new Works(photoName, R.drawable.works_register1, null, null, 0);
                        mData.add(works5);
                    }
                    // Each row was added in the same order as pathList, so using the intent's list
                    // directly keeps indices aligned.
                    filePathList = pathList;
                    break;
                case "FILEALL":
                    String photoPath = intent.getStringExtra("photoPath");
                    filePathList.add(photoPath);
                    String photoName = FileUtil.getFileName(photoPath);
                    // The media type string from MediaTypeUtil picks the icon; anything other than
                    // PHOTO, VIDEO or AUDIO gets the text icon.
                    String mediatype = MediaTypeUtil.getMediaFileType(photoPath);
                    if ("PHOTO".equals(mediatype)) {
                        Works works5 = new Works(photoName, R.drawable.works_register1, null, null, 0);
                        mData.add(works5);
                    } else if ("VIDEO".equals(mediatype)) {
                        Works works5 = new Works(photoName, R.drawable.works_register4, null, null, 0);
                        mData.add(works5);
                    } else if ("AUDIO".equals(mediatype)) {
                        Works works5 = new Works(photoName, R.drawable.works_register3, null, null, 0);
                        mData.add(works5);
                    } else {
                        Works works5 = new Works(photoName, R.drawable.works_register2, null, null, 0);
                        mData.add(works5);
                    }
                    break;
                default:
                    break;
            }
        }
        WorksRegisterAdapter mAdapter = new WorksRegisterAdapter((LinkedList<Works>) mData, this);
        list_works_register.setAdapter(mAdapter);
        Button confirmSubmit = findViewById(R.id.confirmSubmit);
        confirmSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = list_works_register.getCount();
                // Set to 1 once per submit, before any task is queued.
                Constants.FINISHAUTO.set(1);
                for (int i = 0; i < count; i++) {
                    // Passing no convertView and no parent makes the adapter build a fresh row for
                    // position i, and the name field is read from that row.
                    View item = list_works_register.getAdapter().getView(i, null, null);
                    EditText editText = item.findViewById(R.id.txt_aName);
                    String worksName = editText.getText().toString();
                    String filepath = filePathList.get(i);
                    TLog.i("WorksRegister:", worksName + "," + filepath);
                    // 屏幕外的条目没有子 View，进度记在该条目自己的 View 上
                    View row = list_works_register.getChildAt(i - list_works_register.getFirstVisiblePosition());
                    ProgressBar bar = (row != null ? row : item).findViewById(R.id.progressBar);
                    UploadTask.Builder builder = new UploadTask.Builder();
                    builder.setPath(filepath);
                    builder.setChunck(1);
                    // Every task is given the total number of files in this submit.
                    builder.setCount(count);
                    builder.setFileName(worksName);
                    // The listener receives this row's progress bar and name so that it can report
                    // progress for this file.
                    builder.setListener(new ChuckUploadTaskListener(bar, worksName));
                    UploadTask uploadTask = builder.build();
                    // A cached pool starts a thread for each task when none is idle, so all files
                    // upload concurrently with no fixed finishing order.
                    workExecutor.execute(uploadTask);
                }
            }
        });
    }
}
