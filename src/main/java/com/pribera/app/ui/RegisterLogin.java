/*
 * Entry screen with two buttons that open the Login and Register Activities without extras. This
 * screen stays on the back stack beneath them, so pressing back from either one returns here.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pribera.app.R;

/**
 * 未登录用户的入口：登录 / 注册
 */
public class RegisterLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_login);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterLogin.this, Login.class);
                startActivity(intent);
            }
        });

        Button register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterLogin.this, Register.class);
                startActivity(intent);
            }
        });
    }
}
