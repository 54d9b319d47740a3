// A small stand-in for MultiImageSelector of the multi-image-selector library (me.nereo.multi_image_selector),
// written for this app, with only the members the app uses.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 图片多选入口：设置选择方式后打开 MultiImageSelectorActivity
 */
public class MultiImageSelector {

    /** 选中图片路径列表（ArrayList<String>） */
    public static final String EXTRA_RESULT = "select_result";

    static final String EXTRA_SHOW_CAMERA = "show_camera";
    static final String EXTRA_SELECT_COUNT = "max_select_count";
    static final String EXTRA_SELECT_MODE = "select_count_mode";
    static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    static final int MODE_SINGLE = 0;
    static final int MODE_MULTI = 1;

    private boolean showCamera = true;
    private int count = 9;
    private int mode = MODE_MULTI;
    private ArrayList<String> origin;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** 是否显示拍照入口（本替身不提供拍照，只记下设置） */
    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector single() {
        mode = MODE_SINGLE;
        return this;
    }

    public MultiImageSelector multi() {
        mode = MODE_MULTI;
        return this;
    }

    public MultiImageSelector origin(ArrayList<String> images) {
        origin = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(EXTRA_SELECT_COUNT, count);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        if (origin != null) {
            intent.putStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST, origin);
        }
        // This stub starts the picker without checking storage read permission first; the
        // library's start first checks that permission and, if it is missing, shows a toast
        // instead of opening the picker.
        activity.startActivityForResult(intent, requestCode);
    }
}
