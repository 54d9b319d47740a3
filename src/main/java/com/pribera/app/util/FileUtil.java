/*
 * Small file helpers: one takes the name after the last slash, one tests whether a path exists,
 * and one writes a string as UTF-8 to a directory plus a file name. Empty checks go through
 * StringUtils.isEmpty.
 */
package com.pribera.app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件操作工具
 */
public class FileUtil {

    /**
     * 取路径中最后一个 '/' 之后的文件名
     */
    public static String getFileName(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned; "a/b.txt" gives
        // "b.txt".
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * 文件是否存在
     */
    public static boolean checkFileExists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 把内容以 UTF-8 写入 path + fileName，返回文件完整路径（写入失败时该文件不存在）
     */
    public static String writeFile(String content, String path, String fileName) {
        new File(path).mkdirs();
        // path and fileName are joined directly, so path must end with its own slash.
        String filePath = path + fileName;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8")) {
            writer.write(content == null ? "" : content);
        } catch (IOException e) {
            e.printStackTrace();
            new File(filePath).delete();
        }
        return filePath;
    }
}
