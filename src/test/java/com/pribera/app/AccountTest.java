/*
 * Robolectric tests of the account flows, run against a test server reached through the base
 * class's server field. They cover the splash screen's first-start permission request and routing,
 * token refresh by login age, login and registration form rules, password reset and an API ping.
 * HTTP replies arrive on background threads, so the tests move main-looper time with idleFor or
 * idle and poll with waitUntil.
 */
package com.pribera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.ui.HomepageIndex;
import com.pribera.app.ui.Login;
import com.pribera.app.ui.Register;
import com.pribera.app.ui.RegisterLogin;
import com.pribera.app.ui.ResetPassword;
import com.pribera.app.ui.UserProtocol;
import com.pribera.app.util.SharedPreferencesUtils;
import com.pribera.app.util.StringUtils;
import com.pribera.app.util.UserInfoUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Builds and resumes the splash activity and gives it window focus. It then lets 300 ms of
     * main-looper time pass, which the tests use as the point where the splash has decided whether
     * to ask for permissions.
     */
    private Activity launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        return splash;
    }

    /**
     * Lets 1600 ms pass and expects the given screen to start next. It then removes focus and runs
     * two more seconds: a second start would show as a non-null next activity, and the splash must
     * be finishing.
     */
    private void landOn(Activity splash, Class<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idleFor(1600, TimeUnit.MILLISECONDS);
        next(splash, screen);
        splash.onWindowFocusChanged(false); // the new screen takes the focus
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartAsksOnceAndOpensRegisterLoginOnceAfterTheAnswer() {
        // The three permissions a first start is expected to request, in this order.
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // The first pass grants all three and the second denies all three; either answer must lead
        // to RegisterLogin.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // Setting first_load to true makes each pass a first start.
            SharedPreferencesUtils.setParam(BaseApplication.context(), "first_load", true);
            Activity splash = launch();
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));
            Intent dialog = shadowOf(splash).getNextStartedActivity();
            splash.onWindowFocusChanged(false); // the system dialog takes the focus and holds it
            // While focus is lost and no answer has come, three seconds pass and the splash must
            // neither navigate nor ask again. assertSame proves the request object is unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertSame(request, shadowOf(splash).getLastRequestedPermission());
            // Builds the result the system permission dialog would return, using the platform's
            // extra keys for names and results. It is fed back through the dialog intent captured
            // above.
            Intent answered = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer, answer});
            shadowOf(splash).receiveResult(dialog, Activity.RESULT_OK, answered);
            splash.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            landOn(splash, RegisterLogin.class);
        }
        // A third launch without resetting first_load must not ask again and still routes to
        // RegisterLogin.
        Activity again = launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
        landOn(again, RegisterLogin.class);
    }

    @Test
    public void storedTokenLandsOnHomepageAndIsRefreshedOnDaySix() throws Exception {
        SharedPreferencesUtils.setParam(BaseApplication.context(), "first_load", false);
        final String token = registerAndLogin(newPhone(), "abc123");
        // Backdates the login by 6 days and 1 hour: 6 × 86400000 + 3600000 = 522000000 ms.
        SharedPreferencesUtils.setParam(BaseApplication.context(), UserInfoUtils.LOGIN_DATE, System.currentTimeMillis() - 6L * 86400000 - 3600000);
        Activity splash = launch();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        // A changed stored token proves the splash fetched a new one before the route is checked.
        waitUntil(() -> !token.equals(UserInfoUtils.getToken(splash)));
        landOn(splash, HomepageIndex.class);
    }

    @Test
    public void tokenIsNotRefreshedBeforeDaySix() throws Exception {
        SharedPreferencesUtils.setParam(BaseApplication.context(), "first_load", false);
        String token = registerAndLogin(newPhone(), "abc123");
        // Exactly 5 days back, 432000000 ms, after which the token must stay the same.
        SharedPreferencesUtils.setParam(BaseApplication.context(), UserInfoUtils.LOGIN_DATE, System.currentTimeMillis() - 5L * 86400000);
        Activity splash = launch();
        landOn(splash, HomepageIndex.class);
        // Waits 300 ms of real time and drains the looper, so any late refresh reply would land
        // before the token is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, UserInfoUtils.getToken(splash));
    }

    @Test
    public void launchActivityRedirectsByLogin() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // In this test state the launch activity is expected to open RegisterLogin.
        next(launch, RegisterLogin.class);
    }

    @Test
    public void loginShowsCodeAfterThreeFailuresAndLogsIn() throws Exception {
        String account = newPhone();
        registerAndLogin(account, "abc123");
        // Logs the new account out so Login starts from a signed-out state.
        UserInfoUtils.userExit(BaseApplication.context());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View code = login.findViewById(R.id.QRCode);
        // The code image stays hidden until login failures build up.
        assertEquals(View.GONE, code.getVisibility());
        type(login, R.id.editAccount, account);
        type(login, R.id.editPassword, "wrong123");
        // Three wrong passwords in a row. The toast is reset before each try so that waitUntil
        // sees the new one.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            click(login.findViewById(R.id.login));
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            Thread.sleep(300); // the fail count asked after each failure answers before the next try
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the third failure the code image becomes visible.
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        type(login, R.id.editPassword, "abc123");
        click(login.findViewById(R.id.login));
        // The empty-code check needs no server, so the toast is read at once. The wrong code needs
        // a server reply and is awaited.
        assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editVerCode, "zzzz");
        click(login.findViewById(R.id.login));
        waitForToast("验证码错误");
        String first = server.lastLoginCode();
        // Tapping the code image fetches a new code. The test waits until it differs from the
        // first one and then types it.
        click(code);
        waitUntil(() -> !first.equals(server.lastLoginCode()));
        type(login, R.id.editVerCode, server.lastLoginCode());
        click(login.findViewById(R.id.login));
        waitForToast("登录成功");
        next(login, HomepageIndex.class);
        // After login the account and nickname must be stored.
        waitUntil(() -> account.equals(UserInfoUtils.getAccount(login)));
        assertEquals("nick", UserInfoUtils.getNickName(login));
    }

    @Test
    public void loginRefusesMalformedInput() {
        // Each click checks one rule in order: an empty account, an account that is neither a
        // phone number nor an email, then a password without a digit.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login.findViewById(R.id.login));
        assertEquals("账户为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editAccount, "12345");
        click(login.findViewById(R.id.login));
        assertEquals("请输入正确的账号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editAccount, "a@b.cn");
        type(login, R.id.editPassword, "abcdefg");
        click(login.findViewById(R.id.login));
        assertEquals("请输入6至14位，包含字母和数字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountAndPasswordRules() {
        // Pins the validation rules. An eleven-digit number starting 13 passes, while one starting
        // 12 or having ten digits fails; the email domain needs a dot. Passwords need 6 to 14
        // characters, with both letters and digits and no space. Whitespace alone counts as empty.
        assertTrue(StringUtils.isPhoneNumber("13912345678"));
        assertFalse(StringUtils.isPhoneNumber("12912345678"));
        assertFalse(StringUtils.isPhoneNumber("1391234567"));
        assertTrue(StringUtils.isEmail("user.name@example.com.cn"));
        assertFalse(StringUtils.isEmail("user@example"));
        assertTrue(StringUtils.checkPassword("abc123"));
        assertTrue(StringUtils.checkPassword("abcdefgh123456"));
        assertFalse(StringUtils.checkPassword("abc12"));
        assertFalse(StringUtils.checkPassword("abcdefgh1234567"));
        assertFalse(StringUtils.checkPassword("123456"));
        assertFalse(StringUtils.checkPassword("abc 123"));
        assertTrue(StringUtils.isEmpty("  "));
    }

    @Test
    public void registerSendsCodeRefusesExistingAccountAndRegisters() throws Exception {
        String taken = newPhone();
        registerAndLogin(taken, "abc123");
        UserInfoUtils.userExit(BaseApplication.context());
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Registration checks its fields locally, and the empty account is reported first.
        click(register.findViewById(R.id.register));
        assertEquals("用户名为空", ShadowToast.getTextOfLatestToast());

        String account = newPhone() ;
        type(register, R.id.editAccount, account);
        type(register, R.id.editNickname, "小明");
        type(register, R.id.editPassword, "abc123");
        click(register.findViewById(R.id.register));
        assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());

        TextView getCode = register.findViewById(R.id.textGetVerCode);
        type(register, R.id.editAccount, "12345");
        click(getCode); // the server refuses to send a code to it
        // Gives the refusal one second of real time. The button must stay enabled because no
        // countdown started.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(getCode.isEnabled());
        type(register, R.id.editAccount, account);
        click(getCode);
        // A successful send disables the button and shows countdown text ending in the resend
        // suffix.
        waitUntil(() -> server.codeFor(account) != null && getCode.getText().toString().endsWith("后重新发送"));
        assertFalse(getCode.isEnabled());

        // Types a code that is certain to differ from the real one.
        type(register, R.id.editVerCode, "000000".equals(server.codeFor(account)) ? "111111" : "000000");
        click(register.findViewById(R.id.register));
        waitForToast("验证码错误");

        // A valid code used with an existing account must bring the account-exists toast instead
        // of a code error.
        type(register, R.id.editAccount, taken);
        type(register, R.id.editVerCode, server.codeFor(account));
        click(register.findViewById(R.id.register));
        waitForToast("账号已存在");

        type(register, R.id.editAccount, account);
        click(register.findViewById(R.id.register));
        waitForToast("注册成功");
        next(register, HomepageIndex.class);
        assertTrue(UserInfoUtils.isLogin(register));
        waitUntil(() -> "小明".equals(UserInfoUtils.getNickName(register)));

        // The protocol link opens UserProtocol, whose back button must finish it.
        click(register.findViewById(R.id.userProtocol));
        UserProtocol protocol = next(register, UserProtocol.class);
        click(protocol.findViewById(R.id.back));
        assertTrue(protocol.isFinishing());
    }

    @Test
    public void resetPasswordSetsTheNewPassword() throws Exception {
        // nanoTime makes the email account unique for each run.
        String account = "reset" + System.nanoTime() + "@example.com";
        registerAndLogin(account, "old123");
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
        type(reset, R.id.editAccount, account);
        type(reset, R.id.editNewPassword, "new456");
        click(reset.findViewById(R.id.btnConfirm));
        // Confirming before any code is requested is refused locally.
        assertEquals("请获取验证码", ShadowToast.getTextOfLatestToast());

        TextView getCode = reset.findViewById(R.id.textGetVerCode);
        click(getCode);
        waitUntil(() -> getCode.getText().toString().endsWith("后重新发送"));
        type(reset, R.id.editVerCode, server.codeFor(account));
        click(reset.findViewById(R.id.btnConfirm));
        // Exactly one dialog shows while the reset runs. It is closed after the success toast, and
        // the screen finishes.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        waitForToast("修改密码成功");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(reset.isFinishing());

        // Logs in directly through the API with the old and the new password. The status must be
        // false for the old one and true for the new one.
        final String[] reply = new String[2];
        CopyrightCloudApi.doLogin(account, "old123", "", "app/logReg/login", handler(reply, 0));
        waitUntil(() -> reply[0] != null);
        CopyrightCloudApi.doLogin(account, "new456", "", "app/logReg/login", handler(reply, 1));
        waitUntil(() -> reply[1] != null);
        assertEquals("false", reply[0]);
        assertEquals("true", reply[1]);
    }

    @Test
    public void apiPingLogsTheServersReply() throws Exception {
        ShadowLog.clear();
        // Runs the API class's main entry and expects its reply logged under the tag test.
        CopyrightCloudApi.main(new String[0]);
        waitUntil(() -> ShadowLog.getLogsForTag("test").size() > 0);
        assertTrue(ShadowLog.getLogsForTag("test").get(0).msg.contains("Copyright cloud"));
    }

    /**
     * Stores the reply's status field as "true" or "false" in slot i, which waitUntil polls.
     * optBoolean yields false when the field is absent.
     */
    private static com.loopj.android.http.JsonHttpResponseHandler handler(final String[] reply, final int i) {
        return new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                reply[i] = String.valueOf(response.optBoolean("status"));
            }
        };
    }
}
