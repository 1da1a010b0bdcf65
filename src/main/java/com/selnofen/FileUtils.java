/*
 * Static file helpers: a debug switch driven by a marker file, and a MIME lookup by file
 * extension.
 */
package com.selnofen;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
    /** Debug logging is on while this file exists in the external storage root. */
    public static final String DEBUG_FLAG_FILE = "selnofen.debug";

    public static boolean isDebug() {
        // Checked on every call, so creating or deleting the file takes effect without a restart.
        return new File(Environment.getExternalStorageDirectory(), DEBUG_FLAG_FILE).exists();
    }

    /** MIME type from the file's extension, the wildcard type when it is unknown. */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, and it is lowercased, so "Photo.JPG" looks up
        // "jpg".
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        // apk is answered directly, before the platform map is asked.
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }
}
