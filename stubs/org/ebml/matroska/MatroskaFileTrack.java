// Stands in for the jebml library: only the members this app calls.
package org.ebml.matroska;

/**
 * One TrackEntry. Elements missing from the file stay 0.
 */
public class MatroskaFileTrack {
    /** 1 video, 2 audio, 17 subtitle. */
    public int TrackType;
    /** Nanoseconds per frame. */
    public long DefaultDuration;
}
