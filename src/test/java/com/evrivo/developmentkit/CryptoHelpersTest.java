package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/** Diffie-Hellman agreement, the AES / SHA-256 / HMAC helpers, TLV splitting. */
public class CryptoHelpersTest {

    @After
    public void reset() {
        ArcBlue.params = new ArcBlue.Params();
    }

    @Test
    public void twoPartiesAgreeOnOneSecret() {
        DhKeyExchange phone = new DhKeyExchange();
        DhKeyExchange server = new DhKeyExchange();
        byte[] phonePublic = phone.generatePublicValue();
        byte[] serverPublic = server.generatePublicValue();
        byte[] secret = phone.computeSharedSecret(serverPublic);
        assertNotNull(secret);
        assertArrayEquals(secret, server.computeSharedSecret(phonePublic));
    }

    @Test
    public void secretNeedsOwnPublicValueAndAValidPeer() {
        assertNull(new DhKeyExchange().computeSharedSecret(new DhKeyExchange().generatePublicValue()));
        DhKeyExchange phone = new DhKeyExchange();
        phone.generatePublicValue();
        assertNull(phone.computeSharedSecret(null));
    }

    @Test
    public void ecbHelperEncryptsAndCbcRoundTrips() throws Exception {
        byte[] key = Util.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] block = Util.hexToBytes("00112233445566778899AABBCCDDEEFF");
        // FIPS-197 AES-128 example
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", Util.toHex(ByteCipher.encryptEcb(key, block)));
        Cipher decrypt = Cipher.getInstance(ByteCipher.cipherName);
        decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ByteCipher.algorithm));
        assertArrayEquals(block, ByteCipher.runCipher(decrypt, ByteCipher.encryptEcb(key, block)));

        byte[] iv = Util.hexToBytes(Util.randomHex(16));
        byte[] message = "{\"StatusCode\":0}".getBytes();
        byte[] sealed = ByteCipher.encryptCbc(key, message, iv, "/ISO10126Padding");
        assertArrayEquals(message, ByteCipher.decryptCbc(key, sealed, iv, "/ISO10126Padding"));
        // A key of the wrong length leaves the cipher uninitialised.
        org.junit.Assert.assertThrows(IllegalStateException.class, () -> ByteCipher.encryptEcb(new byte[5], block));
    }

    @Test
    public void hashAndKeyedMacUseTheAppKey() throws Exception {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                Util.toHex(ByteCipher.sha256("abc".getBytes())));
        byte[] message = "card".getBytes();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ByteCipher.deriveKey("AB", true), "HmacSHA256"));
        byte[] expected = mac.doFinal(message);
        assertArrayEquals(expected, ByteCipher.hmacSha256("AB", message));
        assertArrayEquals(Arrays.copyOf(expected, 16), ByteCipher.hmacTruncated16("AB", message));

        ArcBlue.params.keyValue = new byte[]{1, 2};
        assertFalse(Arrays.equals(expected, ByteCipher.hmacSha256("AB", message)));
        assertArrayEquals(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
                Util.hexToBytes(ByteCipher.generateSecondaryKey() + "AB")), 16), ByteCipher.deriveKey("AB", false));
    }

    @Test
    public void packetsSplitIntoTagValueRecords() {
        java.util.ArrayList records = PacketParser.INSTANCE.parse(Util.hexToBytes("0301AABB0207CC"));
        assertEquals(2, records.size());
        TlvRecord first = (TlvRecord) records.get(0);
        assertEquals(1, first.tag);
        assertEquals("AABB", Util.toHex(first.value));
        assertEquals(7, ((TlvRecord) records.get(1)).tag);
        assertNull(PacketParser.INSTANCE.parse(null));
        assertEquals(0, PacketParser.INSTANCE.parse(new byte[0]).size());
        // A zero length or a record running past the end stops the split.
        assertEquals(1, PacketParser.INSTANCE.parse(Util.hexToBytes("0301AABB0009")).size());
        assertEquals(1, PacketParser.INSTANCE.parse(Util.hexToBytes("0301AABB0509CC")).size());
    }
}
