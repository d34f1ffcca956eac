/*
 * Gets a Matroska frame rate through the ebml library: it reads the file's headers and track list
 * from the stream and converts the default frame duration of the first video track that has one
 * from nanoseconds to frames per second.
 */
package pl.zenvetia.subbr.videoheader;

import java.io.FileInputStream;
import java.io.IOException;

import org.ebml.io.InputStreamDataSource;
import org.ebml.matroska.MatroskaFile;
import org.ebml.matroska.MatroskaFileTrack;

public class MatroskaHeaderParser implements VideoHeaderParser {
    private static final String FORMAT = "Matroska";
    private static final long NANOSECONDS_IN_MILLISECOND = 1000000;

    @Override
    public VideoHeader parse(String filePath) throws IOException {
        return null;
    }

    @Override
    public VideoHeader parse(FileInputStream stream) throws IOException {
        InputStreamDataSource dataSource = new InputStreamDataSource(stream);
        MatroskaFile matroskaFile = new MatroskaFile(dataSource);
        // Only track headers are needed, so first-cluster scanning is turned off before readFile.
        matroskaFile.setScanFirstCluster(false);
        matroskaFile.readFile();
        MatroskaFileTrack[] tracks = matroskaFile.getTrackList();
        for (MatroskaFileTrack track : tracks) {
            // Track type 1 is video in Matroska. Without a default duration, as in variable frame
            // rate files, there is no frame rate.
            if (track.TrackType == 1 && track.DefaultDuration > 0) {
                // A DefaultDuration of 41,708,333 ns is 41.708 ms per frame, giving 1000 / 41.708
                // ≈ 23.976 fps.
                double frameDuration = track.DefaultDuration / (NANOSECONDS_IN_MILLISECOND * 1.0d);
                return new VideoHeader(FORMAT, 1000d / frameDuration);
            }
        }
        return null;
    }
}
