package com.pribera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribera.app.api.ApiHttpClient;
import com.pribera.app.base.BaseApplication;
import com.pribera.app.util.UserInfoUtils;

import copyrightcloud.CopyrightCloudServer;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the program: the stand-in server, then SplashActivity under Robolectric, as a user starts the app.
 * Prints the screen it reaches and that screen's visible texts. -Dtoken=... starts it with a stored login token.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CopyrightCloudServer server = CopyrightCloudServer.start(URI.create(ApiHttpClient.API_URL).getPort());
        String token = System.getProperty("token");
        // An empty -Dtoken= counts as no token, so the run starts logged out.
        if (token != null && !token.isEmpty()) {
            UserInfoUtils.setLoginToken(BaseApplication.context(), token);
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Called by hand so whatever the splash does on gaining focus runs now.
        splash.onWindowFocusChanged(true);
        // Advancing the main looper by 300 ms runs work posted or delayed up to then, such as a
        // permission request.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Null when the splash requested no permission; that step is then skipped.
        if (request != null) {
            int[] granted = new int[request.requestedPermissions.length];
            // Granted on the application first, so later permission checks agree with the result
            // passed in.
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Two more seconds of looper time let delayed navigation away from the splash happen.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Built with the same intent, so the next screen sees its extras.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view prunes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their non-empty texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
