/*
 * Creates directories and files on demand and writes or reads whole file contents as UTF-8 text.
 * The String variant of toFile first creates the file through makeFile, then writes through the
 * File variant, so repeated writes accumulate.
 */
package com.java.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileUtils
 */

public final class FileUtils {

    public static void makeDirectory(String dir) {
        File file_dir = new File(dir);
        if (!file_dir.exists()) {
            // mkdirs also creates any missing parent directories.
            file_dir.mkdirs();
        }
    }

    public static boolean toFile(String fileName, String info) throws IOException {
        File file = makeFile(fileName);
        return toFile(file, info);
    }

    public static boolean toFile(File file, String info) throws IOException {
        // Opened in append mode, so text goes after any existing content; true is returned
        // whenever no exception occurs.
        FileOutputStream stream = new FileOutputStream(file, true);
        stream.write(info.getBytes("UTF-8"));
        stream.close();
        return true;
    }

    public static String fromFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        // The buffer is sized from the file length at this moment, so one read covers the whole
        // file.
        byte buffer[] = new byte[(int) file.length()];
        stream.readNBytes(buffer, 0, buffer.length);
        stream.close();
        // Decoded as UTF-8, the charset toFile writes.
        return new String(buffer, "UTF-8");
    }


    public static File makeFile(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
