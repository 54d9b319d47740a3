package com.pribera.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pribera.app.R;

/**
 * 用户协议
 */
public class UserProtocol extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_protocol);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        // Back only finishes this screen. Nothing new is started, so the screen below it in the
        // back stack shows again.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProtocol.this.finish();
            }
        });
    }
}
