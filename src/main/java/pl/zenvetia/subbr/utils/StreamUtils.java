/*
 * Readers for fixed-size integers and short strings from an InputStream, all sharing one static
 * 256-byte buffer. Each does a single read call, and a short read yields 0 or an empty string
 * instead of an exception.
 */
package pl.zenvetia.subbr.utils;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    private static final byte[] byteArray = new byte[256];

    public static int readByte(InputStream stream) throws IOException {
        // The byte comes back sign-extended, so 0xFF gives -1; a short read gives 0, the same as a
        // zero byte.
        return stream.read(byteArray, 0, 1) >= 1 ? byteArray[0] : 0;
    }

    public static short readShort(InputStream stream, boolean isBigEndian) throws IOException {
        short result = 0;
        if (stream.read(byteArray, 0, 2) >= 2) {
            result = (short) (isBigEndian ?
                    (byteArray[0] & 0xFF) << 8 | byteArray[1] & 0xFF :
                    (byteArray[1] & 0xFF) << 8 | byteArray[0] & 0xFF);
        }
        return result;
    }

    public static int readInt(InputStream stream, boolean isBigEndian) throws IOException {
        // Bytes 01 02 03 04 give 0x01020304 when big-endian and 0x04030201 when little-endian.
        return stream.read(byteArray, 0, 4) >= 4 ? (isBigEndian ?
                (byteArray[0] & 0xFF) << 24 | (byteArray[1] & 0xFF) << 16 | (byteArray[2] & 0xFF) << 8 | byteArray[3] & 0xFF :
                (byteArray[3] & 0xFF) << 24 | (byteArray[2] & 0xFF) << 16 | (byteArray[1] & 0xFF) << 8 | byteArray[0] & 0xFF) : 0;
    }

    public static String readString(InputStream stream, int length) throws IOException {
        // length must not exceed the 256-byte buffer, and the bytes are decoded with the platform
        // default charset.
        int read = stream.read(byteArray, 0, length);
        return read <= 0 ? "" : new String(byteArray, 0, read);
    }
}
