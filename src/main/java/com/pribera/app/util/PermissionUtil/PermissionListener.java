package com.pribera.app.util.PermissionUtil;

import java.util.List;

/**
 * 权限申请结果回调
 */
public interface PermissionListener {

    /** 全部权限已允许 */
    void onGranted();

    /** 权限被拒绝，并勾选了不再询问 */
    void onDenied(List<String> deniedPermission);

    /** 权限被拒绝，未勾选不再询问 */
    void onShouldShowRationale(List<String> deniedPermission);
}
