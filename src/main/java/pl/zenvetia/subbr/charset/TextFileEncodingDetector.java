package pl.zenvetia.subbr.charset;

import java.nio.charset.Charset;

/**
 * Guesses a Unicode encoding from a byte order mark or from byte statistics; the public detectors
 * return null when they cannot tell.
 */
public class TextFileEncodingDetector {

    private static final int DEFAULT_HEURISTIC_SAMPLE_SIZE = 65536;

    public enum Encoding {

        /**
         * Please note that there are multiple different byte orders for UTF7
         * and this library detects also only the one - fairly common - variant.
         */
        UTF7,
        UTF8, Unicode, UnicodeBigEndian,
        /**
         * Please note that this library does not detect the UTF32 encoding
         * itself and reports the - unlikely - circumstance that the input
         * seems to match a UTF32 BOM signature.
         */
        UTF32,
        /**
         * Please note that there are multiple different byte orders for UTF32
         * and this library detects only one of them.
         */
        UTF32BigEndian
    }

    // Determine the text encoding of the given text by its byte order mark
    public static Encoding detectTextByteArrayEncoding(byte[] textData) {
        Encoding encodingFound = null;

        if (textData == null) {
            throw new NullPointerException("Must provide a valid text data byte array!");
        }

        // Try to detect a text encoding by looking for a byte order mark (BOM)
        // in the input array.
        encodingFound = detectBOMBytes(textData);
        // Only the byte order mark is examined here; the statistical check is the separate
        // detectUnicodeInByteSampleByHeuristics.
        return encodingFound;
    }

    /**
     * Signatures are tested shortest first, and each length guard returns null once the array is
     * too short for every remaining one. Arrays under 2 bytes always give null.
     */
    public static Encoding detectBOMBytes(byte[] BOMBytes) {

        if (BOMBytes == null) {
            throw new NullPointerException("Must provide a valid BOM byte array!");
        }

        if (BOMBytes.length < 2) {
            return null;
        }

        // FF FE also starts the UTF-32 little-endian mark FF FE 00 00, so it means UTF-16
        // little-endian only when the array is under 4 bytes or bytes 2 and 3 are not both zero.
        if (((BOMBytes[0] & 0xFF) == 0xFF)
                && ((BOMBytes[1] & 0xFF) == 0xFE)
                && ((BOMBytes.length < 4)
                || (BOMBytes[2] & 0xFF) != 0
                || (BOMBytes[3] & 0xFF) != 0)) {
            return Encoding.Unicode;
        }

        if (((BOMBytes[0] & 0xFF) == 0xFE)
                && ((BOMBytes[1] & 0xFF) == 0xFF)) {
            return Encoding.UnicodeBigEndian;
        }

        if (BOMBytes.length < 3) {
            return null;
        }

        if (((BOMBytes[0] & 0xFF) == 0xEF)
                && ((BOMBytes[1] & 0xFF) == 0xBB)
                && ((BOMBytes[2] & 0xFF) == 0xBF)) {
            return Encoding.UTF8;
        }

        // Only three bytes are compared; the fourth byte of the mark is not examined.
        if (((BOMBytes[0] & 0xFF) == 0x2B)
                && ((BOMBytes[1] & 0xFF) == 0x2F)
                && ((BOMBytes[2] & 0xFF) == 0x76)) {
            return Encoding.UTF7;
        }

        if (BOMBytes.length < 4) {
            return null;
        }

        // Reachable only for FF FE 00 00, because every other FF FE prefix already returned
        // Unicode.
        if (((BOMBytes[0] & 0xFF) == 0xFF)
                && ((BOMBytes[1] & 0xFF) == 0xFE)
                && ((BOMBytes[2] & 0xFF) == 0x00)
                && ((BOMBytes[3] & 0xFF) == 0x00)) {
            return Encoding.UTF32;
        }

        if (((BOMBytes[0] & 0xFF) == 0x00)
                && ((BOMBytes[1] & 0xFF) == 0x00)
                && ((BOMBytes[2] & 0xFF) == 0xFE)
                && ((BOMBytes[3] & 0xFF) == 0xFF)) {
            return Encoding.UTF32BigEndian;
        }

        return null;

    }

    /**
     * sampleBytes must not be null. An empty array yields NaN ratios, so every threshold fails and
     * null is returned.
     */
    public static Encoding detectUnicodeInByteSampleByHeuristics(byte[] sampleBytes) {

        long oddBinaryNullsInSample = 0;
        long evenBinaryNullsInSample = 0;
        long suspiciousUTF8SequenceCount = 0;
        long suspiciousUTF8BytesTotal = 0;
        long likelyUSASCIIBytesInSample = 0;
        int skipUTF8Bytes = 0;

        // Cycle through the byte array to get a number of statistical
        // indications of whether the array might contents Unicode or
        // UTF-8 text.
        for (int currentPos = 0; currentPos < sampleBytes.length; currentPos++) {
            // Check whether we find a high number of binary zeros at even or
            // odd array indexes - this could be a hint that this text has
            // an Unicode encoding.
            if (sampleBytes[currentPos] == 0) {
                // Zeros at odd indexes point to little-endian UTF-16, where ASCII "A" is 41 00;
                // zeros at even indexes point to big-endian.
                if (currentPos % 2 == 0) {
                    evenBinaryNullsInSample++;

                } else {
                    oddBinaryNullsInSample++;

                }
            }

            // Count bytes that are common printable US-ASCII characters or whitespace.
            if (isCommonUSASCIIByte(sampleBytes[currentPos])) {
                likelyUSASCIIBytesInSample++;

            }

            // Look for UTF-8 sequences that encode common non-US-ASCII
            // characters. The remaining bytes of a sequence already found
            // are skipped.
            if (skipUTF8Bytes == 0) {
                // skipUTF8Bytes moves the search past a found sequence so its continuation bytes
                // are not tested as new starts, while the zero and ASCII counts still see them.
                // Example: a 3-byte match at 10 skips 11 and 12.
                int lengthFound = detectSuspiciousUTF8SequenceLength(sampleBytes, currentPos);

                if (lengthFound > 0) {
                    suspiciousUTF8SequenceCount++;
                    suspiciousUTF8BytesTotal += lengthFound;
                    skipUTF8Bytes = lengthFound - 1;
                }
            } else {
                skipUTF8Bytes--;
            }

        }

        // These are iffy assumptions about a heuristic attempt at determining
        // whether a text might contain Unicode-encoded characters.

        if (((double) evenBinaryNullsInSample * 2.0 / (double) sampleBytes.length) < 0.2
                && ((double) oddBinaryNullsInSample * 2.0 / (double) sampleBytes.length) > 0.6) {
            return Encoding.Unicode;

        } else if (((double) oddBinaryNullsInSample * 2.0 / (double) sampleBytes.length) < 0.2
                && ((double) evenBinaryNullsInSample * 2.0 / (double) sampleBytes.length) > 0.6) {
            return Encoding.UnicodeBigEndian;

        } // Use UTF-8 only when the statistical evidence is really high.
        else {
            // Check whether the bytes form well-formed UTF-8. ISO-8859-1 maps
            // every byte to one char, so the pattern sees the raw byte values.
            String potentiallyMangledString = new String(sampleBytes, Charset.forName("ISO-8859-1"));

            // The whole sample must be tab, LF, CR, printable ASCII or well-formed UTF-8
            // sequences; any other control byte, or a sample cut inside a multibyte character,
            // rejects UTF-8.
            if (potentiallyMangledString.matches("\\A([\\x09\\x0A\\x0D\\x20-\\x7E]|[\\xC2-\\xDF][\\x80-\\xBF]|\\xE0[\\xA0-\\xBF][\\x80-\\xBF]|[\\xE1-\\xEC\\xEE\\xEF][\\x80-\\xBF]{2}|\\xED[\\x80-\\x9F][\\x80-\\xBF]|\\xF0[\\x90-\\xBF][\\x80-\\xBF]{2}|[\\xF1-\\xF3][\\x80-\\xBF]{3}|\\xF4[\\x80-\\x8F][\\x80-\\xBF]{2})*+\\z")) {
                // Yes, it seems to be a valid UTF-8 encoded string. Now we
                // can make some assumptions based on the heuristic findings
                // above.
                if (((double) suspiciousUTF8SequenceCount * 500000.0 / (double) sampleBytes.length) >= 1.0
                        && ((sampleBytes.length - suspiciousUTF8BytesTotal) == 0
                        || (double) likelyUSASCIIBytesInSample * 1.0 / (double) (sampleBytes.length - suspiciousUTF8BytesTotal) >= 0.8)) {
                    return Encoding.UTF8;

                }
            }
        }

        // No Unicode encoding could be identified via — slightly iffy — heuristics.
        return null;

    }

    /**
     * Accepts tab, LF, CR and 0x20 to 0x7E; bytes from 0x80 up are negative as Java bytes and
     * never match.
     */
    private static boolean isCommonUSASCIIByte(byte testByte) {
        testByte = (byte) (testByte & 0xFF);

        // Check for CR, LF, TAB
        if (testByte == 0x0A || testByte == 0x0D || testByte == 0x09) {
            return true;

            // Check for printable characters
        } else if ((testByte >= 0x20 && testByte <= 0x2F)
                || (testByte >= 0x30 && testByte <= 0x39)
                || (testByte >= 0x3A && testByte <= 0x40)
                || (testByte >= 0x41 && testByte <= 0x5A)
                || (testByte >= 0x5B && testByte <= 0x60)
                || (testByte >= 0x61 && testByte <= 0x7A)
                || (testByte >= 0x7B && testByte <= 0x7E)) {
            return true;
        }

        return false;
    }

    // Returns the length of a UTF-8 sequence at currentPos that commonly encodes
    // accented letters or punctuation in Western European text, or 0.
    private static int detectSuspiciousUTF8SequenceLength(byte[] sampleBytes, int currentPos) {
        int lengthFound = 0;
        if (sampleBytes.length >= currentPos + 2 && (sampleBytes[currentPos] & 0xFF) == 0xC2) {
            if ((sampleBytes[currentPos + 1] & 0xFF) == 0x81
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0x8D
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0x8F) {
                lengthFound = 2;

            } else if ((sampleBytes[currentPos + 1] & 0xFF) == 0x90
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0x9D) {
                lengthFound = 2;

            } else if ((sampleBytes[currentPos + 1] & 0xFF) >= 0xA0
                    && (sampleBytes[currentPos + 1] & 0xFF) <= 0xBF) {
                lengthFound = 2;

            }
        } else if (sampleBytes.length >= currentPos + 2 && (sampleBytes[currentPos] & 0xFF) == 0xC3) {
            if ((sampleBytes[currentPos + 1] & 0xFF) >= 0x80
                    && (sampleBytes[currentPos + 1] & 0xFF) <= 0xBF) {
                lengthFound = 2;

            }
        } else if (sampleBytes.length >= currentPos + 2 && (sampleBytes[currentPos] & 0xFF) == 0xC5) {
            if ((sampleBytes[currentPos + 1] & 0xFF) == 0x92
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0x93) {
                lengthFound = 2;

            } else if ((sampleBytes[currentPos + 1] & 0xFF) == 0xA0
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0xA1) {
                lengthFound = 2;

            } else if ((sampleBytes[currentPos + 1] & 0xFF) == 0xB8
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0xBD
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0xBE) {
                lengthFound = 2;

            }
        } else if (sampleBytes.length >= currentPos + 2 && (sampleBytes[currentPos] & 0xFF) == 0xC6) {
            if ((sampleBytes[currentPos + 1] & 0xFF) == 0x92) {
                lengthFound = 2;

            }
        } else if (sampleBytes.length >= currentPos + 2 && (sampleBytes[currentPos] & 0xFF) == 0xCB) {
            if ((sampleBytes[currentPos + 1] & 0xFF) == 0x86
                    || (sampleBytes[currentPos + 1] & 0xFF) == 0x9C) {
                lengthFound = 2;

            }
        } else if (sampleBytes.length >= currentPos + 3 && (sampleBytes[currentPos] & 0xFF) == 0xE2) {
            if ((sampleBytes[currentPos + 1] & 0xFF) == 0x80) {
                if ((sampleBytes[currentPos + 2] & 0xFF) == 0x93
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0x94) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0x98
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0x99
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0x9A) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0x9C
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0x9D
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0x9E) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0xA0
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0xA1
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0xA2) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0xA6) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0xB0) {
                    lengthFound = 3;

                } else if ((sampleBytes[currentPos + 2] & 0xFF) == 0xB9
                        || (sampleBytes[currentPos + 2] & 0xFF) == 0xBA) {
                    lengthFound = 3;

                }
            } else if ((sampleBytes[currentPos + 1] & 0xFF) == 0x82) {
                if ((sampleBytes[currentPos + 2] & 0xFF) == 0xAC) {
                    lengthFound = 3;

                }
            } else if ((sampleBytes[currentPos + 1] & 0xFF) == 0x84) {
                if ((sampleBytes[currentPos + 2] & 0xFF) == 0xA2) {
                    lengthFound = 3;

                }
            }
        }

        return lengthFound;
    }
}
