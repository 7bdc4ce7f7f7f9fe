package crypto.keys;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class KeyValuesTest {
    @Test
    public void sourcesKeepWhatTheCallerGave() {
        byte[] key = {1, 2};
        ByteSource source = new ByteSource(key);
        key[0] = 9;
        assertEquals(9, source.data[0]);
        StreamPair plain = new StreamPair(new ByteArrayInputStream(key), new ByteArrayOutputStream());
        assertEquals(-1, plain.offset);
        assertEquals(4, new StreamPair(plain.input, plain.output, 4).offset);
        assertEquals(1, SigncryptionOrder.SIGN_THEN_ENCRYPT.ordinal());
        assertEquals(2, VerifyOrder.ANY.ordinal());
    }
}
