/*
 * Parser contract; VideoHeader.fromFile calls each implementation's stream overload with the
 * stream at the file start.
 */
package pl.zenvetia.subbr.videoheader;

import java.io.FileInputStream;
import java.io.IOException;

public interface VideoHeaderParser {
    VideoHeader parse(String filePath) throws IOException;
    VideoHeader parse(FileInputStream stream) throws IOException;
}
