/*
 * Chooses the first screen with no delay: it sets up the shared HTTP client, asks UserInfoUtils
 * whether a user is logged in, and starts either the login/register screen or the home screen
 * before finishing itself.
 */
package com.pribera.app;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.ui.HomepageIndex;
import com.pribera.app.ui.RegisterLogin;
import com.pribera.app.util.UserInfoUtils;

/**
 * 
 * 功能描述: 启动页控制
 * 
 */
public class LaunchActivity extends AppCompatActivity {

	private static final int NOTLOGIN = 0, LOGIN = 1;// 未登录，登录
	private CountDownTimer countDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApiHttpClient.init(BaseApplication.context());
		// 判断是否登录
		int type = UserInfoUtils.isLogin(this) ? LOGIN : NOTLOGIN;
		// redirectTo calls finish after startActivity, so this activity leaves the back stack and
		// pressing Back on the next screen does not return here.
		redirectTo(type);
	}

	@Override
	protected void onDestroy() {
		if (countDown != null) {
			countDown.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * 功能描述: 按登录状态跳转
	 * 
	 * @param type
	 *            set the jump type
	 */
	private void redirectTo(int type) {
		Intent intent = new Intent();
		ComponentName component = null;
		switch (type) {
		case NOTLOGIN:
			component = new ComponentName(this, RegisterLogin.class);// 登录注册
			break;
		case LOGIN:
			component = new ComponentName(this, HomepageIndex.class);// 主界面
			break;
		default:
			break;
		}
		intent.setComponent(component);
		startActivity(intent);
		finish();
	}

}
