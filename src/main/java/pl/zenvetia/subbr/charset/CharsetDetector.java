/*
 * Chooses the charset for subtitle text given as a path, a file or raw bytes. The path and file
 * overloads read the file into a byte array sized to its length and pass it to the byte overload.
 * That overload runs the universal detector and falls back to the user's code page setting when
 * nothing is detected. A null path gives the default locale's code page, and a missing or
 * oversized file gives null.
 */
package pl.zenvetia.subbr.charset;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

public class CharsetDetector {

    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

    public static Charset detect(Context context, String filename) {
        if (filename != null) return detect(context, new File(filename));
        return LanguageCodePage.getCharset();
    }


    public static Charset detect(Context context, File file) {
        Charset charset = null;
        if (file.exists()) {
            long fileSize = file.length();
            // Files over 10 MiB skip detection and return null, which also keeps the int cast of
            // the size in range.
            if (fileSize > MAX_FILE_SIZE) return charset;
            try {
                byte[] fileBytes = new byte[(int) fileSize];
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                    bis.read(fileBytes);
                }
                charset = detect(context, fileBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return charset;
    }

    public static Charset detect(Context context, byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();

        String charsetName = detector.getDetectedCharset();

        Charset charset;
        if (charsetName == null) {
            charset = LanguageCodePage.getUserCharset(context);
        } else {
            charset = Charset.forName(charsetName);
            // A windows-1252 result counts as no detection, so the user's chosen code page, or the
            // locale's one, is used instead.
            if (charset == null || charset.equals(Charset.forName("windows-1252"))) {
                //TODO find a better way to handle conflicting udetect and JLANG default codepage
                charset = LanguageCodePage.getUserCharset(context);
            }
        }

        return charset;
    }
}
