/*
 * Reads an AVI frame rate by walking RIFF chunks from the stream's current position. A LIST of
 * type hdrl leads to parseHDRL, which checks and skips only the avih main header, so the strl
 * lists nested in hdrl are then met by this same loop. A strl list is scanned for an strh header
 * of type vids, whose rate divided by scale is the frame rate. Other chunks are skipped with odd
 * sizes padded to even. The first video stream with a nonzero rate wins; otherwise the result is
 * null.
 */
package pl.zenvetia.subbr.videoheader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.zenvetia.subbr.utils.StreamUtils;

public class AviHeaderParser implements VideoHeaderParser {
    private static final int AVIH_HEADER_LENGTH = 56;
    private static final String CHUNK_AVIH = "avih";
    private static final String CHUNK_HDRL = "hdrl";
    private static final String CHUNK_LIST = "LIST";
    private static final String CHUNK_STRH = "strh";
    private static final String CHUNK_STRL = "strl";
    private static final String FORMAT = "AVI";
    private static final String MAGIC_AVI = "AVI ";
    private static final String MAGIC_RIFF = "RIFF";
    private static final int STRH_HEADER_LENGTH = 56;
    private static final String TRACK_VIDEO = "vids";

    @Override
    public VideoHeader parse(String filePath) throws IOException {
        try (FileInputStream stream = new FileInputStream(filePath)) {
            return parse(stream);
        }
    }

    @Override
    public VideoHeader parse(FileInputStream stream) throws IOException {
        if (!StreamUtils.readString(stream, 4).equals(MAGIC_RIFF)) {
            return null;
        }
        // The RIFF size excludes the 8 bytes of magic and size field, so adding them gives the end
        // offset: a size of 1000 ends at byte 1008.
        int length = StreamUtils.readInt(stream, false);
        length += 8;
        if (!StreamUtils.readString(stream, 4).equals(MAGIC_AVI)) {
            return null;
        }
        // At least 12 bytes must remain for a chunk name, a size and a list type.
        while (stream.getChannel().position() <= length - 12
                && stream.getChannel().position() < stream.getChannel().size()) {
            String chunkName = StreamUtils.readString(stream, 4);
            long chunkLength = StreamUtils.readInt(stream, false);
            // Sizes of 2^31 or more read as negative ints and end the parse.
            if (chunkLength < 0) {
                return null;
            }
            if (chunkName.equals(CHUNK_LIST)) {
                String subChunkName = StreamUtils.readString(stream, 4);
                if (subChunkName.equals(CHUNK_HDRL)) {
                    parseHDRL(stream);
                } else if (subChunkName.equals(CHUNK_STRL)) {
                    VideoHeader header = parseSTRL(stream, (int) chunkLength);
                    if (header != null) {
                        return header;
                    }
                } else {
                    // The 4-byte list type was already read, so it is taken off the skip.
                    stream.skip(chunkLength - 4);
                }
            } else {
                if ((chunkLength & 1) > 0) {
                    // AVI chunks are 2 byte aligned
                    ++chunkLength;
                }
                stream.skip(chunkLength);
            }
        }
        return null;
    }

    private static boolean parseHDRL(InputStream stream) throws IOException {
        return StreamUtils.readString(stream, 4).equals(CHUNK_AVIH) &&
                parseAVIH(stream, StreamUtils.readInt(stream, false));
    }

    private static VideoHeader parseSTRL(InputStream stream, int length) throws IOException {
        // i counts the list bytes still unread, falling by each sub-chunk's data plus its 8-byte
        // header, and the scan stops once fewer than 12 remain.
        for (long i = length - 12L; i >= 12;) {
            String chunkName = StreamUtils.readString(stream, 4);
            long chunkLength = StreamUtils.readInt(stream, false);
            if (chunkLength < 0) {
                return null;
            }
            if (chunkName.equals(CHUNK_STRH)) {
                VideoHeader header = parseSTRH(stream, (int) chunkLength);
                if (header != null) {
                    return header;
                }
            } else {
                if ((chunkLength & 1) > 0) {
                    // AVI chunks are 2 byte aligned
                    ++chunkLength;
                }
                stream.skip(chunkLength);
            }
            i -= chunkLength + 8; // the name, the size and the data
        }
        return null;
    }

    /**
     * The 40 and 16 byte skips together cover the 56-byte fixed avih header, and any longer length
     * is skipped too so the stream ends at the chunk's end. A length below 56 returns false
     * without consuming anything.
     */
    private static boolean parseAVIH(InputStream stream, int length) throws IOException {
        if (length < AVIH_HEADER_LENGTH) {
            return false;
        }
        stream.skip(40);
        stream.skip(16);
        if (length - AVIH_HEADER_LENGTH > 0) {
            stream.skip(length - AVIH_HEADER_LENGTH);
        }
        return true;
    }

    private static VideoHeader parseSTRH(InputStream stream, int length) throws IOException {
        if (length < STRH_HEADER_LENGTH) {
            return null;
        }
        // After the 4-byte stream type, a non-video header has length - 4 bytes left to skip.
        if (!StreamUtils.readString(stream, 4).equals(TRACK_VIDEO)) {
            stream.skip(length - 4);
            return null;
        }

        // The 16 skipped bytes lead to scale then rate; rate 30000 with scale 1001 gives about
        // 29.97 fps. 4 + 16 + 8 + 28 makes up the 56-byte header.
        stream.skip(16);
        int scale = StreamUtils.readInt(stream, false);
        int rate = StreamUtils.readInt(stream, false);
        double frameRate = scale != 0 ? (double) rate / scale : 0;
        stream.skip(28);
        if (length - STRH_HEADER_LENGTH > 0) {
            stream.skip(length - STRH_HEADER_LENGTH);
        }
        // A zero rate or scale gives null, so the caller moves on to the next stream.
        return frameRate != 0 ? new VideoHeader(FORMAT, frameRate) : null;
    }
}
