/*
 * Shows the splash layout, then launches the app through two delayed runs on one shared Handler.
 * The first run comes 200 ms after the window gains focus and asks for camera, storage and audio
 * permissions, on the first start only. The second run comes 1500 ms after startApp and opens
 * either the login/register screen or the home screen. A logged-in user may also get a token
 * refresh, which the redirect does not wait for.
 */
package com.pribera.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.ui.HomepageIndex;
import com.pribera.app.ui.RegisterLogin;
import com.pribera.app.util.PermissionUtil.PermissionListener;
import com.pribera.app.util.PermissionUtil.PermissionUtil;
import com.pribera.app.util.SharedPreferencesUtils;
import com.pribera.app.util.UserInfoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能描述: 系统启动欢迎动画
 * 
 */
public class SplashActivity extends AppCompatActivity {

	private static boolean hasforced = false;

	private static final int NOTLOGIN = 0, LOGIN = 1;// 未登录，登录
	final int displayTime = 1500;// 动画播放时长

	PermissionUtil permissionUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ApiHttpClient.init(BaseApplication.context());

		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, because Android rejects window features
		// requested after content is added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		permissionUtil = new PermissionUtil(this);

	}

	/**
	 * Static, so a pending run posted by one call can be found and cancelled by the next; each use
	 * removes its callbacks before a new Handler replaces it, so only one delayed run is queued at
	 * a time.
	 */
	static Handler handler;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 失去焦点（权限对话框、跳转后的新界面）时不再安排启动
		if (!hasFocus) {
			return;
		}
		if (handler != null) {
			// Focus can come back more than once, for example after the permission dialog closes,
			// so the earlier pending run is dropped before a new one is scheduled.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Boolean first_load = (Boolean) SharedPreferencesUtils.getParam(BaseApplication.context(), "first_load", true);

				// 首次启动时申请权限
				if (first_load) {
					// All three listener outcomes call startApp, so refusing permissions never
					// blocks the launch.
					String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
					permissionUtil.requestPermissions(permissions, new PermissionListener() {
						@Override
						public void onGranted() { // 权限规则允许
							startApp();
						}

						@Override
						public void onDenied(List<String> deniedPermission) { // 权限规则拒绝，并勾选不再询问
							startApp();
						}

						@Override
						public void onShouldShowRationale(List<String> deniedPermission) { // 权限规则拒绝，未勾选不再询问
							startApp();
						}
					});
				} else {
					startApp();
				}

			}
		}, 200);
	}

	/**
	 *
	 * 功能描述:监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Consuming Back keeps the user from leaving while the delayed launch is pending.
			return true;

		} else {

			return super.onKeyDown(keyCode, event);

		}

	}

	private void startApp() {
		// Cleared here so that later starts skip the permission request.
		SharedPreferencesUtils.setParam(BaseApplication.context(),"first_load",false);

		// 判断是否登录
		int type = NOTLOGIN;
		if (UserInfoUtils.isLogin(this)) {

			type = LOGIN;

			// 登录后第6天至第7天之间刷新token
			Long loginDate = UserInfoUtils.getLoginDate(this);
			// The bounds are 6 and 7 days in milliseconds: 6 × 86,400,000 = 518,400,000 and 7 ×
			// 86,400,000 = 604,800,000. A login 6.5 days old triggers a refresh; one exactly 7
			// days old does not.
			if (System.currentTimeMillis() - loginDate >= 518400000L && System.currentTimeMillis() - loginDate < 604800000L) {
				//刷新token
				reFreshToken();
			}
		}

		final int finalLaunchType = type;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				redirectTo(finalLaunchType);
			}
		}, displayTime);

	}

	/**
	 * 
	 * @param type
	 *              set the jump type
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

	/**
	 * 刷新Token
	 */
	private void reFreshToken() {

		CopyrightCloudApi.reFreshToken("app/userToken/refresh", UserInfoUtils.getToken(this), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						boolean status = response.getBoolean("status");

						// Only a response whose status is true replaces the stored token; a false
						// status or a JSON error keeps the old one.
						if (status) {
							String token = response.getString("resultData");
							UserInfoUtils.setLoginToken(SplashActivity.this, token);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(SplashActivity.this, "网络错误，请检查网络", Toast.LENGTH_SHORT).show();
			}
		});

	}

}
