/*
 * Runs the enterprise verification screen: the user picks four images from the gallery (ID front,
 * ID back, handheld ID and business license), each image is uploaded on its own, and a final
 * request is submitted with the text details passed in by the launching intent. One int code names
 * each image slot. It is the permission request code, then the picker request code, then the
 * upload's ImageType, so a tap, a permission grant and a picker result all route back to the same
 * slot. A successful upload stores the server's returned string in that slot's result_* field.
 * Submit is allowed only once all four result_* fields are non-empty.
 */
package com.pribera.app.ui;

import android.Manifest;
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

/**
 * 企业认证
 */
public class RealNameEnterprise extends AppCompatActivity {

    /**
     * Each button opens the picker for its slot and later shows that slot's thumbnail. It is
     * hidden while its progress view is shown during the upload.
     */
    private ImageButton facade;
    private ImageButton reverse;
    private ImageButton handheld;
    private ImageButton licensePhoto;
    /**
     * These come from the launching intent. Only the name and ID pair that matches operator is
     * filled; the other pair stays null.
     */
    private String enterpriseName;
    private String corporationName;
    private String agentName;
    private String operator;
    private String corporationIDCardNum;
    private String agentIDCardNum;
    private String licenseNumber;
    /**
     * Each holds the "resultData" string the upload endpoint returned for its slot. A later
     * successful upload to the same slot overwrites it, and a failed one leaves it unchanged.
     */
    private String result_facade;
    private String result_reverse;
    private String result_handheld;
    private String result_license;
    /**
     * These four values must stay distinct, because they are compared as request codes in
     * onActivityResult and onRequestPermissionsResult and as ImageType in uploadImage.
     */
    private static final int Facade = 1;
    private static final int Reverse = 2;
    private static final int Handheld = 3;
    private static final int License = 4;
    /**
     * Each progress view is made visible in place of its slot's button while that slot uploads.
     */
    CircleProgressView facadeProgressBar;
    CircleProgressView reverseProgressBar;
    CircleProgressView handheldProgressBar;
    CircleProgressView licenseProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_enterprise);

        //获取用户输入的法人信息或者经办人信息
        operator = getIntent().getStringExtra("operator");
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        licenseNumber = getIntent().getStringExtra("licenseNumber");
        TextView textCorporationIDCardFacade = (TextView) findViewById(R.id.textCorporationIDCardFacade);
        TextView textCorporationIDCardReverse = (TextView) findViewById(R.id.textCorporationIDCardReverse);
        // "corporation" and "agent" are the only values handled. For any other value, or null,
        // both name and ID pairs stay null and the two labels are left as the layout set them.
        if (operator != null && operator.equals("corporation")) {
            textCorporationIDCardFacade.setText("法人身份证正面照");
            textCorporationIDCardReverse.setText("法人身份证反面照");
            corporationName = getIntent().getStringExtra("corporationName");
            corporationIDCardNum = getIntent().getStringExtra("corporationIDCardNum");
        } else if (operator != null && operator.equals("agent")) {
            textCorporationIDCardFacade.setText("代理人身份证正面照");
            textCorporationIDCardReverse.setText("代理人身份证反面照");
            agentName = getIntent().getStringExtra("agentName");
            agentIDCardNum = getIntent().getStringExtra("agentIDCardNum");
        }

        // 初始化组件
        facade = (ImageButton) findViewById(R.id.corporationIDCardFacade);
        reverse = (ImageButton) findViewById(R.id.corporationIDCardReverse);
        handheld = (ImageButton) findViewById(R.id.handheldIDCard);
        licensePhoto = (ImageButton) findViewById(R.id.enterpriseBusinessLicense);
        // All four slot listeners follow one pattern. Without storage permission, the slot code is
        // passed as the request code so onRequestPermissionsResult can open the picker for that
        // same slot once permission is granted.
        facade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNameEnterprise.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RealNameEnterprise.this,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},Facade);
                } else {
                    openAlbum(Facade);
                }
            }
        });
        reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNameEnterprise.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RealNameEnterprise.this,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},Reverse);
                } else {
                    openAlbum(Reverse);
                }
            }
        });
        handheld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNameEnterprise.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RealNameEnterprise.this,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},Handheld);
                } else {
                    openAlbum(Handheld);
                }
            }
        });
        licensePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(RealNameEnterprise.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RealNameEnterprise.this,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},License);
                } else {
                    openAlbum(License);
                }
            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RealNameEnterprise.this.finish();
            }
        });

        TextView examples = (TextView) findViewById(R.id.examples_blue);
        examples.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RealNameEnterprise.this, Examples.class);
                startActivity(i);
            }
        });

        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in slot order, so only the first missing image is reported. For
                // example, with the front and back uploaded but no handheld photo, only the
                // handheld toast appears.
                if (StringUtils.isEmpty(result_facade)) {
                    Toast.makeText(RealNameEnterprise.this,"请上传身份证正面照", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isEmpty(result_reverse)) {
                    Toast.makeText(RealNameEnterprise.this,"请上传身份证背面照", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isEmpty(result_handheld)) {
                    Toast.makeText(RealNameEnterprise.this,"请上传手持身份证照", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isEmpty(result_license)) {
                    Toast.makeText(RealNameEnterprise.this,"请上传营业执照", Toast.LENGTH_SHORT).show();
                } else {
                    // operateType is "1" only when operator is "agent", otherwise "2", and the
                    // name and ID follow the same test. A null operator therefore sends "2" with
                    // corporationName and corporationIDCardNum, both null in that case.
                    authEnterprise(enterpriseName, licenseNumber,result_license, (!StringUtils.isEmpty(operator) && "agent".equals(operator)) ? "1" : "2", (!StringUtils.isEmpty(operator) && "agent".equals(operator)) ? agentName : corporationName, (!StringUtils.isEmpty(operator) && "agent".equals(operator)) ? agentIDCardNum : corporationIDCardNum, result_facade, result_reverse, result_handheld);
                }
            }
        });

        facadeProgressBar = (CircleProgressView) findViewById(R.id.facade_progressBar);
        reverseProgressBar = (CircleProgressView) findViewById(R.id.reverse_progressBar);
        handheldProgressBar = (CircleProgressView) findViewById(R.id.handheld_progressBar);
        licenseProgressBar = (CircleProgressView) findViewById(R.id.license_progressBar);
    }

    // 打开相册
    private void openAlbum(int type) {
        // ACTION_GET_CONTENT with an image MIME type lets the user choose an image from any
        // content provider. The slot code comes back as requestCode in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns a non-OK result and is ignored, so that slot's button and
        // stored result stay as they were.
        if(resultCode == RESULT_OK){
            // 判断手机系统版本号
            Uri uri = data.getData();
            String filepath = null;
            if (Build.VERSION.SDK_INT > 19) {
                // 4.4以上系统使用这个方法处理图片
                filepath = MediaPathUtil.getPath(this, uri);
            } else {
                // 4.4及以下系统使用这个方法处理图片
                filepath = MediaPathUtil.getRealPathFromURI(this, uri);
            }

            // A URI that can't be resolved to a path is silently ignored.
            if (!StringUtils.isEmpty(filepath)) {
                File file = new File(filepath);
                // 5242880 is 5 × 1024 × 1024 bytes. A 5,242,880-byte file passes, and a
                // 6,000,000-byte file gets the toast and is not uploaded.
                if (file.length() > 5242880) {
                    Toast.makeText(this, "照片已超过5M，请重新选择", Toast.LENGTH_SHORT).show();
                } else {
                    // The thumbnail is looked up by file name, not by full path. It is only shown
                    // on the button after the upload succeeds.
                    String filename = FileUtil.getFileName(filepath);
                    Bitmap bitmap = ImageUtils.loadImgThumbnail(this, filename, MediaStore.Images.Thumbnails.MICRO_KIND);
                    // The button is swapped for its progress view before the upload starts. An
                    // unknown request code matches no case, so nothing is uploaded.
                    switch (requestCode) {
                        case Facade:
                            facade.setVisibility(View.GONE);
                            facadeProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Facade, bitmap);
                            break;
                        case Reverse:
                            reverse.setVisibility(View.GONE);
                            reverseProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Reverse, bitmap);
                            break;
                        case Handheld:
                            handheld.setVisibility(View.GONE);
                            handheldProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, Handheld, bitmap);
                            break;
                        case License:
                            licensePhoto.setVisibility(View.GONE);
                            licenseProgressBar.setVisibility(View.VISIBLE);
                            uploadImage(filepath, License, bitmap);
                            break;
                        default:
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        // An unknown request code leaves type at 0. openAlbum(0) would then return with request
        // code 0, which matches no case in onActivityResult's switch.
        int type = 0;
        switch(requestCode){
            case Facade:
                type = Facade;
                break;
            case Reverse:
                type = Reverse;
                break;
            case Handheld:
                type = Handheld;
                break;
            case License:
                type = License;
                break;
            default:
                break;
        }
        // Only the first result is checked, since each request asks for a single permission. On
        // denial nothing happens, and tapping the button asks again.
        if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openAlbum(type);
        }
    }

    /**
     * 上传图片
     * @param filePath 图片路径
     * @param ImageType 图片类型，1：身份证正面照，2：身份证背面照，3：手持身份证照，4：营业执照。
     */
    private void uploadImage(String filePath, final int ImageType, final Bitmap bitmap) {
        // If the file does not exist, this method returns without sending anything.
        File file = new File(filePath);
        if (file.exists()) {
            CircleProgressView progressBarTemp = null;
            ImageView imageTemp = null;
            try {
                // This picks the progress view and button for the slot. They are copied into final
                // locals below so the anonymous handlers can capture them.
                switch (ImageType) {
                    case Facade:
                        progressBarTemp = facadeProgressBar;
                        imageTemp = facade;
                        break;
                    case Reverse:
                        progressBarTemp = reverseProgressBar;
                        imageTemp = reverse;
                        break;
                    case Handheld:
                        progressBarTemp = handheldProgressBar;
                        imageTemp = handheld;
                        break;
                    case License:
                        progressBarTemp = licenseProgressBar;
                        imageTemp = licensePhoto;
                        break;
                    default:
                }
                final CircleProgressView progressBar = progressBarTemp;
                final ImageView image = imageTemp;
                // The file is posted with the current user's token. The handler's callbacks update
                // this slot's progress view, button and result field.
                CopyrightCloudApi.uploadIDCardAndLicense("app/user/upload", file, UserInfoUtils.getToken(this), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // A true "status" means the upload was accepted, and "resultData"
                                // is then kept as the slot's result. getBoolean and getString
                                // throw when a key is absent, which lands in the catch below.
                                boolean status = response.getBoolean("status");
                                if (status) {
                                    final String result = response.getString("resultData");
                                    // The field write and view updates are posted to the UI
                                    // thread, so they happen together on the thread that owns the
                                    // views.
                                    RealNameEnterprise.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (ImageType) {
                                                case Facade:
                                                    result_facade = result;
                                                    break;
                                                case Reverse:
                                                    result_reverse = result;
                                                    break;
                                                case Handheld:
                                                    result_handheld = result;
                                                    break;
                                                case License:
                                                    result_license = result;
                                                    break;
                                                default:
                                            }
                                            image.setImageBitmap(bitmap);
                                            // 满格的进度条停留 800 毫秒再隐藏，不阻塞主线程
                                            progressBar.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //设置进度条为隐藏
                                                    progressBar.setVisibility(View.GONE);
                                                    image.setVisibility(View.VISIBLE);
                                                }
                                            }, 800);
                                        }
                                    });
                                } else {
                                    // A rejected upload restores the button so the user can tap it
                                    // and pick again. The slot's previous result, if any, is kept.
                                    Toast.makeText(RealNameEnterprise.this, "上传失败，请重试", Toast.LENGTH_SHORT).show();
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
                        // 方法中获取进度信息
                        //总字节数大于0才进行下一步操作
                        final double d;
                        // Progress is a percentage. Writing 512,000 of 2,048,000 bytes gives 25.0,
                        // and setProgress receives 25. The (int) cast truncates, so 99.9 becomes
                        // 99. An unknown total of zero or less sends -1.
                        if (totalSize > 0){
                            //使用double进行计算，得到百分比
                            d = bytesWritten * 1.0/totalSize * 100;
                        } else {
                            d = -1;
                        }
                        RealNameEnterprise.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //主线程进行UI操作
                                //并将上传进度给进度条
                                // 将double转为int类型
                                progressBar.setProgress((int) d);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A network failure restores the button and leaves the slot's result
                        // unchanged, so an earlier successful upload still counts at submit.
                        Toast.makeText(RealNameEnterprise.this, "网络错误，请检查网络设置", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This sends the enterprise name, license number, the license image result, operateType, the
     * operator's name and ID number, and the three ID image results, with null as the final field
     * before the handler.
     */
    private void authEnterprise(String companyName, String license,String licensePhoto,String operateType,String operateName,String idCard,String cardFront,String cardBack,String holdCard) {
        CopyrightCloudApi.authenticationForEnterprise("app/user/doCompanyAuth", UserInfoUtils.getToken(RealNameEnterprise.this), companyName, license, licensePhoto, operateType, operateName, idCard, cardFront,cardBack,holdCard, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        boolean status = response.getBoolean("status");
                        // errMsg is read before status is checked. A response without "errMsg"
                        // throws, and then neither the success branch nor the error toast runs.
                        String errMsg = response.getString("errMsg");
                        if (status) {
                            // On success, the app shows a confirmation tip and opens HomepageIndex
                            // with extra id 2. FLAG_ACTIVITY_CLEAR_TOP finishes any activities
                            // above an existing HomepageIndex in the task.
                            ToastTip.getToastTips().ToastShow(RealNameEnterprise.this, null, "您的资料已提交审核，审核结果将通过短信或者邮箱方式通知，请耐心等待。");

                            //提交成功跳转首页
                            Intent intent = new Intent(RealNameEnterprise.this, HomepageIndex.class);
                            intent.putExtra("id",2);
                            //清除之前启动的Activity
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            // The server's errMsg is shown as is. The uploaded results stay set,
                            // so the user can press submit again.
                            Toast.makeText(RealNameEnterprise.this, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On a network failure, all form state is kept, so submitting again resends the
                // same data.
                Toast.makeText(RealNameEnterprise.this, "网络错误，请检查网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
