/*
 * Deletes a file by path, or copies one file to another through an 8 KB buffer and reports 1 or 0.
 */
package com.branozo.onesdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 删除文件
     */
    public static boolean deleteFile(String path) {
        // Gives false when the file is absent or cannot be removed, rather than throwing an
        // IOException.
        return new File(path).delete();
    }

    /**
     * 复制文件
     *
     * @return 1 成功，0 失败
     */
    public static int copyFile(String fromFile, String toFile) {
        try (InputStream tmpIn = new FileInputStream(fromFile);
             OutputStream tmpOut = new FileOutputStream(toFile)) {
            byte[] tmpBuffer = new byte[8192];
            int tmpLength;
            // read gives -1 at end of file, which ends the loop.
            while ((tmpLength = tmpIn.read(tmpBuffer)) > 0) {
                tmpOut.write(tmpBuffer, 0, tmpLength);
            }
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            // A failure after toFile is opened leaves it partly written.
            return 0;
        }
    }
}
