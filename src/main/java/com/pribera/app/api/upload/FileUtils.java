/*
 * Reads one slice of a file: getBlock opens the file read-only, seeks to a byte offset and fills
 * at most blockLen bytes, closing the file on every path.
 */
package com.pribera.app.api.upload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件切片
 */

public class FileUtils {

    /**
     * 分段读取文件算法实现
     *
     * @param offset
     * @param sourceFile
     * @param blockLen
     * @return
     */
    public static byte[] getBlock(long offset, File sourceFile, int blockLen) {
        byte[] result = new byte[blockLen];
        RandomAccessFile raf = null;
        int read;
        try {
            raf = new RandomAccessFile(sourceFile, "r");
            raf.seek(offset);
            read = raf.read(result);
            // read gives -1 when offset is at or past the end, which yields null, the same result
            // an IOException gives.
            if (read == -1) {
                return null;
            } else if (read != blockLen) {// block段读取未完成
                // A short read is copied into an exact-size array, e.g. a 2500-byte file at offset
                // 2048 with blockLen 1024 yields 452 bytes.
                byte[] tmpByte = new byte[read];
                System.arraycopy(result, 0, tmpByte, 0, read);
                return tmpByte;
            } else {
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
