/*
 * Resolves a content, file or document Uri to a filesystem path, returning null when it cannot.
 * Document URIs from the external storage, downloads and media providers are taken apart by their
 * document id. Other content URIs go through queryData, which reads the DATA column of the first
 * row. checkPermission separately requests both storage permissions when either one is missing.
 */
package com.pribera.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 由 Uri 取得文件路径
 */
public class MediaPathUtil {

    private static final int REQUEST_STORAGE = 1;
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 取得 uri 对应的文件路径，未知时返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document URIs exist only from KitKat on; earlier versions go straight to the scheme
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form kind:rest, so split[0] names a volume or media kind and
            // split[1] holds a path or row id. For example, "primary:Music/a.mp3" becomes the
            // external storage directory + "/Music/a.mp3".
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume is mapped; any other volume gives null.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                case "com.android.providers.downloads.documents":
                    // Ids with the raw: prefix already hold a path, so the four prefix characters
                    // are cut off.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        // Other download ids are parsed as a number and appended to the public
                        // downloads URI. A non-numeric id ends in null.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return queryData(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // An unknown media kind, or an id with no part after the colon, returns null
                    // without querying.
                    if (contentUri == null || split.length < 2) {
                        return null;
                    }
                    // Selects the single row whose _id equals the number from the document id. The
                    // number is passed as an argument rather than joined into the selection text.
                    return queryData(context, contentUri, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        // Plain content URIs are queried directly, while file URIs already carry the path.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryData(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * 查询 content uri 的 DATA 列，file uri 直接取路径
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return queryData(context, uri, null, null);
    }

    /**
     * 未获得读写存储权限时申请
     */
    public static void checkPermission(Activity activity, Context context) {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // One request covers both permissions as soon as either is missing. The answer
                // reaches the activity's onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE);
                return;
            }
        }
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Try-with-resources closes the cursor. Any exception, such as a missing DATA column, is
        // logged and null is returned.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
