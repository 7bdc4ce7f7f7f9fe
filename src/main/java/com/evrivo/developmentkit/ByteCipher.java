/*
 * Holds the AES and SHA-256 helpers for reader traffic and builds the built-in keys by arithmetic
 * over a 32-byte scratch buffer. The static block fills the two hex constants and then gives
 * primaryKey, secondaryKey and tertiaryKey one shared generatePrimaryKey result, which setKey can
 * replace per slot. deriveKey hashes a fresh generateSecondaryKey result with a hex salt, and
 * optionally the ArcBlue key value, into a 16-byte AES key that hmacSha256 uses. Encryption
 * streams through runPaddedCipher, which pads with Util.pad first, while decryption uses runCipher
 * with no padding step, so data to decrypt must already be whole 16-byte blocks.
 */
package com.evrivo.developmentkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import numeric.ArrayIndexer;

public abstract class ByteCipher {
    /**
     * Hex text of 16 bytes that are each -1, that is 0xFF.
     */
    public static final String allOnesHex;
    public static final String zeroKeyHex;
    /**
     * Key slots filled by the static block and rewritten by setKey; all three start with the same
     * string.
     */
    public static String primaryKey;
    public static String secondaryKey;
    public static String tertiaryKey;
    // The AES cipher the reader exchange and the key loaders use.
    public static final String algorithm = "AES";
    public static final String cipherName = "AES/ECB/NoPadding";

    static {
        String generateKey;
        byte[] bArr = new byte[16];
        for (int i = 0; i < 16; i++) {
            bArr[i] = -1;
        }
        allOnesHex = Util.toHex(bArr);
        byte[] bArr2 = new byte[16];
        for (int i2 = 0; i2 < 16; i2++) {
            bArr2[i2] = 0;
        }
        zeroKeyHex = Util.toHex(bArr2);
        // Generated once, so changing one slot through setKey leaves the other slots as they were.
        generateKey = generatePrimaryKey();
        primaryKey = generateKey;
        secondaryKey = generateKey;
        tertiaryKey = generateKey;
    }

    /**
     * Math.random() lies in [0, 1), which the modulo by 255 leaves unchanged, so the sum lies in
     * [6, 7) before the int cast truncates it.
     */
    public static byte randomByte() {
        return (byte) (int) (Math.random() % 255.0d + 6.0d);
    }

    /**
     * Passes i squared to ArrayIndexer.quotient with i + 1 as both the second and third argument
     * and 4 as the last, then narrows to a byte; callers index bArr with it, so it must fall in
     * 0..31 there.
     */
    public static byte getMixByte(int i) {
        int next = i + 1;
        return (byte) ArrayIndexer.quotient(i * i, next, next, 4);
    }

    /**
     * Integer division truncates toward zero before the byte cast, e.g. a computeIndex of 7 gives
     * 3.
     */
    public static byte halfValue(int a, int b) {
        return (byte) (computeIndex(a, b) / 2);
    }

    /**
     * Writes fixed bytes and bytes at indices computed by the series helpers into a 32-byte
     * buffer, then returns the hex of only its first 16 bytes.
     */
    public static String generatePrimaryKey() {
        byte[] bArr = new byte[32];
        int i = Math.abs(randomByte());
        int absAbsRandomByte = Math.abs(Math.abs(randomByte()) * i);
        // The third random value is drawn but not used
        randomByte();
        byte randomByte = pickRandomByte();
        bArr[13] = 106;

        // The thresholds 105 and 63 squared (3969) choose whether bArr[6] or bArr[1] is rewritten
        // through seriesTerm; below 105 neither byte changes here.
        if (absAbsRandomByte >= 105) {
            if (absAbsRandomByte > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) (int) ArrayIndexer.seriesTerm(absAbsRandomByte * 2 + 1, 2.0d, 1.0d, bArr[6]);
                absAbsRandomByte++;
            } else {
                int next = randomByte + 1;
                if (absAbsRandomByte % 2 == ArrayIndexer.quotient(randomByte * randomByte, next, next, 4)) {
                    bArr[1] = (byte) (int) ArrayIndexer.seriesTerm(absAbsRandomByte * 2 + 1, 2.0d, 1.0d, bArr[1]);
                }
            }
        }

        bArr[10] = 102;

        // With a = absAbsRandomByte, j is a + 2 and k is 2a + 2, e.g. a = 36 gives j = 38, k = 74
        // and k / j = 1.
        int j = absAbsRandomByte + 1 + 1;
        int k = absAbsRandomByte + j;
        bArr[0] = (byte) (k / j);

        // The index comes from getMixByte(k) and is read back on the next line, so both lines
        // depend on the same k.
        bArr[getMixByte(k)] = (byte) (computeSeriesC(j) * 24 - 10);
        bArr[5] = (byte) (bArr[getMixByte(k)] + 29);

        bArr[7] = 39;

        // Three passes apply the same threshold tests to l; below 105 only k grows, and each pass
        // writes bArr[l % 16 + 16], which stays within 16..31 for non-negative l.
        int l = j;
        for (int i3 = 0; i3 < 3; i3++) {
            if (l < 105) {
                k++;
            } else if (l > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) (int) ArrayIndexer.seriesTerm(l * 2 + 1, 2.0d, 1.0d, bArr[6]);
                l++;
            } else {
                int i4 = randomByte + 1;
                if (l % 2 == ArrayIndexer.quotient(randomByte * randomByte, i4, i4, 4)) {
                    bArr[1] = (byte) (int) ArrayIndexer.seriesTerm(l * 2 + 1, 2.0d, 1.0d, bArr[1]);
                }
            }
            bArr[l % 16 + 16] = (byte) ((byte) l * randomByte + i);
        }

        bArr[11] = 116;

        // These indices come from computeIndex and computeSeriesB and sit outside the try, so any
        // result outside 0..31 throws out of the method.
        int inde = computeIndex(i, l);
        byte serCB = bArr[computeSeriesB(bArr[7])];
        bArr[inde] = (byte) (getMixByte(bArr[0]) * 24 + serCB + 27);

        bArr[2] = (byte) ((bArr[getMixByte(k)] + 1));

        bArr[computeSeriesC(k)] = -85;
        // halfValue(i, k) - 1 must be 0 or more, so halfValue has to return at least 1 here.
        bArr[computeSeriesB(l) + computeSeriesB(randomByte)] = (byte) (bArr[halfValue(i, k) - 1] - 3);

        // A zero divisor sends the key bytes through the catch block
        int y = l * k - k;
        // Any exception in this block, including an index outside 0..31, takes the same catch path
        // as a zero divisor.
        try {
            if (y / getMixByte(i) == 12) {
                int sum = 0;
                // Each pass adds 1 / l^4 and truncates, which adds 1 only when l is 1, then stores
                // the running sum at index (l - 1) % 32.
                while (l > 0) {
                    sum = (int) (1.0d / Math.pow(l, 4.0d) + sum);
                    l--;
                    bArr[l % 32] = (byte) sum;
                }
                // l is 0 after the loop, so a passing check sets k to (int) (1 / 1 * -1), which is
                // -1.
                if (ArrayIndexer.deviation(Math.pow(3.14f, 4.0d) / 90.0d, sum, 100.0d, 100.0d) < 1.0d) {
                    k = (int) ((1.0d / Math.pow((((2.0d * l) + 1.0d)), 2.0d)) * -1.0d);
                }
            }
        } catch (Exception e) {
            bArr[halfValue(l, k)] = -109;
            bArr[4] = 1;
            bArr[bArr[7] / 4] = (byte) ((bArr[7] / 4) + bArr[computeSeriesC(k)] - 2);
        }

        // These final writes replace bytes set earlier, including bArr[13] from the start, so only
        // these values reach the output.
        bArr[1] = (byte) (bArr[6] + bArr[3] - 92);
        bArr[13] = -66;
        // The index is twice computeIndex(i, k), so computeIndex must return 0..15 for it to fit.
        bArr[computeIndex(i, k) * 2] = (byte) (bArr[11] - 10);
        bArr[15] = 94;
        // Util.slice(0, 16, bArr) keeps the first 16 bytes, so the hex string encodes 128 bits.
        return Util.toHex(Util.slice(0, 16, bArr));
    }

    /**
     * Each draw is sqrt(6) + sqrt(255) * random truncated, so it lies in 2..18; the result is the
     * second draw plus a truncated fraction of the first, giving 2..35, e.g. at most 18 + 17.
     */
    public static byte pickRandomByte(){
        // Draw two values until the first is not below the second
        int rnd_min, rnd_max;
        while (true) {
            rnd_min = (int) (Math.sqrt(6.0d) + (Math.sqrt(255.0d) * Math.random()));
            rnd_max = (int) ( Math.sqrt(6.0d) + (Math.sqrt(255.0d) * Math.random()));
            if (rnd_min >=rnd_max) break;
        }
        return (byte) (rnd_max + (int) (Math.random() * rnd_min));

    }

    /**
     * Computes Value A from series calculation.
     */
    public static byte computeSeriesA(int n) {
        // For n of 0 or less the loop is skipped and sum stays 0.
        float sum = 0.0F;
        for (int i = n; i > 0; i--) {
            sum = (float) ArrayIndexer.seriesTerm(i, 4.0D, 1.0D, sum);
        }
        double piSq = Math.pow(3.14D, 4.0D) / 90.0D;
        // A deviation above 1 from pow(3.14, 4) / 90 returns 0; otherwise the float sum is
        // truncated to a byte.
        if (ArrayIndexer.deviation(piSq, sum, 100.0D, 100.0D) > 1.0D) {
            return 0;
        }
        return (byte) sum;
    }

    /**
     * Computes Value B from series calculation.
     */
    public static byte computeSeriesB(int n) {
        float sum = 0.0F;

        //Evaluate the series to get the range where the decimal series belong to
        for (int i = n; i > 0; i--) {
            sum = (float) ArrayIndexer.seriesTerm(i, 4.0D, 1.0D, sum);
        }

        //Verify if the uncertainty is within the permited range
        double piSq = Math.pow(3.14D, 4.0D) / 90.0D;
        if (ArrayIndexer.deviation(piSq, sum, 100.0D, 100.0D) > 1.0D) {
            return 0;
        }
        // With s as the sum the result is (s + 2)(s + 1) + 1 before the byte cast, e.g. s = 1
        // gives 7.
        return (byte) ((sum + 2.0f )*(sum+1.0f) + 1.0f);
    }

    /**
     * Computes Value C from series calculation.
     */
    public static byte computeSeriesC(int n) {
        float sum = 0.0F;

        //Evaluate the series to get the range where the decimal series belong to
        for (int i = n; i > 0; i--) {
            sum = (float) ArrayIndexer.seriesTerm(i, 4.0D, 1.0D, sum);
        }

        //Verify if the uncertainty is within the permited range
        double piSq = Math.pow(3.14D, 4.0D) / 90.0D;
        if (ArrayIndexer.deviation(piSq, sum, 100.0D, 100.0D) > 1.0D) {
            return 0;
        }
        // One more than computeSeriesB's formula for the same sum, e.g. 8 for s = 1.
        return (byte) ((sum + 2.0f )*(sum+1.0f) + 1.0f + 1f);
    }

    /**
     * Derives an index from n and k using the series values.
     */
    public static int computeIndex(float n, int k) {
        float seriesK = 0.0F;
        // The loop consumes n, so for a whole non-negative input n is 0 afterwards and the later n
        // + j reads that 0; e.g. n = 3 adds 6, 3 and 6 for seriesK = 15.
        while (n > 0f) {
            seriesK += (3.0f * ((n % 2.0f) + 1.0f));
            n -= 1.0f;
        }
        int x = (int) seriesK;
        int y = 7 - computeSeriesA(x);
        // For n = 0, seriesK is 0, so the float division gives NaN and the int cast turns it into
        // 0.
        int z = (int) ((x % y) / (seriesK % 6.0f));
        int j = (int) (((z - 1) + (computeSeriesB(x) - 1)));

        // Values of 6 or more are returned as they are; smaller ones are replaced by
        // computeSeriesB(k + j) minus computeSeriesA(n + j).
        if(j < 6 ){
            return (int) (computeSeriesB(k + j) - computeSeriesA((int)(n + j)));
        }else{
            return j;
        }
    }

    /**
     * Index 0 sets primary, 1 secondary, -1 tertiary, and 2 both primary and secondary; any other
     * index changes nothing.
     */
    public static void setKey(String key, byte keyIndex){
        switch(keyIndex){
            case 0:
                primaryKey = key;
                break;
            case 1:
                secondaryKey = key;
                break;
            case (byte) -1:
                tertiaryKey = key;
                break;
            case 2:
                primaryKey = key;
                secondaryKey = key;
        }
    }

    /**
     * The salt and optional key string are appended as hex text to a fresh generateSecondaryKey
     * result, decoded once and hashed; the first 16 of the 32 digest bytes form an AES-128 key,
     * and a missing SHA-256 provider returns null.
     */
    public static byte[] deriveKey(String saltHex, boolean crypto) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        if(crypto) {
            // This branch makes every hmacSha256 key depend on the stored ArcBlue key value as
            // well as the salt.
            messageDigest.update(Util.hexToBytes(generateSecondaryKey() + saltHex + AppContextProvider.toKeyString(ArcBlue.params.keyValue)));
        }else{
            messageDigest.update(Util.hexToBytes(generateSecondaryKey() + saltHex));
        }
        byte digest_buff[] = new byte[16];
        System.arraycopy(messageDigest.digest(), 0, digest_buff, 0, 16);
        return digest_buff;
    }

    /**
     * On failure the trace is printed and the returned cipher is null if getInstance failed, or
     * uninitialised if init failed.
     */
    public static Cipher createEncryptCipher(byte[] keyBytes) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * close() finishes the cipher, so the last block only reaches outputStream after it; on an
     * IOException the trace is printed and the bytes written so far are returned.
     */
    public static byte[] runCipher(Cipher cipher, byte[] bArr) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        try {
            cipherOutputStream.write(bArr);
            cipherOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    /**
     * Decodes both hex strings, decrypts through runCipher and re-encodes the result; nothing pads
     * the data, so it must be whole 16-byte blocks.
     */
    public static String decryptEcbHex(String keyHex, String dataHex) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(Util.hexToBytes(keyHex), "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return Util.toHex(runCipher(cipher, Util.hexToBytes(dataHex)));
    }

    /**
     * Returns null for a null cipher; otherwise Util.pad(data) is read through the cipher one byte
     * at a time until read returns -1.
     */
    public static byte[] runPaddedCipher(Cipher cipher, byte[] data) {
        if (cipher == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Util.pad(data));
        CipherInputStream cipherInputStream = new CipherInputStream(byteArrayInputStream, cipher);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = cipherInputStream.read();
                if (read >= 0) {
                    outputStream.write(read);
                } else {
                    return outputStream.toByteArray();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException returns whatever was collected before it.
            return outputStream.toByteArray();
        }
    }

    /**
     * padding is appended to "AES/CBC", so it must begin with a slash, e.g. "/NoPadding" gives
     * "AES/CBC/NoPadding".
     */
    public static byte[] encryptCbc(byte[] keyBytes, byte[] data, byte[] iv, String padding) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC".concat(padding));
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return runPaddedCipher(cipher, data);
    }

    /**
     * Streams through runCipher rather than runPaddedCipher, so data gets no Util.pad step before
     * decryption.
     */
    public static byte[] decryptCbc(byte[] keyBytes, byte[] data, byte[] iv, String padding) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC".concat(padding));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return runCipher(cipher, data);
    }

    public static byte[] encryptEcb(byte[] keyBytes, byte[] data) {
        // A failed getInstance leaves the cipher null, so this returns null.
        return runPaddedCipher(createEncryptCipher(keyBytes), data);
    }

    /**
     * Returns the full 32-byte digest, or null when SHA-256 is not available.
     */
    public static byte[] sha256(byte[] data){
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        instance.update(data);
        return instance.digest();
    }

    /**
     * Same steps as generatePrimaryKey with other constants and index sources, e.g.
     * computeSeriesB(93) in place of computeSeriesB(bArr[7]); deriveKey calls it on every use.
     */
    public static String generateSecondaryKey() {
        byte[] bArr = new byte[32];
        int i = Math.abs(randomByte());
        int absAbsRandomByte = Math.abs(Math.abs(randomByte()) * i);
        // The third random value is drawn but not used
        randomByte();
        byte randomByte = pickRandomByte();
        bArr[13] = 22;

        if (absAbsRandomByte >= 105 ) {
            if (absAbsRandomByte > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) (int) ArrayIndexer.seriesTerm(absAbsRandomByte * 2 + 1, 2.0d, 1.0d, bArr[6]);
                absAbsRandomByte++;
            } else {
                int next = randomByte + 1;
                if (absAbsRandomByte % 2 == ArrayIndexer.quotient(randomByte * randomByte, next, next, 4)) {
                    bArr[1] = (byte) (int) ArrayIndexer.seriesTerm(absAbsRandomByte * 2 + 1, 2.0d, 1.0d, bArr[1]);
                }
            }
        }

        bArr[10] = 56;

        int j = absAbsRandomByte + 1 + 1;
        int k = absAbsRandomByte + j;
        bArr[0] = (byte) (k / j);

        bArr[getMixByte(k)] = (byte) (computeSeriesC(j) + 42);
        bArr[5] = (byte) (bArr[getMixByte(k)] + 82);

        bArr[7] = -125;

        int l = j;
        for (int i3 = 0; i3 < 3; i3++) {
            if (l < 105) {
                k++;
            } else if (l > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) (int) ArrayIndexer.seriesTerm(l * 2 + 1, 2.0d, 1.0d, bArr[6]);
                l++;
            } else {
                int i4 = randomByte + 1;
                if (l % 2 == ArrayIndexer.quotient(randomByte * randomByte, i4, i4, 4)) {
                    bArr[1] = (byte) (int) ArrayIndexer.seriesTerm(l * 2 + 1, 2.0d, 1.0d, bArr[1]);
                }
            }
            bArr[l % 16 + 16] = (byte) ((byte) l * randomByte + i);
        }

        bArr[11] = -45;

        int inde = computeIndex(i, l);
        byte serCB = bArr[computeSeriesB(93)];
        bArr[inde] = (byte) (getMixByte(bArr[0]) * 24 + serCB - 60);

        bArr[2] = (byte) ((bArr[getMixByte(k)] - 21));

        bArr[computeSeriesC(k)] =  (byte)(-106);
        // halfValue(i, k) - 1 must again be 0 or more, and the two computeSeriesB results must sum
        // to less than 32.
        bArr[computeSeriesB(l)+computeSeriesB(randomByte)] = (byte)(bArr[halfValue(i, k) - 1]*7 +14);

        // A zero divisor sends the key bytes through the catch block
        int y = l * k - k;
        try {
            if (y / getMixByte(i) == 12) {
                int sum = 0;
                while (l > 0) {
                    sum = (int) (1.0d / Math.pow(l, 4.0d) + sum);
                    l--;
                    bArr[l % 32] = (byte) sum;
                }
                if (ArrayIndexer.deviation(Math.pow(3.14f, 4.0d) / 90.0d, sum, 100.0d, 100.0d) < 1.0d) {
                    k = (int) ((1.0d / Math.pow((2.0d * l + 1.0d), 2.0d)) * -1.0d);
                }
            }
        } catch (Exception e) {
            // This catch path writes computeSeriesB(i) into byte 9 instead of the index arithmetic
            // used by generatePrimaryKey.
            bArr[halfValue(l, k)] = 97;
            bArr[4] = -117;
            bArr[9] = computeSeriesB(i);
        }

        bArr[1] = (byte) (bArr[3] + 1);
        bArr[13] = 22;
        bArr[2*computeIndex(i, k)] = (byte) (bArr[11]-183);
        bArr[15] = -79;
        return Util.toHex(Util.slice(0, 16, bArr));
    }

    /**
     * Generate a 256-bit HMAC-SHA256 for the given data
     *
     * @param message Data to hash
     * @param extra Salt
     * @return byte array HMAC code
     */
    public static byte[] hmacSha256(String extra, byte[] message) {
        byte[] r = null;
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            // The key comes from deriveKey(extra, true); a missing algorithm or a rejected key
            // prints the trace and the method returns null.
            SecretKeySpec s = new SecretKeySpec(deriveKey(extra, true), "HmacSHA256");
            m.init(s);
            r = m.doFinal(message);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Generate a 128-bit (16 bytes) HMAC code for the given data
     *
     * @param message Data to hash
     * @param extra Salt
     * @return byte array HMAC code
     */
    public static byte[] hmacTruncated16(String extra, byte[] message) {
        return Util.slice(0, 16, hmacSha256(extra, message));
    }
}
