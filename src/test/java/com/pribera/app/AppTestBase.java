/*
 * Gives the Robolectric test classes a shared server, a way to wait for the app's network replies,
 * and helpers that click, type, follow started activities and create logged-in accounts. The
 * server sits in a static field. It starts the first time a setup finds that field null, and again
 * only after a test stops it and clears the field. Each setup also initialises the app's HTTP
 * client again. Every helper that waits for a reply goes through waitUntil, which idles the main
 * looper between checks, so assertions on replies belong after one of them.
 */
package com.pribera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.util.UserInfoUtils;

import copyrightcloud.CopyrightCloudServer;
import cz.msebera.android.httpclient.Header;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the stand-in server on the address ApiHttpClient names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Null until the first setup and again after a test stops the server, which makes the next
     * setup start a new one on the same port.
     */
    protected static CopyrightCloudServer server;
    /**
     * Counter mixed into newPhone so that two numbers made within the same microsecond still
     * differ.
     */
    private static int accounts;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // The port is read from the app's API_URL, so the app's requests reach this server
            // with no change to the client.
            server = CopyrightCloudServer.start(URI.create(ApiHttpClient.API_URL).getPort());
        }
        ApiHttpClient.init(BaseApplication.context());
    }

    /** Idles the main looper until the condition holds (the server's replies arrive as posted messages). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time. The deadline is checked only after the condition, so a
        // condition met on the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // The pause lets the HTTP threads, which run outside the looper, make progress before
            // the next idle.
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitUntil(() -> ShadowToast.showedToast(text));
    }

    protected static void click(View view) {
        view.performClick();
        // Advances the looper clock by a second so that posts delayed by the click also run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity the given one started, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each started activity can be taken only
        // once. A missing or different one fails here.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String newPhone() {
        // For example, a nanoTime/1000 of 1234567890123 with accounts becoming 1 gives 67890124,
        // so the result is "13967890124". Small remainders are zero-padded, so 42 gives
        // "13900000042".
        return String.format("139%08d", (System.nanoTime() / 1000 + ++accounts) % 100000000);
    }

    /** Registers an account through the app's API calls and stores its token as a login does. */
    protected static String registerAndLogin(String account, String password) throws Exception {
        // A one-slot array, because the handler and the lambdas need an effectively final holder.
        // Only onSuccess with a JSON object fills it, so a failed request ends in waitUntil's
        // timeout.
        final JSONObject[] reply = new JSONObject[1];
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply[0] = response;
            }
        };
        CopyrightCloudApi.getVerifyCode(account, "app/captcha/sendRegCode", handler);
        waitUntil(() -> reply[0] != null);
        // Cleared so the second wait sees the register reply rather than the code reply.
        reply[0] = null;
        // codeFor gives the code the server issued for this account in the step above.
        CopyrightCloudApi.doRegister(account, "nick", password, server.codeFor(account), "app/logReg/register", handler);
        waitUntil(() -> reply[0] != null);
        String token = reply[0].getString("resultData");
        UserInfoUtils.setLoginToken(BaseApplication.context(), token);
        return token;
    }
}
