// Stands in for the jebml library: only the members this app calls.
package org.ebml.matroska;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import org.ebml.io.InputStreamDataSource;

/**
 * Reads the EBML header and the Segment up to its Tracks, or up to the first Cluster when
 * Tracks comes later. Input that does not start with an EBML header gives no tracks.
 */
public class MatroskaFile {
    private static final long ID_EBML = 0x1A45DFA3L;
    private static final long ID_SEGMENT = 0x18538067L;
    private static final long ID_TRACKS = 0x1654AE6BL;
    private static final long ID_CLUSTER = 0x1F43B675L;
    private static final long ID_TRACK_ENTRY = 0xAEL;
    private static final long ID_TRACK_TYPE = 0x83L;
    private static final long ID_DEFAULT_DURATION = 0x23E383L;
    private static final long UNKNOWN_SIZE = -1;

    private final InputStreamDataSource mSource;
    private final ArrayList<MatroskaFileTrack> mTracks = new ArrayList<MatroskaFileTrack>();

    public MatroskaFile(InputStreamDataSource source) {
        mSource = source;
    }

    /**
     * Clusters are never read here, so the flag changes nothing.
     */
    public void setScanFirstCluster(boolean scanFirstCluster) {
    }

    public void readFile() throws IOException {
        mTracks.clear();
        try {
            // Read as 4 plain bytes so that any other start gives no tracks rather than an error.
            long magic = 0;
            for (int i = 0; i < 4; i++) {
                magic = (magic << 8) | mSource.readByte();
            }
            if (magic != ID_EBML) {
                return;
            }
            skip(readSize());
            while (true) {
                long id = readId();
                long size = readSize();
                if (id == ID_SEGMENT) {
                    readSegment(size);
                    return;
                }
                skip(size);
            }
        } catch (EOFException e) {
            // The file ended early: keep the tracks read so far.
        }
    }

    public MatroskaFileTrack[] getTrackList() {
        return mTracks.toArray(new MatroskaFileTrack[mTracks.size()]);
    }

    private void readSegment(long size) throws IOException {
        long end = size == UNKNOWN_SIZE ? Long.MAX_VALUE : mSource.getFilePointer() + size;
        while (mSource.getFilePointer() < end) {
            long id = readId();
            long childSize = readSize();
            if (id == ID_CLUSTER) {
                return;
            } else if (id == ID_TRACKS) {
                // A Segment holds one Tracks, so nothing after it is needed.
                readTracks(childSize);
                return;
            }
            skip(childSize);
        }
    }

    private void readTracks(long size) throws IOException {
        long end = mSource.getFilePointer() + checkKnown(size);
        while (mSource.getFilePointer() < end) {
            long id = readId();
            long childSize = readSize();
            if (id == ID_TRACK_ENTRY) {
                readTrackEntry(childSize);
            } else {
                skip(childSize);
            }
        }
    }

    private void readTrackEntry(long size) throws IOException {
        long end = mSource.getFilePointer() + checkKnown(size);
        MatroskaFileTrack track = new MatroskaFileTrack();
        while (mSource.getFilePointer() < end) {
            long id = readId();
            long childSize = readSize();
            if (id == ID_TRACK_TYPE) {
                track.TrackType = (int) readUnsigned(childSize);
            } else if (id == ID_DEFAULT_DURATION) {
                track.DefaultDuration = readUnsigned(childSize);
            } else {
                skip(childSize);
            }
        }
        mTracks.add(track);
    }

    /**
     * Reads an element id, marker bit kept, as in the format's tables (1 to 4 bytes).
     */
    private long readId() throws IOException {
        int first = mSource.readByte();
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 4) {
            throw new IOException("Bad EBML id");
        }
        long id = first;
        for (int i = 1; i < length; i++) {
            id = (id << 8) | mSource.readByte();
        }
        return id;
    }

    /**
     * Reads an element size (1 to 8 bytes) without its marker bit. All value bits set means
     * unknown size, returned as UNKNOWN_SIZE.
     */
    private long readSize() throws IOException {
        int first = mSource.readByte();
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8) {
            throw new IOException("Bad EBML size");
        }
        long size = first & (0xFF >> length);
        for (int i = 1; i < length; i++) {
            size = (size << 8) | mSource.readByte();
        }
        return size == (1L << (7 * length)) - 1 ? UNKNOWN_SIZE : size;
    }

    private long readUnsigned(long size) throws IOException {
        if (size > 8) {
            throw new IOException("Bad EBML integer");
        }
        long value = 0;
        for (long i = 0; i < size; i++) {
            value = (value << 8) | mSource.readByte();
        }
        return value;
    }

    private void skip(long size) throws IOException {
        mSource.skip(checkKnown(size));
    }

    /**
     * Only a Segment may have an unknown size here, since reading stops at the first Cluster.
     */
    private static long checkKnown(long size) throws IOException {
        if (size == UNKNOWN_SIZE) {
            throw new IOException("Unknown EBML element size");
        }
        return size;
    }
}
