package util.encoding;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class Base64UtilTest {
    @Test
    public void encodesSixBitsAtATimeLowestFirst() {
        StringBuilder builder = new StringBuilder();
        Base64Util.encodeChunk((byte) 1, (byte) 2, (byte) 3, 4, builder);
        assertEquals("16E.", builder.toString());
        Base64Util.encodeChunk((byte) 0, (byte) 0, (byte) 0x3F, 6, builder);
        assertEquals("16E.z.....", builder.toString());
    }

    @Test
    public void randomStringTakesEightSaltCharacters() {
        String salt = Base64Util.randomString(new Random(7));
        assertEquals(8, salt.length());
        assertEquals("", salt.replaceAll("[./0-9A-Za-z]", ""));
    }
}
