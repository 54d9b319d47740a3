/*
 * Collects three identity-card photos for personal real-name verification, uploads each one right
 * after it is picked, and then submits the person's name and ID number together with the three
 * server results. Each photo slot has one request code (1, 2 or 3). That code runs through the
 * permission request, the image picker, onActivityResult and uploadImage, so it decides which
 * ImageView, progress circle and result field are touched. A successful upload stores the server's
 * resultData in result_facade, result_reverse or result_handheld. The submit button calls
 * authPerson only when all three fields are non-empty.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.util.FileUtil;
import com.pribera.app.util.ImageUtils;
import com.pribera.app.util.MediaPathUtil;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.ToastTip;
import com.pribera.app.util.UserInfoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.white.progressview.CircleProgressView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNamePerson extends AppCompatActivity{
    /**
     * Request codes for the three photo slots. The same value is passed to requestPermissions and
     * startActivityForResult and is matched again in the upload switch, so the three values must
     * stay distinct and match every case label below.
     */
    private static final int Facade = 1;
    private static final int Reverse = 2;
    private static final int Handheld = 3;
    /**
     * Server-returned identifiers for the uploaded photos. They are null until their upload
     * succeeds, are written on the UI thread, and are read by the submit check and passed on to
     * authPerson.
     */
    private String result_facade,result_reverse,result_handheld;

    ImageView IDCardFacade,IDCardReverse,HandheldIDCard;

    /**
     * Progress circles that take the place of the matching ImageView while its upload runs. They
     * are swapped back when the upload ends.
     */
    CircleProgressView facadeProgressBar,reverseProgressBar,handheldProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_person);

        // The name and ID number come from the launching intent's extras. The submit listener
        // captures them for authPerson.
        Bundle data = getIntent().getExtras();
        final String personalName = data.getString("personalName");
        final String personalIDCardNum = data.getString("personalIDCardNum");

        ImageButton back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView examples = (TextView)findViewById(R.id.examples_blue);
        examples.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RealNamePerson.this,Examples.class);
                startActivity(i);
            }
        });

        Button submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run front, back, then handheld, so only the first missing photo is
                // reported. For example, with only the back photo uploaded, the front-photo toast
                // is shown and nothing is sent.
                if (StringUtils.isEmpty(result_facade)){
                    Toast.makeText(RealNamePerson.this,"请上传身份证正面照",Toast.LENGTH_SHORT).show();
                }else if (StringUtils.isEmpty(result_reverse)){
                    Toast.makeText(RealNamePerson.this,"请上传身份证背面照",Toast.LENGTH_SHORT).show();
                }else if (StringUtils.isEmpty(result_handheld)){
                    Toast.makeText(RealNamePerson.this,"请上传手持身份证照",Toast.LENGTH_SHORT).show();
                }else {
                    authPerson(personalName,personalIDCardNum,result_facade,result_reverse,result_handheld);
                }
            }
        });

        IDCardFacade = (ImageView)findViewById(R.id.IDCardFacade);
        IDCardFacade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is requested with the slot's own code. This lets
                // onRequestPermissionsResult reopen the picker for the same slot once the
                // permission is granted. When the permission is already held, the picker opens
                // directly.
                if (ContextCompat.checkSelfPermission(RealNamePerson.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(RealNamePerson.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},Facade);
                }else {
                    openAlbum(Facade);
                }
            }
        });

        IDCardReverse = (ImageView)findViewById(R.id.IDCardReverse);
        IDCardReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNamePerson.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(RealNamePerson.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},Reverse);
                }else {
                    openAlbum(Reverse);
                }
            }
        });

        HandheldIDCard = (ImageView)findViewById(R.id.handheldIDCard);
        HandheldIDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNamePerson.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(RealNamePerson.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},Handheld);
                }else {
                    openAlbum(Handheld);
                }
            }
        });
        facadeProgressBar = (CircleProgressView) findViewById(R.id.facade_progressBar);
        reverseProgressBar = (CircleProgressView) findViewById(R.id.reverse_progressBar);
        handheldProgressBar = (CircleProgressView) findViewById(R.id.handheld_progressBar);
    }

    /**
     * Opens a content picker limited to images. The type argument becomes the request code that
     * onActivityResult switches on to find the slot.
     */
    private void openAlbum(int type){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent,type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String filepath;
        final Bitmap bitmap;
        // A cancelled pick, or any result other than RESULT_OK, leaves every slot and field
        // unchanged.
        if (resultCode == RESULT_OK){
            Uri uri = data.getData();
            // Above API 19 the URI is resolved through MediaPathUtil.getPath; otherwise
            // getRealPathFromURI is used. An empty or null path skips the rest silently.
            if (Build.VERSION.SDK_INT > 19){
                filepath = MediaPathUtil.getPath(RealNamePerson.this,uri);
            }else {
                filepath = MediaPathUtil.getRealPathFromURI(RealNamePerson.this,uri);
            }
            if (!StringUtils.isEmpty(filepath)){
                File file = new File(filepath);
                // 5 MB upload limit
                if (file.length() <= 5242880) {
                    String filename = FileUtil.getFileName(filepath);
                    // The micro-kind thumbnail is looked up by file name alone. It is handed to
                    // uploadImage so it can be shown in the slot after the server accepts the
                    // file.
                    bitmap = ImageUtils.loadImgThumbnail(RealNamePerson.this, filename,
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                    // The slot's ImageView is hidden and its progress circle shown before the
                    // upload starts. The success, rejected and network-failure paths in
                    // uploadImage swap them back.
                    switch (requestCode) {
                        case Facade:
                            IDCardFacade.setVisibility(View.GONE);
                            facadeProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Facade, bitmap);
                            break;
                        case Reverse:
                            IDCardReverse.setVisibility(View.GONE);
                            reverseProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Reverse, bitmap);
                            break;
                        case Handheld:
                            HandheldIDCard.setVisibility(View.GONE);
                            handheldProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Handheld, bitmap);
                            break;
                    }
                } else {
                    Toast.makeText(RealNamePerson.this, "照片已超过5M，请重新选择",
                            Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Maps the permission request code back to a slot. An unrecognised code leaves type at 0,
        // which still opens the picker, but 0 matches no case in onActivityResult, so nothing is
        // uploaded.
        int type = 0;
        switch (requestCode){
            case Facade:
                type = Facade;
                break;
            case Reverse:
                type = Reverse;
                break;
            case Handheld:
                type = Handheld;
                break;
        }
        // Each request asks for a single permission, so only the first result is checked. An empty
        // results array is treated as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openAlbum(type);
        }else {
            Toast.makeText(this,"you denided the permission",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the progress circle and ImageView for the slot, then posts the file with the stored
     * user token. All callbacks below capture these final locals. An unknown type leaves both of
     * them null.
     */
    private void uploadImage(String filePath, int ImageType,Bitmap bitmap){
        final CircleProgressView progressBar;
        final ImageView image;
        final Bitmap bitmapTmp = bitmap;
        final int imageType = ImageType;
        switch (ImageType){
            case Facade:
                progressBar = facadeProgressBar;
                image = IDCardFacade;
                break;
            case Reverse:
                progressBar = reverseProgressBar;
                image = IDCardReverse;
                break;
            case Handheld:
                progressBar = handheldProgressBar;
                image = HandheldIDCard;
                break;
            default:
                progressBar = null;
                image = null;
                break;
        }
        // If the file no longer exists at this path, no request is sent.
        File file = new File(filePath);
        if (file.exists()) {
            try {
                CopyrightCloudApi.uploadIDCardAndLicense("app/user/upload", file, UserInfoUtils.getToken(this),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (response != null){
                                    try {
                                        // The response must carry a boolean status. When it is
                                        // true, resultData is the identifier that the submit check
                                        // later requires for this slot.
                                        boolean status = response.getBoolean("status");
                                        if (status){
                                            final String result = response.getString("resultData");
                                            // The result field write and the view changes are
                                            // posted to the main thread. This keeps them on the
                                            // same thread as the submit listener that reads the
                                            // fields.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    switch (imageType){
                                                        case Facade:
                                                            result_facade = result;
                                                            break;
                                                        case Reverse:
                                                            result_reverse = result;
                                                            break;
                                                        case Handheld:
                                                            result_handheld = result;
                                                            break;
                                                    }
                                                    // The picked image's thumbnail replaces the
                                                    // placeholder in the slot, which stays hidden until
                                                    // the delayed runnable below shows it.
                                                    image.setImageBitmap(bitmapTmp);
                                                    // 满格的进度条停留 800 毫秒再隐藏，不阻塞主线程
                                                    progressBar.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                            image.setVisibility(View.VISIBLE);
                                                        }
                                                    }, 800);
                                                }
                                            });
                                        }else {
                                            // A false status shows a retry message and restores
                                            // the slot at once. The result field keeps any earlier
                                            // value.
                                            Toast.makeText(RealNamePerson.this,"上传失败，请重试",Toast.LENGTH_SHORT).show();
                                            progressBar.setVisibility(View.GONE);
                                            image.setVisibility(View.VISIBLE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                // Computes the percentage sent. For example, 250000 of 1000000
                                // bytes gives 25.0, and the circle is set to 25. A total of 0 or
                                // less gives -1.
                                final double progress = (totalSize > 0) ? (bytesWritten * 1.0 / totalSize) * 100 : -1;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress((int) progress);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // On a network or HTTP failure, the slot is restored immediately
                                // and its result field is not touched.
                                Toast.makeText(RealNamePerson.this,"网络错误，请检查网络设置",Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                image.setVisibility(View.VISIBLE);
                            }
                        });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void authPerson(String name,String IDCard,String cardFront,String cardBack,String holdCard){
        // Sends the name, the ID number and the three upload identifiers, together with the user
        // token, to the personal authentication endpoint.
        CopyrightCloudApi.authenticationForPerson("app/user/doPersonalAuth", UserInfoUtils.getToken(this), name, IDCard, cardFront, cardBack, holdCard
                , new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null){
                            try {
                                boolean status = response.getBoolean("status");
                                String errMsg = response.getString("errMsg");
                                // On acceptance, a tip is shown and the home screen opens with
                                // extra id set to 2. If a home instance is already in the task,
                                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above it, this
                                // screen included.
                                if (status){
                                    ToastTip.getToastTips().ToastShow(RealNamePerson.this,null,"您的资料已提交审核，审核结果将通过短信或者邮箱方式通知，请耐心等待。");
                                    Intent intent = new Intent(RealNamePerson.this,HomepageIndex.class);
                                    intent.putExtra("id",2);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }else {
                                    // A rejected submission shows the server's errMsg and keeps
                                    // this screen open, so the same uploads can be submitted
                                    // again.
                                    Toast.makeText(RealNamePerson.this,errMsg,Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(RealNamePerson.this,"网络错误，请检查网络设置",Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
