/*
 * Shows the current user's real name, ID type and ID number as read-only text. All three values
 * are read once from UserInfoUtils when the screen is created, and the back button finishes the
 * screen.
 */
package com.pribera.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribera.app.R;
import com.pribera.app.util.UserInfoUtils;

/**
 * 个人认证信息：
 * 真实姓名
 * 证件类型
 * 证件号
 */
public class RealNameInformation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_information);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RealNameInformation.this.finish();
            }
        });

        TextView name = (TextView) findViewById(R.id.name);
        TextView IDType = (TextView) findViewById(R.id.IDType);
        TextView IDNum = (TextView) findViewById(R.id.IDNum);

        // Values are read only in onCreate, so any change made while the screen is open shows up
        // only after it is reopened.
        name.setText(UserInfoUtils.getName(this));
        IDType.setText(UserInfoUtils.getCardType(this));
        IDNum.setText(UserInfoUtils.getIdcardNumber(this));
    }
}
