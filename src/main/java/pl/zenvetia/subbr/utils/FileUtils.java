/*
 * Thin static wrappers over java.io.File for existence, directory, delete and rename checks, plus
 * a channel-based copy that renameToByCopy pairs with a delete to move a file. Failures come back
 * as false rather than as exceptions, and copyTo turns any IOException into false.
 */
package pl.zenvetia.subbr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static boolean exists(String filePath) {
        return new File(filePath).exists();
    }

    public static boolean isDirectory(String filePath) {
        return new File(filePath).isDirectory();
    }

    public static boolean delete(String filePath) {
        return new File(filePath).delete();
    }

    public static boolean renameTo(String oldFilePath, String newFilePath) {
        return new File(oldFilePath).renameTo(new File(newFilePath));
    }

    /**
     * The && short-circuits, so the source is deleted only after copyTo reports a full copy and a
     * failed copy leaves it in place. If the copy succeeds but the delete fails, both files remain
     * and false is returned.
     */
    public static boolean renameToByCopy(String oldFilePath, String newFilePath) {
        return copyTo(oldFilePath, newFilePath) && delete(oldFilePath);
    }

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. Child results are ignored, so only the final delete of filePath decides the
     * result; a child that could not be removed makes that delete fail.
     */
    public static boolean deleteDirectoryRecursive(String filePath) {
        boolean result;
        if (filePath == null) {
            result = false;
        } else {
            File file = new File(filePath);
            if (file.isDirectory()) {
                // listFiles gives null on an I/O error, in which case no children are removed and
                // the delete below decides the result.
                File[] childs = file.listFiles();
                if (childs != null) {
                    for (File child : childs) {
                        deleteDirectoryRecursive(child.getAbsolutePath());
                    }
                }
            }
            result = file.delete();
        }
        return result;
    }

    /**
     * Creates or truncates the destination. Returns false on any IOException or a short copy.
     */
    public static boolean copyTo(String fromFilePath, String toFilePath) {
        boolean result = false;
        try (FileInputStream inStream = new FileInputStream(fromFilePath);
             FileOutputStream outStream = new FileOutputStream(toFilePath)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // One transfer may move fewer bytes than asked, so it repeats until all are copied.
            long size = inChannel.size(), position = 0, count;
            // A transfer that moves 0 bytes ends the loop, and the size check below then reports
            // false; for a 10-byte file the loop ends once position reaches 10.
            while (position < size && (count = inChannel.transferTo(position, size - position, outChannel)) > 0)
                position += count;
            result = position == size;
        } catch (IOException ignored) { }
        return result;
    }
}
