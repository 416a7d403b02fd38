/*
 * Holds two small path and string helpers and a CRLF line separator constant. getAbsolutePath
 * resolves a file name against a base directory when the name as given does not exist.
 */
package com.raldefen.apps.usbremote.utils;

import java.io.File;

public class FileHelper {

    public static final String SEPARATOR = "\r\n";

    public static String getString(String s) {
        if (s == null) {
            return "";
        } else {
            return s;
        }
    }


    /**
     * basePath is joined by plain concatenation, so it needs a trailing separator. For example,
     * "/a.txt" with "/sdcard/macros/" is tried as "/sdcard/macros/a.txt". If neither path exists,
     * the original name is returned unchanged.
     */
    public static String getAbsolutePath(String filename, String basePath) {
        if (filename == null) {
            return null;
        } else {
            File file = new File(filename);
            if (!file.exists()) {
                String newName;
                if (filename.startsWith("/")) {
                    newName = basePath + filename.substring(1);
                } else {
                    newName = basePath + filename;
                }
                file = new File(newName);
                if (file.exists()) {
                    filename = newName;
                }
            }
            return filename;
        }
    }


}
