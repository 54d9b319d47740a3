/*
 * Sorts a path into PHOTO, VIDEO, AUDIO or FILE by its extension, ignoring case.
 */
package com.pribera.app.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 按扩展名判断媒体文件类型
 */
public class MediaTypeUtil {

    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv");
    private static final List<String> AUDIO = Arrays.asList("mp3", "amr", "wav", "aac", "m4a", "ogg", "flac", "3ga");

    /**
     * 返回 "PHOTO"、"VIDEO"、"AUDIO"，其余为 "FILE"
     */
    public static String getMediaFileType(String path) {
        if (path == null) {
            return "FILE";
        }
        // Only the part after the last slash is examined, so a dot in a folder name does not
        // count: /a.b/readme has no extension and gives FILE.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // No dot or a trailing dot gives an empty extension, which matches no list. Locale.ROOT
        // lowercases JPG to jpg whatever the device language is.
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (PHOTO.contains(ext)) {
            return "PHOTO";
        } else if (VIDEO.contains(ext)) {
            return "VIDEO";
        } else if (AUDIO.contains(ext)) {
            return "AUDIO";
        }
        return "FILE";
    }
}
