/*
 * Reads an MP4 frame rate by descending moov, trak, mdia, minf, stbl and stts, each atom being a
 * 4-byte big-endian size and a 4-byte type, with unwanted atoms skipped. Results sit in static
 * fields shared by all instances and reset at each parse: videoCount counts video handlers, and
 * the cumulative stts sample deltas, converted to seconds with the mdhd time scale, go alternately
 * into startTimes and endTimes. Only the first video track's minf is read, and the frame rate is
 * the inverse of the first recorded duration.
 */
package pl.zenvetia.subbr.videoheader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.zenvetia.subbr.utils.StreamUtils;

public class MP4HeaderParser implements VideoHeaderParser {
    private static final String ATOM_HDLR = "hdlr";
    private static final String ATOM_MDHD = "mdhd";
    private static final String ATOM_MDIA = "mdia";
    private static final String ATOM_MINF = "minf";
    private static final String ATOM_MOOV = "moov";
    private static final String ATOM_STBL = "stbl";
    private static final String ATOM_STTS = "stts";
    private static final String ATOM_TRAK = "trak";
    private static final String COMPONENT_SUBTYPE_VIDEO = "vide";
    private static final String FORMAT = "MP4";
    private static final String FTYP_MAGIC_1 = "ftypisom";
    private static final String FTYP_MAGIC_2 = "ftypmp42";

    private static int videoCount;
    private static final ArrayList<Double> startTimes = new ArrayList<>();
    private static final ArrayList<Double> endTimes = new ArrayList<>();

    @Override
    public VideoHeader parse(String filePath) throws IOException {
        try (FileInputStream stream = new FileInputStream(filePath)) {
            return parse(stream);
        }
    }

    @Override
    public VideoHeader parse(FileInputStream stream) throws IOException {
        // Without this reset, times from an earlier file would still be in the lists and would
        // decide the result.
        videoCount = 0;
        startTimes.clear();
        endTimes.clear();
        // The 4-byte size is skipped, and the next 8 bytes must be "ftyp" plus a major brand of
        // isom or mp42.
        stream.skip(4);
        String magic = StreamUtils.readString(stream, 8);
        if (!magic.equals(FTYP_MAGIC_1) && !magic.equals(FTYP_MAGIC_2)) {
            return null;
        }
        // Rewinding lets ftyp be walked as an ordinary top-level atom.
        stream.getChannel().position(0);
        parseAtom(stream);
        if (startTimes.size() == 0) {
            return null;
        }
        double deltaTime;
        // startTimes[0] holds the first stts delta and endTimes[0] the sum of the first two, so
        // their difference is the second entry's delta. With time scale 30000 and deltas of 1001
        // the difference is 1001/30000 s, about 29.97 fps. With one entry, the first delta is
        // used.
        if (endTimes.size() > 0) {
            deltaTime = endTimes.get(0) - startTimes.get(0);
        } else {
            deltaTime = startTimes.get(0);
        }
        return deltaTime != 0 ? new VideoHeader(FORMAT, 1 / deltaTime) : null;
    }

    private void parseAtom(FileInputStream stream) throws IOException {
        while (stream.getChannel().position() < stream.getChannel().size()) {
            // Sizes 0 and 1, which MP4 uses for "to end of file" and "64-bit size follows", and
            // sizes of 2^31 or more, read as negative, all stop the walk.
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                return;
            }
            if (StreamUtils.readString(stream, 4).equals(ATOM_MOOV)) {
                parseMoov(stream, atomSize - 8);
            } else {
                stream.skip(atomSize - 8);
            }
        }
    }

    private void parseMoov(FileInputStream stream, long size) throws IOException {
        // The parent's body size bounds this loop, and each nested parser repeats the pattern.
        long endPosition = stream.getChannel().position() + size;
        while (stream.getChannel().position() < endPosition) {
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                // On a bad size the rest of the parent is skipped so its caller resumes right
                // after it.
                stream.skip(endPosition - stream.getChannel().position());
                return;
            }
            if (StreamUtils.readString(stream, 4).equals(ATOM_TRAK)) {
                parseTrak(stream, atomSize - 8);
            } else {
                stream.skip(atomSize - 8);
            }
        }
        long bytesLeft = endPosition - stream.getChannel().position();
        if (bytesLeft > 0) {
            stream.skip(bytesLeft);
        }
    }

    private void parseTrak(FileInputStream stream, long size) throws IOException {
        long endPosition = stream.getChannel().position() + size;
        while (stream.getChannel().position() < endPosition) {
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                stream.skip(endPosition - stream.getChannel().position());
                return;
            }
            if (StreamUtils.readString(stream, 4).equals(ATOM_MDIA)) {
                parseMdia(stream, atomSize - 8);
            } else {
                stream.skip(atomSize - 8);
            }
        }
        long bytesLeft = endPosition - stream.getChannel().position();
        if (bytesLeft > 0) {
            stream.skip(bytesLeft);
        }
    }

    private void parseMdia(FileInputStream stream, long size) throws IOException {
        double timeScale = 0.0;
        String type = "";
        long endPosition = stream.getChannel().position() + size;
        while (stream.getChannel().position() < endPosition) {
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                stream.skip(endPosition - stream.getChannel().position());
                return;
            }
            String atomType = StreamUtils.readString(stream, 4);
            // timeScale and type come from earlier sibling atoms, so mdhd and hdlr must come
            // before minf inside mdia.
            if (atomType.equals(ATOM_MDHD)) {
                timeScale = parseMdhd(stream, atomSize - 8);
            } else if (atomType.equals(ATOM_HDLR)) {
                type = parseHdlr(stream, atomSize - 8);
                if (type.equals(COMPONENT_SUBTYPE_VIDEO)) {
                    ++videoCount;
                }
            } else if (atomType.equals(ATOM_MINF)) {
                // videoCount spans all tracks, so a second video track's count of 2 makes its minf
                // be skipped.
                if (videoCount == 1 && type.equals(COMPONENT_SUBTYPE_VIDEO)) {
                    parseMinf(stream, atomSize - 8, timeScale);
                } else {
                    stream.skip(atomSize - 8);
                }
            } else {
                stream.skip(atomSize - 8);
            }
        }
        long bytesLeft = endPosition - stream.getChannel().position();
        if (bytesLeft > 0) {
            stream.skip(bytesLeft);
        }
    }

    private double parseMdhd(FileInputStream stream, long size) throws IOException {
        // The 12 bytes are the version, flags and creation and modification times of the version 0
        // layout; size - 16 then skips the rest after the time scale.
        stream.skip(12);
        int timeScale = StreamUtils.readInt(stream, true);
        stream.skip(size - 16);
        return timeScale;
    }

    private String parseHdlr(FileInputStream stream, long size) throws IOException {
        // Skips version, flags and the 4-byte field before the handler type, which is "vide" for
        // video.
        stream.skip(8);
        String subType = StreamUtils.readString(stream, 4);
        stream.skip(size - 12);
        return subType;
    }

    private void parseMinf(FileInputStream stream, long size, double timeScale) throws IOException {
        long endPosition = stream.getChannel().position() + size;
        while (stream.getChannel().position() < endPosition) {
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                stream.skip(endPosition - stream.getChannel().position());
                return;
            }
            if (StreamUtils.readString(stream, 4).equals(ATOM_STBL)) {
                parseStbl(stream, atomSize - 8, timeScale);
            } else {
                stream.skip(atomSize - 8);
            }
        }
        long bytesLeft = endPosition - stream.getChannel().position();
        if (bytesLeft > 0) {
            stream.skip(bytesLeft);
        }
    }

    private void parseStbl(FileInputStream stream, long size, double timeScale) throws IOException {
        long endPosition = stream.getChannel().position() + size;
        while (stream.getChannel().position() < endPosition) {
            long atomSize = StreamUtils.readInt(stream, true);
            if (atomSize < 4) {
                stream.skip(endPosition - stream.getChannel().position());
                return;
            }
            if (StreamUtils.readString(stream, 4).equals(ATOM_STTS)) {
                // After version and flags comes the entry count, capped by what the atom can hold
                // at 8 bytes an entry: a 32-byte atom allows (32 - 16) / 8 = 2. A negative count
                // runs no iterations.
                stream.skip(4);
                int numberOfSampleTimes = StreamUtils.readInt(stream, true);
                long sampleTimesCount = Math.min(numberOfSampleTimes, Math.max(0L, (atomSize - 16) / 8));
                double totalTime = 0.0;
                for (long i = 0; i < sampleTimesCount
                        && stream.getChannel().position() < stream.getChannel().size(); i++) {
                    // Each entry's sample count is skipped, so an entry adds one delta whatever
                    // its count.
                    stream.skip(4);
                    int sampleDelta = StreamUtils.readInt(stream, true);
                    totalTime += (double) sampleDelta / timeScale;
                    // Alternation pairs each start with the next value as its end, so the first
                    // pair comes from the first two entries.
                    if (startTimes.size() <= endTimes.size()) {
                        startTimes.add(totalTime);
                    } else {
                        endTimes.add(totalTime);
                    }
                }
            } else {
                stream.skip(atomSize - 8);
            }
        }
        long bytesLeft = endPosition - stream.getChannel().position();
        if (bytesLeft > 0) {
            stream.skip(bytesLeft);
        }
    }
}
