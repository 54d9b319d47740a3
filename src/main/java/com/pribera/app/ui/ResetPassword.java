/*
 * Runs the forgot-password screen. The user enters an account and asks the server to send a
 * verification code, then submits the account, a new password and the code. A successful send sets
 * isSuccessGetCode and starts a countdown that keeps the code link unclickable, and onConfirm
 * refuses to submit until that flag is set and the fields pass local checks. Both requests go
 * through the remote API wrapper with anonymous JSON handlers that read a boolean "status" field.
 * onDestroy cancels any running countdown so it stops touching views once the screen is gone.
 */
package com.pribera.app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pribera.app.R;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.util.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity {
    @BindView(R.id.editNewPassword)
    EditText newPassword;
    @BindView(R.id.editAccount)
    EditText account;
    @BindView(R.id.editVerCode)
    EditText verCode;
    @BindView(R.id.textGetVerCode)
    TextView getVerCode;

    /**
     * Set to true only by a send-code response with status true, and it stays true for the rest of
     * the screen's life.
     */
    private boolean isSuccessGetCode = false;//是否成功获取了验证码

    /**
     * Held in a field so a later successful send can cancel the previous countdown and onDestroy
     * can stop it. It is null until the first successful send.
     */
    private CountDownTimer countDown;//验证码发送框倒计时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        // The countdown is null when no code was ever sent successfully, hence the check.
        if (countDown != null) {
            countDown.cancel();
        }
        super.onDestroy();
    }

    @OnClick(R.id.textGetVerCode)
    public void getVerCode(View view) {
        // Only a non-empty account reaches the network; otherwise a toast asks the user to enter
        // one.
        if (!StringUtils.isEmpty(account.getText().toString())) {
            //获取验证码
            getVerifyCode(account.getText().toString());
        } else {
            Toast.makeText(ResetPassword.this, "账号为空，请输入账号", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 输入账号发送验证码
     */

    private void getVerifyCode(String account) {

        // Only a response with status true changes state. With status false nothing happens, and a
        // JSONException from a missing or non-boolean status is only logged.
        JsonHttpResponseHandler handler=new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response!=null){
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            isSuccessGetCode = true;//标记-已经成功获发送了验证码
                            //开始倒计时
                            if (countDown != null) {
                                countDown.cancel();//取消倒计时
                                countDown = null;//释放对象
                            }
                            // The timer runs 60500 ms with 1000 ms ticks. The first tick arrives
                            // with about 60500 ms left, so 60500 / 1000 - 1 shows 59, and the
                            // label counts down from there until onFinish re-enables the link.
                            countDown = new CountDownTimer(60500, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    // While the activity is finishing, only clickability is set
                                    // and the label text is left alone.
                                    if (!ResetPassword.this.isFinishing()) {
                                        getVerCode.setClickable(false);
                                        getVerCode.setText((millisUntilFinished / 1000 - 1) + "后重新发送");
                                    } else {
                                        getVerCode.setClickable(false);
                                    }
                                }

                                @Override
                                public void onFinish() {

                                    // The link is restored only if the activity is not finishing.
                                    if (!ResetPassword.this.isFinishing()) {
                                        getVerCode.setClickable(true);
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
                // Any transport or HTTP failure lands here. No countdown starts, so the link stays
                // clickable for another try.
                Toast.makeText(ResetPassword.this, "网络错误，请检查网络状态", Toast.LENGTH_SHORT).show();
            }
        };
        // The request is queued and the method returns at once; the handler callbacks run later.
        CopyrightCloudApi.getVerifyCode(account, "app/captcha/sendForgetCode", handler);

    }

    //返回
    @OnClick(R.id.back)
    public void onBack(View view) {
        finish();
    }

    //确定
    @OnClick(R.id.btnConfirm)
    public void onConfirm(View view) {
        // All three inputs are trimmed, so surrounding spaces never reach the checks or the
        // server.
        String accountStr = account.getText().toString().trim();    //账号
        String newPasswordStr = newPassword.getText().toString().trim();   //新密码
        String codeStr = verCode.getText().toString().trim();       //验证码
        // Checks run in a fixed order and stop at the first failure, so the user sees one toast at
        // a time. The code-sent check comes before the empty-code check, so with no code sent and
        // an empty code field, the missing send is reported first.
        if (StringUtils.isEmpty(accountStr)) {
            Toast.makeText(ResetPassword.this, "请输入账号", Toast.LENGTH_SHORT).show();
            account.requestFocus();
            return;
        } else if (StringUtils.isEmpty(newPasswordStr)) {
            Toast.makeText(ResetPassword.this, "请输入密码", Toast.LENGTH_SHORT).show();
            newPassword.requestFocus();
            return;
        } else if (!StringUtils.checkPassword(newPasswordStr)) {
            Toast.makeText(ResetPassword.this, "请输入6至14位，包含字母和数字", Toast.LENGTH_SHORT).show();
            newPassword.requestFocus();
            return;
        } else if (!isSuccessGetCode) {
            Toast.makeText(ResetPassword.this, "请获取验证码", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(codeStr)) {
            Toast.makeText(ResetPassword.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            verCode.requestFocus();
            return;
        }

        onUpdatePwd(accountStr, newPasswordStr, codeStr);   //更新密码


    }

    /**
     * 确定更新密码
     */
    private void onUpdatePwd(String account, String pwd, String code) {
        // The loading dialog is created before the request and closed first thing in both
        // callbacks, so it is dismissed whichever one runs.
        final Dialog progress=WeiboDialogUtils.createLoadingDialog(ResetPassword.this,"正在修改");
       JsonHttpResponseHandler handler=new JsonHttpResponseHandler(){
           @Override
           public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
              WeiboDialogUtils.closeDialog(progress);
               if(response!=null){
                   try {
                       boolean status=response.getBoolean("status");
                       if(status){
                           Toast.makeText(ResetPassword.this,"修改密码成功",Toast.LENGTH_SHORT).show();
                           // Finishing after success returns the user to the previous screen.
                           finish();
                       }else{
                           // With status false, the server-supplied errMsg text is shown as is.
                           String errMsg=response.getString("errMsg");
                           Toast.makeText(ResetPassword.this,errMsg,Toast.LENGTH_SHORT).show();
                       }
                   }catch (Exception e){

                   }

               }
           }

           @Override
           public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
               WeiboDialogUtils.closeDialog(progress);
               Toast.makeText(ResetPassword.this,"网络异常，请检查网络状态",Toast.LENGTH_SHORT).show();
         }
       };
       CopyrightCloudApi.updateUserPwd(account,pwd,code,"app/logReg/forgetPassword",handler);




    }
}
