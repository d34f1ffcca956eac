// Stands in for the jebml library: only the members this app calls.
package org.ebml.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an InputStream byte by byte, without buffering ahead, and counts the bytes it passed.
 */
public class InputStreamDataSource {
    private final InputStream mStream;
    private long mPosition;

    public InputStreamDataSource(InputStream stream) {
        mStream = stream;
    }

    /**
     * Returns the next byte as 0..255. Throws EOFException at the end of the stream.
     */
    public int readByte() throws IOException {
        int b = mStream.read();
        if (b < 0) {
            throw new EOFException();
        }
        mPosition++;
        return b;
    }

    public void skip(long count) throws IOException {
        while (count > 0) {
            long skipped = mStream.skip(count);
            if (skipped <= 0) {
                // skip() may stop short without telling why; one read tells the end apart.
                readByte();
                skipped = 1;
            } else {
                mPosition += skipped;
            }
            count -= skipped;
        }
    }

    /**
     * Bytes passed since this source was made.
     */
    public long getFilePointer() {
        return mPosition;
    }
}
