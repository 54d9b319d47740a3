/*
 * Runs account sign-up from an account, nickname, password and verification-code form. Field
 * checks run when a field loses focus and again on the register click, and all of them write the
 * shared static flag AllDONECHECK. The click path re-runs every check through isFilledDone before
 * reading that flag. A submit first asks the server whether the account exists, and calls
 * postRegister only when it does not. On success, postRegister saves the returned token, requests
 * the user profile and opens the home screen. Requesting a code starts a CountDownTimer that keeps
 * the request link disabled, and onDestroy cancels that timer.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.UserInfoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    private EditText editAccount,editNickname,editPassword,editVerCode;
    private TextView getVerCode;
    /**
     * Timer that drives the resend countdown label. It is replaced on each successful code request
     * and cancelled in onDestroy.
     */
    private CountDownTimer countDown;

    /**
     * Because this flag is static, every Register instance shares it and it keeps its value
     * between instances. Each check below overwrites it, and the register click relies only on the
     * value that isFilledDone leaves.
     */
    private static boolean AllDONECHECK = true;

    private static final int UPDATE_VERIFYCODE = 0;
    private static final int VERIFYCODE_DISABLE = 0;
    private static final int VERIFYCODE_ENABLE = 1;

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from writing to getVerCode after the screen is
        // gone.
        if (countDown != null){
            countDown.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing its toast and
     * setting the flag false. For example, an empty nickname together with a bad password reports
     * only the nickname. The flag is set true only when every check passes.
     */
    private void isFilledDone(){
        if (StringUtils.isEmpty(editAccount.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"用户名为空",Toast.LENGTH_SHORT).show();
        }else if (!StringUtils.isEmail(editAccount.getText().toString()) && !StringUtils.isPhoneNumber(editAccount.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"请输入正确的用户名",Toast.LENGTH_SHORT).show();
        }else if (StringUtils.isEmpty(editNickname.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"昵称为空",Toast.LENGTH_SHORT).show();
        }else if (StringUtils.isEmpty(editPassword.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"密码为空",Toast.LENGTH_SHORT).show();
        }else if (!StringUtils.checkPassword(editPassword.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"请输入6至14位，包含字母和数字",Toast.LENGTH_SHORT).show();
        }else if (StringUtils.isEmpty(editVerCode.getText().toString())){
            AllDONECHECK = false;
            Toast.makeText(Register.this,"验证码为空",Toast.LENGTH_SHORT).show();
        }else {
            AllDONECHECK = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        ImageButton back = (ImageButton)findViewById(R.id.back);
        editAccount = (EditText)findViewById(R.id.editAccount);
        editNickname = (EditText)findViewById(R.id.editNickname);
        editPassword = (EditText)findViewById(R.id.editPassword);
        editVerCode = (EditText)findViewById(R.id.editVerCode);
        getVerCode = (TextView) findViewById(R.id.textGetVerCode);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView SetHadAccount = (TextView)findViewById(R.id.haveAccount);
        SetHadAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Register.this,Login.class);
                startActivity(i);
            }
        });

        TextView userProtocol = (TextView)findViewById(R.id.userProtocol);
        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Register.this,UserProtocol.class);
                startActivity(i);
            }
        });

        // Focus listeners give early feedback when a field loses focus, and gaining focus does
        // nothing. Their writes to the flag are overwritten by isFilledDone when register is
        // pressed.
        editAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){

                }else {
                    if (StringUtils.isEmpty(editAccount.getText().toString())){
                        AllDONECHECK = false;
                        Toast.makeText(Register.this,"用户名为空",Toast.LENGTH_SHORT).show();
                    }else if (!StringUtils.isEmail(editAccount.getText().toString()) && !StringUtils.isPhoneNumber(editAccount.getText().toString())){
                        AllDONECHECK = false;
                        Toast.makeText(Register.this,"请输入正确的用户名",Toast.LENGTH_SHORT).show();
                    }else {
                        AllDONECHECK = true;
                    }
                }
            }
        });

        editNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){

                }else {
                    // An empty nickname sets the flag false. A filled nickname leaves the flag at
                    // whatever value it already had.
                    if (StringUtils.isEmpty(editNickname.getText().toString())) {
                        AllDONECHECK = false;
                        Toast.makeText(Register.this, "昵称为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){

                }else {
                    if (StringUtils.isEmpty(editPassword.getText().toString())){
                        AllDONECHECK = false;
                        Toast.makeText(Register.this,"密码为空",Toast.LENGTH_SHORT).show();
                    }else if (!StringUtils.checkPassword(editPassword.getText().toString())){
                        AllDONECHECK = false;
                        Toast.makeText(Register.this,"请输入6至14位，包含字母和数字",Toast.LENGTH_SHORT).show();
                    }else {
                        AllDONECHECK = true;
                    }
                }
            }
        });

        editVerCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){

                }else {
                    if (StringUtils.isEmpty(editVerCode.getText().toString())){
                        AllDONECHECK = false;
                        Toast.makeText(Register.this,"验证码为空",Toast.LENGTH_SHORT).show();
                    }else {
                        AllDONECHECK = true;
                    }
                }
            }
        });

        Button register = (Button)findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString();
                String nickName = editNickname.getText().toString();
                String password = editPassword.getText().toString();
                String verCode = editVerCode.getText().toString();
                // The field values are read before validation runs. doRegister is called only when
                // isFilledDone has left the flag true.
                isFilledDone();
                if (AllDONECHECK){
                    doRegister(account,nickName,password,verCode);
                }

            }
        });

        // Requests a code for whatever text is in the account field. Only emptiness is checked
        // here, not the email or phone format that registration requires.
        getVerCode.setClickable(true);
        getVerCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isEmpty(editAccount.getText().toString())){
                    getVerifyCode(editAccount.getText().toString());
                }else {
                    Toast.makeText(Register.this,"账号为空，请填写",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registration takes two requests: checkAccount first, then postRegister. A true status from
     * checkAccount means the account is already taken, so registration stops with a toast.
     */
    private void doRegister(final String account, final String nickName, final String password, final String verifi){

        CopyrightCloudApi.checkExist(account, "app/logReg/checkAccount", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null){
                    try {
                        boolean status = response.getBoolean("status");
                        if (!status){
                            postRegister(account,nickName,password,verifi);
                        }else {
                            Toast.makeText(Register.this,"账号已存在",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

    }

    /**
     * Asks the server to send a registration code for the account. Only a true status starts the
     * countdown; a false status leaves the link as it was.
     */
    private void getVerifyCode(String account){
        CopyrightCloudApi.getVerifyCode(account, "app/captcha/sendRegCode", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null){
                    try {
                        boolean status = response.getBoolean("status");
                        if (status){
                            // The link is disabled and any earlier timer is cancelled before the
                            // new one starts, so two countdowns never write to the same label.
                            getVerCode.setEnabled(false);
                            if (countDown != null){
                                countDown.cancel();
                                countDown = null;
                            }
                            // Runs for 60500 ms with 1000 ms ticks. The label shows whole seconds
                            // minus one: with 60490 ms left, 60490 / 1000 gives 60, minus 1 gives
                            // 59. The subtraction is evaluated before the string concatenation, so
                            // the label is 59 followed by the suffix.
                            countDown = new CountDownTimer(60500,1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The isFinishing check stops a closing screen from having its
                                    // label updated.
                                    if (!Register.this.isFinishing()){
                                        getVerCode.setText(millisUntilFinished / 1000 - 1 + "后重新发送");
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    // When the countdown ends, the link is re-enabled and its
                                    // original prompt text is restored.
                                    if (!Register.this.isFinishing()){
                                        getVerCode.setEnabled(true);
                                        getVerCode.setText("获取验证码");
                                    }
                                }
                            };
                            countDown.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request leaves the link enabled, so the user can ask for a code again
                // straight away.
                getVerCode.setEnabled(true);
            }
        });

    }

    /**
     * Sends all four fields to the register endpoint. On a true status, resultData holds the login
     * token.
     */
    private void postRegister(String account, String nickName, String password, String verifi){
        CopyrightCloudApi.doRegister(account, nickName, password, verifi, "app/logReg/register", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    String errMsg = response.getString("errMsg");
                    if (status){
                        Toast.makeText(Register.this,"注册成功",Toast.LENGTH_SHORT).show();
                        // The token is stored first, and then used with the application context to
                        // fetch the user profile. The home screen then opens without extras. A
                        // false status shows the server's errMsg instead.
                        String token = response.getString("resultData");
                        UserInfoUtils.setLoginToken(Register.this,token);
                        UserInfoUtils.requestForUserInfo(BaseApplication.context(),token);
                        Intent intent = new Intent(Register.this,HomepageIndex.class);
                        startActivity(intent);
                    }else {
                        Toast.makeText(Register.this,errMsg,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Register.this,"网络错误，请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
