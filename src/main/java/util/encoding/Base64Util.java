/*
 * Static helpers over one 64-character alphabet: randomString draws 8 characters from it, and
 * encodeChunk turns three bytes into up to four of its characters, six bits at a time.
 */
package util.encoding;

import java.util.Random;

public final class Base64Util {
    private static final String SALT_CHARSET = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    public static final char[] alphabet = SALT_CHARSET.toCharArray();

    private Base64Util() {
        ;
    }

    public static String randomString(Random random) {
        StringBuilder builder = new StringBuilder(8);
        for (int i = 1; i <= 8; i++) {
            // nextInt(64) returns 0 to 63, so every index falls within the 64-character alphabet.
            builder.append(SALT_CHARSET.charAt(random.nextInt(64)));
        }
        return builder.toString();
    }

    // Appends `length` characters for the 24-bit chunk, six bits each, lowest bits first.
    public static void encodeChunk(byte first, byte second, byte third, int length, StringBuilder builder) {
        // Masking with 0xFF stops negative bytes from sign-extending. Bytes 1, 2, 3 give chunk
        // 0x010203; four steps take indices 3, 8, 16, 0 and append "16E.". A length above 4 keeps
        // appending index 0, and a length of 0 or less appends nothing.
        int chunk =
                ((first & 0xFF) << 16) & 0xFFFFFF |
                        ((second & 0xFF) << 8) & 0xFFFF |
                        (third & 0xFF);
        while (length-- >0) {
            builder.append(alphabet[chunk & 0x3F]);
            chunk >>= 6;
        }
    }
}
