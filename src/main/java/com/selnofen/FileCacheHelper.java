/*
 * Small text-file helpers for paths under the app's cache directory: create, delete, write whole
 * content, and read whole content as UTF-8. Read and write report failure through their return
 * value rather than by throwing, and always close their stream.
 */
package com.selnofen;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files under the app's cache dir (ad data, the pages' data cache).
 */
public class FileCacheHelper {
    private static final String TAG = "FileCacheHelper";
    private Context context;

    public FileCacheHelper(Context context) {
        this.context = context;
    }

    public String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    public File createFile(String path, String name) throws IOException {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        // createNewFile does nothing when the file already exists, so an existing file is returned
        // with its content intact.
        file.createNewFile();
        return file;
    }

    public boolean deleteFile(String path, String name) {
        File file = new File(path, name);
        // False both when nothing was there and when deletion failed.
        return file.exists() && file.delete();
    }

    public boolean writeFile(String content, String path, String name) {
        OutputStream out = null;
        try {
            // Truncates any existing file. The directory must already exist; otherwise
            // FileNotFoundException makes this return false.
            out = new FileOutputStream(new File(path, name));
            // Null content writes an empty file.
            out.write(content == null ? new byte[0] : content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            SdkLog.warn(TAG, "[writeFile] " + name, e);
            return false;
        } finally {
            close(out);
        }
    }

    /** The file's text, null when it does not exist or cannot be read. */
    public String readFile(String path, String name) {
        File file = new File(path, name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is gathered in 4096-byte chunks before decoding, so a multi-byte
            // UTF-8 character split across two chunks still decodes correctly.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            SdkLog.warn(TAG, "[readFile] " + name, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Close errors are logged and swallowed, so they never replace the result of the read or
     * write.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                SdkLog.warn(TAG, "[close]", e);
            }
        }
    }
}
