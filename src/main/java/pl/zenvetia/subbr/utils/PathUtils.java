/*
 * String helpers that split a path into directory, file name and extension, and format a byte
 * count with a binary unit. getFileNameWithoutExtension and getExtension both start from
 * getFileName, so only the part after the last '/' is searched for a dot.
 */
package pl.zenvetia.subbr.utils;

import java.io.File;

public class PathUtils {
    public static String getDirectoryPath(String filePath) {
        // Null gives an empty string, and a relative path is resolved against the working
        // directory before its parent is taken.
        return filePath != null ? new File(filePath).getAbsoluteFile().getParentFile().getAbsolutePath() : "";
    }

    public static String getFileName(String filePath) {
        String result = filePath;
        // Only '/' counts as a separator, and unlike getDirectoryPath a null filePath is not
        // handled.
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash >= 0) {
            result = result.substring(lastSlash + 1);
        }
        return result;
    }

    public static String getFileNameWithoutExtension(String filePath) {
        String result = getFileName(filePath);
        int lastDotIndex = result.lastIndexOf('.');
        if (lastDotIndex >= 0) {
            result = result.substring(0, lastDotIndex);
        }
        return result;
    }

    public static String getExtension(String filePath) {
        String result = getFileName(filePath);
        // With no dot the whole file name is returned; "archive.tar.gz" gives "gz".
        int lastDotIndex = result.lastIndexOf('.');
        if (lastDotIndex >= 0) {
            result = result.substring(lastDotIndex + 1);
        }
        return result;
    }

    public static String getFileReadableSize(String filePath) {
        return filePath != null ? getFileReadableSize(new File(filePath).length()) : "";
    }

    public static String getFileReadableSize(File file) {
        return getFileReadableSize(file.length());
    }

    public static String getFileReadableSize(long size) {
        String suffix;
        double readable;
        // Each branch shifts one 1024 step short and the division below supplies the last one,
        // keeping two decimals: 3,145,728 >> 10 is 3072, and 3072 / 1024 prints 3.00 MB. The bytes
        // case hardcodes a comma, while String.format follows the default locale.
        if (size >= 1024L * 1024 * 1024 * 1024) {
            suffix = "TB";
            readable = size >> 30;
        } else if (size >= 1024L * 1024 * 1024) {
            suffix = "GB";
            readable = size >> 20;
        } else if (size >= 1024 * 1024) {
            suffix = "MB";
            readable = size >> 10;
        } else if (size >= 1024) {
            suffix = "KB";
            readable = size;
        } else {
            return Long.toString(size) + ",00 B";
        }
        return String.format("%.2f %s", readable / 1024, suffix);
    }
}
