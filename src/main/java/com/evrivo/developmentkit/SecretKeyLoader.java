/*
 * Decrypts a stored 16-byte key on a worker thread and hands it to a SecretKeyDeriver, whose latch
 * is released when the key is ready. Mode 0 reads a 33-byte header from a file in the app's files
 * directory, while any other mode reads a hex string from shared preferences. Both paths
 * unscramble the bytes with unscramble, keep the first 16 and decrypt them with AES/ECB/NoPadding
 * under a key taken from salt. The integer arithmetic around these steps feeds the offsets that
 * mode 0 writes onto the holder. Callers must set context and keyHolder before run executes.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import numeric.ArrayIndexer;

public final class SecretKeyLoader implements Runnable {
    /**
     * Must be non-null before run, which uses it for the files directory, preferences and package
     * info.
     */
    public Context context;
    /**
     * Receives the offsets and the latch count-down at the end of run, so it must be assigned
     * before run.
     */
    public SecretKeyDeriver keyHolder;
    /**
     * Holds the decrypted key after run; during run it temporarily aliases the seed array.
     */
    public byte[] key;
    public final int mode;
    /**
     * Starts as 16 bytes, may be replaced by the seed bytes followed by the install-time bytes, is
     * cut to 16 bytes to form the AES key and is wiped after decryption.
     */
    public byte[] salt;
    /**
     * The length depends on mode: 16 bytes for mode 1, 4 bytes for every other mode.
     */
    public byte[] seed;
    /**
     * Zero means no install time has been obtained yet; both run paths check this before querying
     * again.
     */
    public long installTime = 0L;

    public SecretKeyLoader(int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.salt = new byte[16];
            this.seed = new byte[4];
        } else {
            this.salt = new byte[16];
            this.seed = new byte[16];
        }
    }

    /**
     * Sums ArrayIndexer.seriesTerm over value, value-1 and so on while value stays above zero,
     * then reports whether the sum is within the deviation limit of 3.14^4/90, which is about
     * 1.08. A value of zero or below skips the loop and tests the starting sum of 0. Both switch
     * arms do the same work, so mode does not change the result.
     */
    public final boolean isConverged(float value) {
        float number = 0.0f;
        switch (this.mode) {
            default: {
                while (!(value <= 0.0f)) {
                    number = (float) ArrayIndexer.seriesTerm(value, 4.0, 1.0, number);
                    value -= 1.0f;
                }
                if (ArrayIndexer.deviation(Math.pow(3.140000104904175, 4.0) / 90.0, number, 100.0, 100.0) < 1.0) {
                    return true;
                }
                return false;
            }
            case 0:
        }
        while (!(value <= 0.0f)) {
            number = (float) ArrayIndexer.seriesTerm(value, 4.0, 1.0, number);
            value -= 1.0f;
        }
        if (ArrayIndexer.deviation(Math.pow(3.140000104904175, 4.0) / 90.0, number, 100.0, 100.0) < 1.0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for null or empty input; otherwise byte 32 selects the unswap, with 2-place
     * swapping when it is zero or negative and 4-place swapping otherwise. The input must
     * therefore have at least 33 bytes, or indexing byte 32 throws.
     */
    public final byte[] unscramble(byte[] data) {
        switch (this.mode) {
            default: {
                if (data == null) return null;
                if (data.length == 0) return null;
                if (data[32] <= 0) return this.reverseSwap2(data);
                return this.reverseSwap4(data);
            }
            case 0:
        }
        if (data == null) return null;
        if (data.length == 0) return null;
        if (data[32] <= 0) return this.reverseSwap2(data);
        return this.reverseSwap4(data);
    }

    // Swaps each byte with the one four places before it, walking down from the end.
    public final byte[] reverseSwap4(byte[] data) {
        switch (this.mode) {
            case 0: {
                // The output is one byte shorter than the input, so for a 33-byte header the
                // selector byte at index 32 is dropped.
                byte[] result = new byte[data.length - 1];
                int position = data.length - 2;
                // For 33 bytes the loop runs 16 times, from step 31 down to 16. The position pairs
                // run 31↔27, 30↔26, 29↔25 and 28↔24, then jump by 5 to 23. The last block is 7↔3
                // down to 4↔0, leaving position at -1, so every index from 0 to 31 is written
                // exactly once.
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[position];
                    int partner = position - 4;
                    result[position] = data[partner];
                    result[partner] = current;
                    // After the lowest index of a four-byte block (a multiple of 4), the extra
                    // step of 5 skips the lower block that was just filled as partners.
                    if (position % 4 != 0) {
                        position--;
                    } else {
                        position -= 5;
                    }
                }
                return result;
            }
            default: {
                byte[] result = new byte[data.length - 1];
                int position = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[position];
                    int partner = position - 4;
                    result[position] = data[partner];
                    result[partner] = current;
                    if (position % 4 != 0) {
                        position--;
                    } else {
                        position -= 5;
                    }
                }
                return result;
            }
        }
    }

    // Swaps each byte with the one two places before it, walking down from the end.
    public final byte[] reverseSwap2(byte[] data) {
        switch (this.mode) {
            case 0: {
                // As in reverseSwap4, the result drops the last input byte.
                byte[] result = new byte[data.length - 1];
                int position = data.length - 2;
                // For 33 bytes the 16 iterations visit positions 31, 30, 27, 26, 23 and so on down
                // to 3 and 2. The pairs are 31↔29, 30↔28, and finally 3↔1 and 2↔0, so indices 0 to
                // 31 are each written once.
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[position];
                    int partner = position - 2;
                    result[position] = data[partner];
                    result[partner] = current;
                    // An even position ends a pair, and stepping down by 3 skips the two partner
                    // indices already filled.
                    if (position % 2 != 0) {
                        position--;
                    } else {
                        position -= 3;
                    }
                }
                return result;
            }
            default: {
                byte[] result = new byte[data.length - 1];
                int position = data.length - 2;
                for (int step = data.length - 2; step >= data.length / 2; step--) {
                    byte current = data[position];
                    int partner = position - 2;
                    result[position] = data[partner];
                    result[partner] = current;
                    if (position % 2 != 0) {
                        position--;
                    } else {
                        position -= 3;
                    }
                }
                return result;
            }
        }
    }

    // Decrypts the stored key with an AES key built from device data and the install time,
    // then releases the thread waiting on the key holder.
    @Override
    public final void run() {
        // Mode 0 takes the file-based path; every other mode takes the preferences-based default
        // path below.
        switch (this.mode) {
            case 0: {
                // base, counter and accumulator come from ByteMixer bytes. After the loops they
                // set the five holder offsets, so changing this arithmetic changes those offsets.
                int base = Math.abs(ByteMixer.nextByte());
                Math.abs(Math.abs(ByteMixer.nextByte()) * base);
                String keyFileName = PreferenceNames.keyFileName();
                byte lowerBound = ByteMixer.nextByte();
                int counter = ByteMixer.nextByte() / 4 + lowerBound;
                int accumulator = ByteMixer.nextByte();
                for (; counter > lowerBound; counter--) {
                    if (counter < 105) {
                        accumulator++;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        if (counter % 2 == 1) {
                            counter++;
                        }
                    } else {
                        int parity = counter % 2;
                        int next = lowerBound + 1;
                        double term;
                        if (parity == ArrayIndexer.quotient(lowerBound * lowerBound, next, next, 4)) {
                            term = ArrayIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, accumulator);
                        } else {
                            term = -1.0 / Math.pow(counter * 2 + 1, 2.0);
                        }
                        accumulator = (int) term;
                    }
                }
                int quarter = ByteMixer.nextByte() / 4;
                // limit is taken modulo counter, so a counter of zero here throws
                // ArithmeticException.
                int limit = ByteMixer.nextByte() / 5 % counter;
                for (; counter > limit; counter--) {
                    for (; counter > limit; counter--) {
                        if (counter < 105) {
                            accumulator++;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            }
                        } else {
                            int parity = counter % 2;
                            int next = limit + 1;
                            accumulator = (int) (parity == ArrayIndexer.quotient(limit * limit, next, next, 4)
                                    ? ArrayIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, accumulator)
                                    : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                        }
                    }
                    if (counter < 105) {
                        accumulator++;
                    } else if (counter > Math.pow(5.0, 2.0)) {
                        if (counter % 2 == 1) {
                            counter++;
                        } else {
                            for (; counter > limit; counter--) {
                                if (counter < 105) {
                                    accumulator++;
                                } else if (counter > Math.pow(5.0, 2.0)) {
                                    if (counter % 2 == 1) {
                                        counter++;
                                    }
                                } else {
                                    int parity = counter % 2;
                                    int next = limit + 1;
                                    accumulator = (int) (parity == ArrayIndexer.quotient(limit * limit, next, next, 4)
                                            ? ArrayIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, accumulator)
                                            : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                                }
                            }
                        }
                    } else {
                        int parity = counter % 2;
                        int next = limit + 1;
                        accumulator = (int) (parity == ArrayIndexer.quotient(limit * limit, next, next, 4)
                                ? ArrayIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, accumulator)
                                : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                    }
                }
                FileInputStream stream = null;
                byte[] encryptedKey;
                try {
                    stream = new FileInputStream(this.context.getFilesDir().getPath() + "/" + keyFileName);
                    // Only the first 33 bytes are read: 32 payload bytes plus the selector byte
                    // that unscramble checks at index 32.
                    byte[] header = new byte[33];
                    stream.read(header, 0, 33);
                    // The unscrambled 32 bytes pass through HexCodec.encode and Util.hexToBytes,
                    // and only the first 16 are kept as the ciphertext block.
                    encryptedKey = Util.slice(0, 16, Util.hexToBytes(HexCodec.encode(this.unscramble(header))));
                } catch (IOException e) {
                    // When the file cannot be opened or read, the salt array is used as the
                    // ciphertext instead.
                    encryptedKey = this.salt;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // key and seedBytes now point at the same array as seed, so writes through
                // this.key below also change seed.
                byte[] seedBytes = this.key = this.seed;
                try {
                    int next = accumulator + 1;
                    if (seedBytes[accumulator % 4] < 27 / ArrayIndexer.quotient(accumulator * accumulator, next, next, 4)) {
                        if (counter < accumulator) {
                            accumulator = next;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            } else {
                                this.key[accumulator % 4] = ByteMixer.nextByte();
                            }
                        }
                    }
                    // This divides by a seed byte, and any exception raised in this block is
                    // handled by the catch below, which builds salt from the seed and the install
                    // time.
                    if (accumulator < counter * accumulator / (this.seed = this.key)[accumulator % 5]) {
                        int sum = 0;
                        while (counter > 0) {
                            sum = (int) (1.0 / Math.pow(counter, 4.0) + sum);
                            counter--;
                            this.key[accumulator++ % 4] = ByteMixer.nextByte();
                        }
                        if (ArrayIndexer.deviation(Math.pow(3.140000104904175, 4.0) / 90.0, sum, 100.0, 100.0) < 1.0) {
                            accumulator = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0));
                        }
                    }
                    // The install time is cached through AppStorage. The package's
                    // firstInstallTime is read and stored only when no cached value exists, so
                    // later runs reuse the stored number.
                    if ((this.installTime = AppStorage.getInstallTime(this.context)) == 0L) {
                        long firstInstallTime = this.installTime = this.context.getPackageManager()
                                .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        AppStorage.setInstallTime(this.context, firstInstallTime);
                    }
                    if ((counter % 3 * accumulator + 1) / this.seed[accumulator % 4] == 27) {
                        this.key[accumulator++ % 4] = ByteMixer.nextByte();
                    }
                    int product = counter * accumulator;
                    if (this.isConverged(product / accumulator)) {
                        int following = accumulator + 1;
                        if (accumulator < product / (this.seed[accumulator % 4]
                                / ArrayIndexer.quotient(accumulator * accumulator, following, following, 4))) {
                            this.key[accumulator % 4] = (byte) (following - counter);
                            accumulator = following;
                        }
                    }
                } catch (Exception e) {
                    // The install time is fetched again only if the try block failed before
                    // setting it; a missing package leaves it at 0.
                    if (this.installTime == 0L) {
                        try {
                            if ((this.installTime = AppStorage.getInstallTime(this.context)) == 0L) {
                                long firstInstallTime = this.installTime = this.context.getPackageManager()
                                        .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                                AppStorage.setInstallTime(this.context, firstInstallTime);
                            }
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                    }
                    byte[] timeBytes = Util.longToBytes(this.installTime);
                    // The key depends on AppContextProvider.getSeed(context) and the install time, so a
                    // change in either gives a key that no longer decrypts the stored record.
                    this.salt = Util.concat(AppContextProvider.getSeed(this.context), timeBytes);
                }
                // Only the first 16 bytes of salt form the AES key, so for a seed of 16 bytes or
                // more the install-time bytes do not reach the key.
                byte[] keyBytes = this.salt = Util.slice(0, 16, this.salt);
                String algorithm = ByteCipher.algorithm;
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = null;
                try {
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    // Mode 2 is Cipher.DECRYPT_MODE. ECB without padding takes the 16-byte
                    // ciphertext as one block.
                    cipher.init(2, keySpec);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                    e.printStackTrace();
                }
                this.key = ByteCipher.runCipher(cipher, encryptedKey);
                // The key material and ciphertext are wiped once the decrypted key is held in
                // this.key.
                Util.wipe(this.salt);
                Util.wipe(this.seed);
                Util.wipe(encryptedKey);
                SecretKeyDeriver holder = this.keyHolder;
                // Each offset gets a fixed addition of 2 to 5 on top of an absolute value, keeping
                // them at least that size as long as the abs result is not negative.
                holder.offsetB = Math.abs(counter) + 2;
                holder.offsetC = Math.abs(counter - base + accumulator) + 2;
                holder.offsetD = Math.abs(base) + 3;
                holder.offsetE = Math.abs(accumulator) + 4;
                holder.offsetF = Math.abs(counter + accumulator) + 5;
                // Counting down after key is assigned means a thread woken from the latch's await
                // sees the decrypted key.
                holder.latch.countDown();
                return;
            }
            default: {
                int base = Math.abs(ByteMixer.nextByte());
                // Unlike mode 0, this path reads the encrypted key from a preferences entry named
                // by PreferenceNames rather than from a file.
                String preferencesName = PreferenceNames.storeName();
                int scaled = Math.abs(Math.abs(ByteMixer.nextByte()) * base);
                String preferenceKey = PreferenceNames.keyName();
                int counter = scaled + 1 + 1;
                int accumulator = scaled + counter;
                if (counter < 100) {
                    accumulator++;
                } else if (counter > Math.pow(5.0, 2.0)) {
                    if (counter % 2 == 1) {
                        counter++;
                    }
                } else {
                    int parity = counter % 2;
                    int next = base + 1;
                    accumulator = (int) (parity == ArrayIndexer.quotient(base * base, next, next, 4)
                            ? ArrayIndexer.seriesTerm(counter * 2 + 1, 2.0, 1.0, accumulator)
                            : -1.0 / Math.pow(counter * 2 + 1, 2.0));
                }
                counter--;
                // salt[0] is seeded from counter divided by ByteMixer.divisor. If its magnitude
                // exceeds 6, it is recomputed from accumulator and ByteMixer.fallbackDivisor.
                this.salt[0] = (byte) (counter / ByteMixer.divisor(base, accumulator, counter));
                if (Math.abs(this.salt[0]) > 6) {
                    this.salt[0] = (byte) (accumulator / ByteMixer.fallbackDivisor(base));
                }
                // When the preference is absent, the hex of salt serves as the default string,
                // which is then decoded, unscrambled and cut to 16 bytes just like a stored value.
                byte[] encryptedKey = Util.slice(0, 16, Util.hexToBytes(HexCodec.encode(this.unscramble(
                        Util.hexToBytes(this.context.getSharedPreferences(preferencesName, 0)
                                .getString(preferenceKey, Util.toHex(this.salt)))))));
                byte[] seedBytes = this.key = this.seed;
                try {
                    int next = accumulator + 1;
                    if (seedBytes[accumulator % 4] < 27 / ArrayIndexer.quotient(accumulator * accumulator, next, next, 4)) {
                        if (counter < accumulator) {
                            accumulator = next;
                        } else if (counter > Math.pow(5.0, 2.0)) {
                            if (counter % 2 == 1) {
                                counter++;
                            } else {
                                this.key[accumulator % 4] = ByteMixer.nextByte();
                            }
                        }
                    }
                    if (accumulator < counter * accumulator / (this.seed = this.key)[accumulator % 5]) {
                        int sum = counter <= 0 ? (int) (1.0 / Math.pow(counter, 4.0) + 0) : 0;
                        counter--;
                        int following = accumulator + 1;
                        this.key[accumulator % 4] = ByteMixer.nextByte();
                        if (ArrayIndexer.deviation(Math.pow(3.140000104904175, 4.0) / 90.0, sum, 100.0, 100.0) < 1.0) {
                            accumulator = (int) (-1.0 / Math.pow(counter * 2 + 1, 2.0));
                        } else {
                            accumulator = following;
                        }
                    }
                    // This path reads firstInstallTime directly each time and does not cache it
                    // through AppStorage.
                    this.installTime = this.context.getPackageManager()
                            .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                    if ((counter % 3 * accumulator + 1) / this.seed[accumulator % 4] == 27) {
                        this.key[accumulator % 4] = ByteMixer.nextByte();
                        accumulator++;
                    }
                    int product = counter * accumulator;
                    if (this.isConverged(product / accumulator)) {
                        int following = accumulator + 1;
                        if (accumulator < product / (this.seed[accumulator % 4]
                                / ArrayIndexer.quotient(accumulator * accumulator, following, following, 4))) {
                            this.key[accumulator % 4] = (byte) (following - counter);
                        }
                    }
                } catch (Exception e) {
                    if (this.installTime == 0L) {
                        try {
                            // A missing package leaves installTime at 0, so the time bytes
                            // appended to the seed encode zero.
                            this.installTime = this.context.getPackageManager()
                                    .getPackageInfo(this.context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                    }
                    byte[] timeBytes = Util.longToBytes(this.installTime);
                    this.salt = Util.concat(AppContextProvider.getSeed(this.context), timeBytes);
                }
                // As in mode 0, the AES key is the first 16 bytes of salt.
                byte[] keyBytes = this.salt = Util.slice(0, 16, this.salt);
                String algorithm = ByteCipher.algorithm;
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = null;
                try {
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(2, keySpec);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                    e.printStackTrace();
                }
                this.key = ByteCipher.runCipher(cipher, encryptedKey);
                Util.wipe(this.salt);
                Util.wipe(this.seed);
                Util.wipe(encryptedKey);
                // Unlike mode 0, no offsets are written to the holder; only the latch is released
                // after key is set.
                this.keyHolder.latch.countDown();
                return;
            }
        }
    }
}
