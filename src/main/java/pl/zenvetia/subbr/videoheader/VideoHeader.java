/*
 * Holds a detected format name and frame rate, and fromFile finds one by trying the AVI, MP4 and
 * Matroska parsers in that order on one open stream. Each parser reads from the current position,
 * so the stream is rewound to 0 after every null result. The first non-null header is returned.
 */
package pl.zenvetia.subbr.videoheader;

import java.io.FileInputStream;

public class VideoHeader {
    /**
     * Order matters: the AVI and MP4 parsers check magic bytes and return null early, and Matroska
     * comes last.
     */
    private static final VideoHeaderParser[] PARSERS = new VideoHeaderParser[] {
            new AviHeaderParser(), new MP4HeaderParser(), new MatroskaHeaderParser()
    };

    private final String mFormat;
    private final double mFrameRate;

    public VideoHeader(String format, double frameRate) {
        mFormat = format;
        mFrameRate = frameRate;
    }

    public String getFormat() {
        return mFormat;
    }

    public double getFrameRate() {
        return mFrameRate;
    }

    public static VideoHeader fromFile(String filePath) {
        VideoHeader result = null;
        try (FileInputStream stream = new FileInputStream(filePath)) {
            for (VideoHeaderParser parser : PARSERS) {
                result = parser.parse(stream);
                if (result != null) {
                    return result;
                } else {
                    // Reset position to beginning
                    stream.getChannel().position(0);
                }
            }
        } catch (Exception e) {
            // An exception from any parser ends the whole search, so later parsers are not tried
            // and null is returned.
            e.printStackTrace();
        }
        return result;
    }
}
