/*
 * Shows the stored account details read-only. onCreate binds six TextViews, reads one map from
 * UserInfoUtils.getUserInfo and copies six of its entries into them. No request is made here, so
 * the screen shows whatever was last stored.
 */
package com.pribera.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribera.app.R;
import com.pribera.app.util.UserInfoUtils;

import java.util.Map;

public class PersonalInformation extends AppCompatActivity
{
    private static final int SETDATA = 1;
    TextView accountView;
    TextView nicknameView;
    TextView nameView;
    TextView registerTimeView;
    TextView accountTypeView;
    TextView realNameStateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_information);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        accountView = (TextView)findViewById(R.id.account);
        nicknameView = (TextView)findViewById(R.id.nickname);
        nameView = (TextView)findViewById(R.id.name);
        registerTimeView =(TextView)findViewById(R.id.registerTime);
        accountTypeView =(TextView)findViewById(R.id.accountType);
        realNameStateView =(TextView)findViewById(R.id.realNameState);

        // Keys must match the ones UserInfoUtils stores; a missing key gives null, which setText
        // displays as empty text.
        Map<String, String> user = UserInfoUtils.getUserInfo(this);
        String account = user.get("account");
        String name = user.get("name");
        String nickName = user.get("nickName");
        String accountType = user.get("accountType");
        String realNameState = user.get("realNameState");
        String registerTime = user.get("registerTime");
        // The argument order differs from the order of the locals above: nickName comes before
        // name, as setUserInfo's parameters require.
        setUserInfo(account, nickName, name, registerTime, accountType,realNameState);
    }

    /**
     * Each parameter goes to one bound view, so the views must already be found, as onCreate does
     * before calling this.
     */
    private void setUserInfo(String account, String nickname, String name, String registerTime, String accountType, String realNameState)
    {
        accountView.setText(account);
        nicknameView.setText(nickname);
        nameView.setText(name);
        registerTimeView.setText(registerTime);
        accountTypeView.setText(accountType);
        realNameStateView.setText(realNameState);
    }
}
