/*
 * Whole-file helpers that report failure as null or false instead of throwing IOException.
 */
package com.rentevio.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Whole-file reads, writes and copies. */
public final class FileUtils {

    private FileUtils() {
    }

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from the length at open time, and the cast to int takes that
            // length as a whole-file size.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // The loop stops when the array is full or read reports no more bytes. If the file is
            // shorter than expected, the tail stays zero.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the bytes over the file, creating its folder; false on failure. */
    public static boolean write(File file, byte[] data) {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies src over dst, creating dst's folder; false on failure. */
    public static boolean copyFile(File src, File dst) {
        File dir = dst.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file name in dir, created empty when it is missing; null when it can't be made. */
    public static File prepareFile(Context context, File dir, String name) {
        File file = new File(dir, name);
        dir.mkdirs();
        try {
            // createNewFile does nothing to an existing file, so an existing file is returned as
            // it is, contents kept.
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
