/*
 * Manages numbered copies of a subtitle file named "<path>.NNN.bak", where 001 is the newest.
 * backupFile shifts existing numbers up by one through the recursive _increaseBackupFileNumber,
 * which renames higher numbers first so that no rename lands on an existing file, and then copies
 * the subtitle into 001. restoreFile puts a chosen backup back at the subtitle path and keeps the
 * replaced file as the new 001. The name helpers read the number and the subtitle path back out of
 * a backup path.
 */
package pl.zenvetia.subbr.subtitle;

import android.content.Context;

import pl.zenvetia.subbr.utils.FileUtils;
import pl.zenvetia.subbr.utils.PathUtils;

public class SubtitleBackup {

    /**
     * The text after the last dot of the extension-less name must parse to a positive int,
     * otherwise -1 is returned. Example: "movie.srt.002" gives 2, and "movie.srt.000" or a
     * trailing dot gives -1.
     */
    public static int getBackupFileNumber(String filePath){
        int fileNo = -1;
        String fileName = PathUtils.getFileNameWithoutExtension(filePath);
        int dotPos = fileName.lastIndexOf('.');
        if (dotPos >= 0 && dotPos != fileName.length()-1){
            try {
                fileNo = Integer.parseInt(fileName.substring(dotPos + 1));
                if (fileNo <= 0)
                    fileNo = -1;
            } catch (NumberFormatException ex){}
        }
        return fileNo;
    }

    /**
     * Drops the number suffix after the last dot; a name with no such dot comes back unchanged.
     */
    public static String getBackupOriginalFileName(String filePath){
        String fileName = PathUtils.getFileNameWithoutExtension(filePath);
        int dotPos = fileName.lastIndexOf('.');
        if (dotPos >= 0 && dotPos != fileName.length()-1){
            fileName = fileName.substring(0, dotPos);
        }
        return  fileName;
    }

    public static String getBackupOriginalFilePath(String filePath){
        String dirPath = PathUtils.getDirectoryPath(filePath);
        String fileName = PathUtils.getFileNameWithoutExtension(filePath);
        int dotPos = fileName.lastIndexOf('.');
        if (dotPos >= 0 && dotPos != fileName.length()-1){
            fileName = fileName.substring(0, dotPos);
            fileName = dirPath + '/' + fileName;
        }
        return  fileName;
    }

    /**
     * %03d pads to three digits, so 1 gives ".001.bak"; 1000 prints four digits and still parses
     * back.
     */
    public static String makeBackupFileName(String subtitleFilePath, int backupNo){
        return subtitleFilePath + '.' + String.format("%03d", backupNo) + ".bak";
    }

    /**
     * Returns false when the subtitle file is missing or the copy fails.
     */
    public static boolean backupFile(String subtitleFilePath){
        boolean result = false;
        if (FileUtils.exists(subtitleFilePath)){
            String backupFilePath = makeBackupFileName(subtitleFilePath, 1);
            if (FileUtils.exists(backupFilePath))
                _increaseBackupFileNumber(backupFilePath);
            result = FileUtils.copyTo(subtitleFilePath, backupFilePath);
        }
        return result;
    }

    /**
     * subtitleFilePath is a backup file here. It is moved to a temp file first because shifting
     * the numbers would otherwise rename or overwrite it. The current original becomes the new
     * 001, and on any failure the temp file is moved back to the backup path, after the shift is
     * undone if the original could not become 001.
     */
    public static boolean restoreFile(Context context, String subtitleFilePath){
        boolean result = false;
        if (FileUtils.exists(subtitleFilePath)) {
            int backupFileNo = getBackupFileNumber(subtitleFilePath);
            if (backupFileNo > 0){
                String backupOriginalFilePath = getBackupOriginalFilePath(subtitleFilePath);
                // The temp file lives in the app cache directory and is named by the current time
                // in milliseconds.
                String tmpFilePath = context.getCacheDir() + "/subtitle_" + Long.toString(System.currentTimeMillis()) + ".tmp";
                if (FileUtils.renameToByCopy(subtitleFilePath, tmpFilePath)){
                    // The shift moves 001 up to the first free number, which may be this backup's.
                    int freeFileNo = 1;
                    while (FileUtils.exists(makeBackupFileName(backupOriginalFilePath, freeFileNo)))
                        freeFileNo++;
                    _increaseBackupFileNumber(makeBackupFileName(backupOriginalFilePath, 1));
                    // When the subtitle file is gone there is nothing to keep, and the backup is
                    // simply moved into place. Example: restoring 002 with 001 to 003 present
                    // gives freeFileNo 2, 001 becomes 002, the original becomes 001 and 003 is
                    // untouched.
                    if (FileUtils.exists(backupOriginalFilePath)){
                        if (!FileUtils.renameTo(backupOriginalFilePath, makeBackupFileName(backupOriginalFilePath, 1))){
                            // The shift is undone first, so the temp file overwrites no backup.
                            for (int i = 2; i <= freeFileNo; i++)
                                FileUtils.renameTo(makeBackupFileName(backupOriginalFilePath, i), makeBackupFileName(backupOriginalFilePath, i - 1));
                            FileUtils.renameToByCopy(tmpFilePath, subtitleFilePath);
                            return result;
                        }
                    }
                    // On failure the backup returns to its old path, while the shifted numbers and
                    // the new 001 stay.
                    if (FileUtils.renameToByCopy(tmpFilePath, backupOriginalFilePath)) {
                        result = true;
                    } else {
                        FileUtils.renameToByCopy(tmpFilePath, subtitleFilePath);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recurses up the chain before renaming. Example: with 001 and 002 present, 002 becomes 003
     * first and then 001 becomes 002. The result tells only whether the file was a numbered
     * backup, not whether renameTo succeeded.
     */
    private static boolean _increaseBackupFileNumber(String backupFilePath){
        boolean result = false;
        if (FileUtils.exists(backupFilePath)){
            int backupFileNo = getBackupFileNumber(backupFilePath);
            if (backupFileNo > 0){
                String backupOriginalFilePath = getBackupOriginalFilePath(backupFilePath);
                String newBackupFilePath = makeBackupFileName(backupOriginalFilePath, backupFileNo+1);
                if (FileUtils.exists(newBackupFilePath))
                    _increaseBackupFileNumber(newBackupFilePath);
                FileUtils.renameTo(backupFilePath, newBackupFilePath);
                result = true;
            }
        }
        return result;
    }
}
