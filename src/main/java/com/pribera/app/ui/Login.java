/*
 * Implements the sign-in screen. It checks the account, the password and, when shown, the
 * verification code locally, then posts them to the login endpoint. On success it stores the
 * returned token, requests user details and opens HomepageIndex. The verification-code row starts
 * hidden and is shown or hidden by a server check of the account's failed-login count, which runs
 * when the account field loses focus and after each rejected login. The code image comes from a
 * separate request made on start and on each tap of the image, and network callbacks post Messages
 * to msgHandler, which updates the verification-code views.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.util.CodeUtils;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.UserInfoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * Despite its name, this ImageView shows the rendered verification-code image; its visibility
     * also serves as the state that isVerifyCodeShow reads.
     */
    private ImageView QRCode;
    private EditText account, password, verifyCode;
    private boolean loginErrorCountchecked = false;
    /**
     * SETVERIFYCODEVISIBILITY and UPDATEVERIFYCODE are msg.what values and must stay distinct;
     * SHOWVERIFYCODE and HIDEVERIFYCODE are arg1 values used only with the visibility message, so
     * sharing 1 and 0 with the what codes does not clash.
     */
    private static final int SETVERIFYCODEVISIBILITY = 1;
    private static final int UPDATEVERIFYCODE = 0;
    private static final int SHOWVERIFYCODE = 1;
    private static final int HIDEVERIFYCODE = 0;
    // 处理需要在主panel更改的动态布局
    private Handler msgHandler = new Handler() {
        // Runs on the Looper of the thread that created the Handler, which is the main thread
        // because the field is initialised while the activity is constructed, so view changes
        // happen there.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SETVERIFYCODEVISIBILITY:
                    int isShow = msg.arg1;
                    // An arg1 other than 0 or 1 leaves the views unchanged.
                    if (isShow == SHOWVERIFYCODE)
                    {
                        setVerifyCodeVisibility(true);
                    }
                    else if (isShow == HIDEVERIFYCODE)
                    {
                        setVerifyCodeVisibility(false);
                    }

                    break;
                case UPDATEVERIFYCODE:
                    // A missing key gives an empty string, which is still passed to createBitmap.
                    String verCode = msg.getData().getString("verCode", "");

                    Bitmap bitmap = CodeUtils.getInstance().createBitmap(verCode);
                    QRCode.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages, so a queued visibility or image update is not handled after
        // the activity is gone.
        if (msgHandler != null) {
            msgHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        account = (EditText) findViewById(R.id.editAccount);
        password = (EditText) findViewById(R.id.editPassword);
        verifyCode = (EditText)findViewById(R.id.editVerCode);
        QRCode = (ImageView) findViewById(R.id.QRCode);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView forgetPassword = (TextView)findViewById(R.id.forgetPassword);
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Login.this, ResetPassword.class);
                startActivity(i);
            }
        });

        TextView register = (TextView)findViewById(R.id.haveNoAccount);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Login.this, Register.class);
                startActivity(i);
            }
        });

        // Checks run when a field loses focus, not on each keystroke, so a toast appears as the
        // user leaves a field.
        account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    checkAccount(account.getText().toString());
                    // The failed-login lookup runs whatever checkAccount returned, because that
                    // result is not used here.
                    checkLoginErrorTimes(); // 检查是否需要显示验证码
                }
            }
        });
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPassword(password.getText().toString());
                }
            }
        });
        verifyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkVerifyCode(verifyCode.getText().toString());
                }
            }
        });

        final Button login = (Button)findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        QRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });

        // The image request is asynchronous, so hiding the row on the next line happens first; the
        // bitmap is still set on the hidden view when the reply arrives.
        getVerifyCode();
        setVerifyCodeVisibility(false);
    }

    /**
     * Hides or shows the input, its icon, the code image and both divider lines together, so the
     * row is never partly shown.
     */
    private void setVerifyCodeVisibility(boolean visibility)
    {
        ImageView verCode = (ImageView)findViewById(R.id.verCode);
        ImageView line2 = (ImageView)findViewById(R.id.line2);
        ImageView line = (ImageView)findViewById(R.id.line4);

        if (visibility == false)
        {
            verifyCode.setVisibility(View.GONE);
            verCode.setVisibility(View.GONE);
            QRCode.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        else
        {
            verifyCode.setVisibility(View.VISIBLE);
            verCode.setVisibility(View.VISIBLE);
            QRCode.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only for a non-empty value that StringUtils accepts as a phone number or an
     * email; each failure shows a single toast naming the problem.
     */
    private boolean checkAccount(String mAccount)
    {
        boolean checked = false;

        if (StringUtils.isEmpty(mAccount))
        {
            Toast.makeText(this, "账户为空", Toast.LENGTH_SHORT).show();
        }
        else if (!StringUtils.isPhoneNumber(mAccount) && !StringUtils.isEmail(mAccount))
        {
            Toast.makeText(this, "请输入正确的账号", Toast.LENGTH_SHORT).show();
        }
        else
            checked = true;

        return checked;
    }

    /**
     * Empty and malformed passwords get different toasts; the format rule itself lives in
     * StringUtils.checkPassword, and the toast describes it as 6 to 14 characters with letters and
     * digits.
     */
    private boolean checkPassword(String mPassword)
    {
        boolean checked = false;

        if (StringUtils.isEmpty(mPassword))
        {
            Toast.makeText(this, "密码为空", Toast.LENGTH_SHORT).show();
        }
        else if (!StringUtils.checkPassword(mPassword))
        {
            Toast.makeText(this, "请输入6至14位，包含字母和数字", Toast.LENGTH_SHORT).show();
        }
        else
            checked = true;

        return checked;
    }

    /**
     * A hidden code field always passes, so a code is required only after the server-driven check
     * has shown the row, and then it only has to be non-empty.
     */
    private boolean checkVerifyCode(String mVerCode)
    {
        boolean checked = false;

        if (verifyCode.getVisibility() == View.VISIBLE)
        {
            if (StringUtils.isEmpty(mVerCode))
            {
                Toast.makeText(this, "验证码为空", Toast.LENGTH_SHORT).show();
            }
            else {
                checked = true;
            }
        }
        else {
            checked = true;
        }

        return checked;
    }

    private boolean checkFilled()
    {
        // The && chain short-circuits, so at most one toast appears: for example, an empty account
        // stops before the password is checked.
        return checkAccount(account.getText().toString()) && checkPassword(password.getText().toString()) && checkVerifyCode(verifyCode.getText().toString());
    }

    private void doLogin()
    {
        // 通过网络登录
        if (checkFilled()) {
            // The verification code is always sent; when the row is hidden it is whatever text the
            // field still holds.
            CopyrightCloudApi.doLogin(account.getText().toString(), password.getText().toString(), verifyCode.getText().toString(), "app/logReg/login", new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        boolean status = response.getBoolean("status");

                        if(status){
                            Toast.makeText(Login.this,"登录成功",  Toast.LENGTH_SHORT).show();
                            // 写token到配置文件
                            String token = response.getString("resultData");
                            // The token is saved first and the same token is then passed to the
                            // user-info request.
                            UserInfoUtils.setLoginToken(Login.this, token);
                            // 从后台拉取用户信息并写入配置文件
                            UserInfoUtils.requestForUserInfo(Login.this, token);

                            Message message = new Message();

                            // Hides the row again after a successful login so a later visit to
                            // this screen starts without it.
                            if (isVerifyCodeShow() == View.VISIBLE) {
                                message.what = SETVERIFYCODEVISIBILITY;
                                message.arg1 = HIDEVERIFYCODE;
                                msgHandler.sendMessage(message);
                            }

                            Intent intent = new Intent(Login.this, HomepageIndex.class);
                            // With CLEAR_TOP, if a HomepageIndex is already in the task, the
                            // activities above it, this login screen included, are cleared.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else{
                            // A rejected login shows the server's errMsg and re-checks the failure
                            // count, which is how repeated failures bring up the code row.
                            String errMsg = response.getString("errMsg");
                            Toast.makeText(Login.this, errMsg,  Toast.LENGTH_SHORT).show();
                            // 检查是否需要显示验证码
                            checkLoginErrorTimes();
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped status, resultData or errMsg ends here and only
                        // prints the trace; the user sees no message.
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // 如果返回数据转化成JSONObject时出现错误，请检查该回调
                    Toast.makeText(Login.this, "网络错误，请检查网络设置",  Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void checkLoginErrorTimes(){

        // A status of true from loginFailCount means the code row should be shown and false means
        // hidden; the isVerifyCodeShow checks skip posting a message when the row is already in
        // that state.
        CopyrightCloudApi.checkTimesForLoginError(account.getText().toString(), "app/logReg/loginFailCount", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (null != response){
                    try {
                        Message message = new Message();
                        boolean status = response.getBoolean("status");
                        if (status) {
                            if (isVerifyCodeShow() == View.GONE) {
                                message.what = SETVERIFYCODEVISIBILITY;
                                message.arg1 = SHOWVERIFYCODE;
                                msgHandler.sendMessage(message);
                            }
                        } else {
                            if (isVerifyCodeShow() == View.VISIBLE) {
                                message.what = SETVERIFYCODEVISIBILITY;
                                message.arg1 = HIDEVERIFYCODE;
                                msgHandler.sendMessage(message);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // 如果返回数据转化成JSONObject时出现错误，请检查该回调
                Toast.makeText(Login.this, "网络错误，请检查网络设置",  Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a View visibility constant rather than a boolean; callers compare it with VISIBLE or
     * GONE.
     */
    private int isVerifyCodeShow()
    {
        return QRCode.getVisibility();
    }

    private void getVerifyCode()
    {
        // On status true, resultData is passed as text in a Bundle to msgHandler, which renders
        // it; a false status leaves the previous image in place.
        CopyrightCloudApi.getVerifyCodeForLogin("app/loginCode/create", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (null != response) {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String verCode = response.getString("resultData");
                            Message message = new Message();
                            message.what = UPDATEVERIFYCODE;
                            Bundle bundle = new Bundle();
                            bundle.putString("verCode", verCode);
                            message.setData(bundle);
                            msgHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // 如果返回数据转化成JSONObject时出现错误，请检查该回调
                Toast.makeText(Login.this, "网络错误，请检查网络设置",  Toast.LENGTH_SHORT).show();
            }
        });
    }
}
