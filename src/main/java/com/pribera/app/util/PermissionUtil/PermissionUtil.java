/*
 * Runtime permission helper for a FragmentActivity. requestPermissions drops the permissions
 * already granted and calls onGranted at once when none remain; otherwise it asks through a
 * PermissionFragment with no UI, attached under a fixed tag. The fragment holds one waiting
 * listener. When the results arrive, it reports all granted, denied with rationale, or denied,
 * calls the listener once and then drops it.
 */
package com.pribera.app.util.PermissionUtil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请，结果由一个无界面的 Fragment 接收
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    private final Activity activity;

    public PermissionUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 权限是否已允许
     */
    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限，全部已允许时直接回调 onGranted
     */
    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            listener.onGranted();
            return;
        }
        // The cast fails for an Activity that is not a FragmentActivity, but only when some
        // permission is still missing.
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Reuses the fragment already attached to this activity, so repeated requests do not add
        // more fragments.
        PermissionFragment fragment = (PermissionFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            // commitNow attaches the fragment synchronously, so request below can call
            // requestPermissions on it at once.
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        fragment.request(needed.toArray(new String[needed.size()]), listener);
    }

    /**
     * 接收权限申请结果的无界面 Fragment
     */
    public static class PermissionFragment extends Fragment {

        /**
         * Results that carry any other request code are ignored.
         */
        private static final int REQUEST_CODE = 0x66;

        private PermissionListener listener;

        public PermissionFragment() {
        }

        /**
         * A new request replaces any listener that is still waiting, and the earlier listener is
         * then never called.
         */
        void request(String[] permissions, PermissionListener listener) {
            this.listener = listener;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // 空数组表示申请被打断（已有申请在显示），继续等待用户的回答
            if (requestCode != REQUEST_CODE || listener == null || permissions.length == 0) {
                return;
            }
            // The listener is cleared before it is called, so a second result for the same request
            // stops at the null check above.
            PermissionListener callback = listener;
            listener = null;
            List<String> denied = new ArrayList<>();
            boolean rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                // A permission with no entry in grantResults counts as denied.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    // If any denied permission can still be asked for with an explanation, the
                    // whole denied list goes to onShouldShowRationale. onDenied gets the list only
                    // when none can, for example after the user chose not to be asked again.
                    rationale |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                callback.onGranted();
            } else if (rationale) {
                callback.onShouldShowRationale(denied);
            } else {
                callback.onDenied(denied);
            }
        }
    }
}
