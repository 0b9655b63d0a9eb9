/*
 * Encodes bytes as standard Base64, turning every three input bytes into four characters, with '='
 * padding. It can also break lines every 76 characters with CRLF. encodeWithOptionalBreaks first
 * sizes the output array exactly, then fills it group by group. It inserts separators as it goes
 * and puts one last separator after a partial final line. encode is the form without breaks.
 */
package com.galtenor.yungame.weiduan.utils;

public class Base64 {
    /**
     * CRLF as bytes; the sizing code reserves this length once for each output line.
     */
    static final byte[] LINE_SEPARATOR = "\r\n".getBytes();
    private static byte[] DECODE_TABLE = new byte[255];
    /**
     * Maps an index from 0 to 63 to its character: A-Z, then a-z, then the digits, then '+' and
     * '/'.
     */
    private static byte[] ENCODE_TABLE = new byte[64];

    static {
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = -1;
        }

        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (byte) ('A' + i);
        }

        for (int i = 0, j = 0; j <= 25; i++, j++) {
            ENCODE_TABLE[i + 26] = (byte) ('a' + j);
        }

        for (int i = 0, j = 0; j <= 9; i++, j++) {
            ENCODE_TABLE[i + 52] = (byte) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    public static byte[] encodeWithOptionalBreaks(byte[] raw, boolean breaks) {
        byte[] encoded = null;

        // The bit count splits the input into n full 3-byte groups and i leftover bits (0, 8 or
        // 16). E.g. 5 bytes: 40 bits, n = 1, i = 16, nOut = 8.
        int length = raw.length * 8;
        int i = length % 24;
        int n = length / 24;
        byte b1, b2, b3;
        byte c1, c2, c3, c4;
        byte r;

        // Each started 3-byte group takes 4 characters, padding included. E.g. 4 bytes: n = 1, i =
        // 8, nOut = 8.
        int nOut;
        if (i != 0) {
            nOut = 4 * (n + 1);
        } else {
            nOut = 4 * n;
        }

        int dataStart = 0;
        // Output lines are 76 characters long. breakCounter is the output index where the next
        // separator goes.
        int breakCounter = 76;
        int breakInserted = 0;
        int totalBreaks = 0;

        if (breaks) {
            if (LINE_SEPARATOR.length == 0) {
                totalBreaks = 0;
            } else {
                // One separator is reserved for each started 76-character line. E.g. nOut 80
                // reserves 2 separators, giving 84 bytes.
                totalBreaks = (int) Math.ceil(nOut / 76.0f);
            }
            nOut += totalBreaks * LINE_SEPARATOR.length;
        }
        encoded = new byte[nOut];

        // Worked group: bytes 77, 97, 110 give indices 19, 22, 5 and 46, which map to 'T', 'W',
        // 'F' and 'u'.
        for (int j = 0; j < n; j++) {
            b1 = raw[j * 3];
            b2 = raw[j * 3 + 1];
            b3 = raw[j * 3 + 2];

            // c1 keeps the low 2 bits of b1 and c2 the low 4 bits of b2. These become the high
            // bits of the second and third characters.
            c1 = (byte) (b1 & 3);
            c2 = (byte) (b2 & 15);

            // >> on a byte sign-extends, so for negative bytes the XOR clears the copied sign bits
            // and every table index stays within 0..63. E.g. (byte)0xFF >> 2 ^ 0xC0 gives 63.
            if ((b1 & -128) == 0) {
                r = (byte) (b1 >> 2);
            } else {
                r = (byte) ((b1 >> 2) ^ 0xC0);
            }
            if ((b2 & -128) == 0) {
                c3 = (byte) (b2 >> 4);
            } else {
                c3 = (byte) ((b2 >> 4) ^ 0xF0);
            }
            if ((b3 & -128) == 0) {
                c4 = (byte) (b3 >> 6);
            } else {
                c4 = (byte) ((b3 >> 6) ^ 0xFC);
            }

            encoded[dataStart] = ENCODE_TABLE[r];
            encoded[dataStart + 1] = ENCODE_TABLE[c1 << 4 | c3];
            encoded[dataStart + 2] = ENCODE_TABLE[c2 << 2 | c4];
            encoded[dataStart + 3] = ENCODE_TABLE[b3 & 0x3f];

            dataStart += 4;
            // Separators are checked only after a whole group. This works because 76 is a multiple
            // of 4, so a line boundary never falls inside a group.
            if (breaks && dataStart == breakCounter) {
                System.arraycopy(LINE_SEPARATOR, 0, encoded, dataStart, LINE_SEPARATOR.length);
                breakInserted++;
                // This counts the separators already written. After the first one, the next goes
                // at 2 * 76 + 2 = 154.
                breakCounter = (breakInserted + 1) * 76 + breakInserted
                        * LINE_SEPARATOR.length;
                // Moves past the separator so dataStart again points at the next free output slot.
                dataStart += LINE_SEPARATOR.length;

            }
        }

        // i holds the number of leftover bits: 8 means one byte remains, 16 means two
        int dataIndex = n * 3;
        if (i == 8) {
            b1 = raw[dataIndex];
            c1 = (byte) (b1 & 3);

            if ((b1 & -128) == 0) {
                r = (byte) (b1 >> 2);
            } else {
                r = (byte) ((b1 >> 2) ^ 0xC0);
            }

            encoded[dataStart] = ENCODE_TABLE[r];
            // A single leftover byte fills two characters: its low 2 bits move to the top of the
            // second index, and two '=' pad the group to 4.
            encoded[dataStart + 1] = ENCODE_TABLE[c1 << 4];
            encoded[dataStart + 2] = (byte) '=';
            encoded[dataStart + 3] = (byte) '=';
        } else if (i == 16) {
            b1 = raw[dataIndex];
            b2 = raw[dataIndex + 1];

            c1 = (byte) (b1 & 3);
            c2 = (byte) (b2 & 15);

            if ((b1 & -128) == 0) {
                r = (byte) (b1 >> 2);
            } else {
                r = (byte) ((b1 >> 2) ^ 0xC0);
            }
            if ((b2 & -128) == 0) {
                c3 = (byte) (b2 >> 4);
            } else {
                c3 = (byte) ((b2 >> 4) ^ 0xF0);
            }

            encoded[dataStart] = ENCODE_TABLE[r];
            encoded[dataStart + 1] = ENCODE_TABLE[c1 << 4 | c3];
            // Two leftover bytes give three characters and one '='. The third character uses only
            // b2's low 4 bits, shifted up by 2.
            encoded[dataStart + 2] = ENCODE_TABLE[c2 << 2];
            encoded[dataStart + 3] = (byte) '=';
        }

        // A separator that was reserved but not written in the loop, for the last partial line,
        // goes at the very end.
        if (breaks && breakInserted < totalBreaks) {
            // 57 bytes make exactly 76 characters, so their only CRLF goes in inside the loop.
            // breakInserted then equals totalBreaks and nothing is written here.
            System.arraycopy(LINE_SEPARATOR, 0, encoded, nOut
                    - LINE_SEPARATOR.length, LINE_SEPARATOR.length);
        }

        // Empty input yields an empty array in both modes, since nOut and totalBreaks are then 0.
        return encoded;
    }

    /**
     * Produces a single line with no separators. Empty input gives an empty array.
     */
    public static byte[] encode(byte[] raw) {
        return encodeWithOptionalBreaks(raw, false);
    }

}
