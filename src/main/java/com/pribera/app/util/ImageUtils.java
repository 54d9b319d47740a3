/*
 * Looks up an image in the shared media store by its display name and returns the store's
 * thumbnail of the given kind for the first match, or null.
 */
package com.pribera.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 按图片名称在媒体库中查找并返回其缩略图，找不到时返回 null
     *
     * @param kind MediaStore.Images.Thumbnails.MINI_KIND / MICRO_KIND
     */
    public static Bitmap loadImgThumbnail(Activity context, String imgName, int kind) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        long id = -1;
        // try-with-resources closes the cursor. A query error is printed and handled like no
        // match.
        try (Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{imgName}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // id stays -1 when no row matched or the query failed, and the method then returns null
        // without asking for a thumbnail.
        if (id < 0) {
            return null;
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
    }
}
