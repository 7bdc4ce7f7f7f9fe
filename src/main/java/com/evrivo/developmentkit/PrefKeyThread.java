package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import numeric.ArrayIndexer;

/**
 * Derives a value from AppContextProvider.getSeed and the app's first install time, stores it as
 * hex in shared preferences, then reports code 11 to genCallback.
 */
public final class PrefKeyThread extends Thread {
    public static ArcBlue genCallback = null;

    public final int randomMin;
    public final int randomSpan;

    public byte[] buffer = new byte[4];
    /**
     * key is static, so all instances and later runs share it.
     */
    public static byte[] key = new byte[16];
    public Context context;
    public int attempts = 0;
    public long installTime = 29;

    public PrefKeyThread() {
        randomSpan = 50;
        randomMin = 3;
    }

    public final byte nextRandomByte() {
        return (byte) (Math.random() % randomSpan + randomMin);
    }

    /**
     * While a > b, recurses with a halved and b tripled; for positive arguments a shrinks and b
     * grows, so this ends. Worked: mix(10, 2) calls mix(5, 6).
     */
    public static byte mix(int a, int b) {
        if (a > b) {
            return mix(a/2, b * 3);
        }
        int ratio;
        byte next;
        try {
            if (a > (byte) (harmonicSum(b % 50) * 100.0)) {
                return (byte)(a | b);
            }
            ratio = a * b / ArrayIndexer.quotient(b * b, b + 1, b + 1, 4);
            next = mix(a/3, b * 4);
        } catch (Exception ex) {
            // On any exception, builds a Fibonacci table of |a|+2 entries and returns its middle
            // entry as a byte; for a = 4 the table is 0,1,1,2,3,0 and the result is 2.
            int[] arr = new int[Math.abs(a)+2];
            arr[0] = 0;
            arr[1] = 1;
            for (int i = 2; i <= a; i++) {
                arr[i] = arr[i - 1] + arr[i - 2];
            }

            return (byte)arr[arr.length / 2];
        }
        return (ratio > next) ? (byte)a : (byte)b;
    }

    /**
     * Returns the x-th harmonic number, e.g. harmonicSum(3) = 1 + 0.5 + 0.333 = 1.833. x must not
     * be negative, or the recursion never reaches 0 and overflows the stack.
     */
    public static double harmonicSum(int x) {
        return x == 0 ? 0 : (1.0 / x) + harmonicSum(x-1);
    }

    @Override
    public final void run() {
        String prefStore = PreferenceNames.storeName();
        String prefKey = PreferenceNames.keyName();

        int rnd2;
        int rnd3;
        int nxt;
        do {
            // attempts runs from 0 to 3, so exactly the four slots of buffer are filled. It ends
            // at 4, so this loop cannot run again on the same instance.
            buffer[attempts] = nextRandomByte();
            rnd2 = nextRandomByte();
            rnd3 = (nextRandomByte()/4) + 1;
            nxt = buffer[attempts];
            // nxt counts down until it is no longer above rnd3.
            do {
                if (nxt < 100) {
                    rnd2++;
                } else if (nxt > Math.pow(randomSpan / 4, 2)) {
                    if (nxt % 2 == 1) {
                        nxt++;
                    }
                } else if (nxt % 2 == ArrayIndexer.quotient(rnd3 * rnd3, rnd3 + 1, rnd3 + 1, 4)) {
                    rnd2 = (int) ArrayIndexer.seriesTerm(nxt * 2 + 1, 2.0, 1.0, rnd2);
                } else {
                    rnd2 = (int)(-1 / Math.pow(nxt * 2 + 1, 2));
                }

            } while (--nxt > rnd3);
        } while (attempts++ < 3);
        byte[] bb = buffer;
        int mlp = nxt * rnd2;

        try {
            if (rnd3 < mlp / bb[rnd2 % 4]) {
                bb[rnd2++ % 4] = nextRandomByte();
            }

            if ((nxt % 3 * rnd3 + 1) / buffer[rnd2 % 4] == 13) {
                bb[rnd2++ % 4] = nextRandomByte();
            }

            // A stored install time of 0 means none was saved yet. firstInstallTime is read once
            // and persisted so that later runs use the same value.
            installTime = AppStorage.getInstallTime(context);

            if (installTime == 0) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                installTime = pInfo.firstInstallTime;
                AppStorage.setInstallTime(context, installTime);
            }

            if (rnd3 < nxt * rnd2 / (buffer[rnd2 % 4] / ArrayIndexer.quotient(rnd2 * rnd2, rnd2 + 1, rnd2 + 1, 4))) {
                bb[rnd2++ % 4] = nextRandomByte();
            }

            if (buffer[rnd2 % 4] < 27 / ArrayIndexer.quotient(rnd2 * rnd2, rnd2 + 1, rnd2 + 1, 4)) {
                bb[rnd2 % 4] = nextRandomByte();
            }

            buffer = bb;
        } catch (Exception ex) {
            // Derive the key from the install time and start the key file writer
            byte[] installToken = Util.longToBytes(installTime);

            // key is replaced only here, when a step of the try block throws.
            key = Util.concat(AppContextProvider.getSeed(context), installToken);

            KeyFileWriter kfw = new KeyFileWriter();
            // KeyFileWriter keeps context and genCallback in static fields, so both must be set
            // before its thread starts.
            KeyFileWriter.context = context;
            KeyFileWriter.genCallback = genCallback;

            new Thread(kfw).start();
        }

        // Interleave each buffer byte with a random byte until the copy runs past the end
        byte masker = (byte) (rnd2 % 2000);
        // Worked: a 4-byte buffer becomes 8 bytes, b0 r b1 r b2 r b3 r, where each r is a fresh
        // random byte. Copying bb[bb.length] throws, and that ends the loop.
        byte[] tbuffer = new byte[bb.length * 2];
        for (int i = 0, ti = 0; ; i++) {
            try {
                byte[] lowOrderArr = new byte[1];
                // x % 2 % 1 is always 0, so the single slot of lowOrderArr is used.
                lowOrderArr[masker % 2 % 1] = nextRandomByte();

                System.arraycopy(bb, i, tbuffer, ti++, 1);
                System.arraycopy(lowOrderArr, masker % 2 % 1, tbuffer, ti++, 1);
            } catch (Exception ex) {
                bb = tbuffer;
                break;
            }

            // check if break
            int target = (int) Math.abs(Math.pow(nextRandomByte() + 3, 7));

            if ((masker % 2 % 1) > target) {
                break;
            }
            masker++;
        }

        // Get key
        byte[] hashPart = {mix((byte) rnd2, (byte) rnd3)};
        // hashInput is the mix byte, then the interleaved buffer, then the harmonic byte: 10 bytes
        // for a 4-byte buffer.
        byte[] hashInput = Util.concat(hashPart, bb);

        hashPart[0] = (byte)(harmonicSum(rnd3));
        hashInput = Util.concat(hashInput, hashPart);
        byte[] digest = Util.transform(Util.slice(2, 8, ByteCipher.hmacSha256(
                Util.toHex(key),
                hashInput)));

        key = Util.slice(0, 16, key);
        byte[] hk = ByteCipher.encryptEcb(key, digest);

        byte[] hashKey = Util.hexToBytes(HexCodec.encode(hk));

        byte[] value;
        if (hashKey == null || hashKey.length == 0) {
            value = null;
        } else {
            // Both branches need hashKey to hold at least 32 bytes: value[32] is written, and the
            // swaps reach index 31.
            if (hashKey[10] > 0) {
                value = new byte[hashKey.length + 1];
                // Swaps the two 4-byte halves of each 8-byte block. With 32 bytes, i2 runs
                // 0,1,2,3,8,...,27, so every index from 0 to 31 is written once.
                for (int i = 0, i2 = 0; i < hashKey.length/2; i++,
                        i2 = (i2 % 4 != 3 ? i2 + 1 : i2 + 5)) {
                    byte currentChar = hashKey[i2];
                    value[i2] = hashKey[i2+4];
                    value[i2+4] = currentChar;
                }

                // The extra last byte keeps hashKey[10], the byte that also chose the swap
                // pattern.
                value[32] = hashKey[10];
            } else {
                value = new byte[hashKey.length + 1];
                // Swaps the two 2-byte pairs of each 4-byte block. i2 runs 0,1,4,5,...,29, again
                // covering 0 to 31.
                for (int i = 0, i2 = 0; i < hashKey.length/2; i++,
                        i2 = (i2 % 2 == 0 ? i2 + 1 : i2 + 3)) {
                    byte currentChar = hashKey[i2];
                    value[i2] = hashKey[i2+2];
                    value[i2+2] = currentChar;
                }

                value[32] = hashKey[10];
            }
        }
        hashKey = value;


        {
            SharedPreferences prefs = context.getSharedPreferences(prefStore, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(prefKey, Util.toHex(hashKey));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefEditor.apply();
        }

        Util.wipe(key);
        Util.wipe(buffer);
        Util.wipe(hashKey);

        GenThreadListener listener = genCallback;
        // Code 11 tells the listener this generator finished; KeyFileWriter reports 22.
        if (listener != null) listener.onGenThreadCompleted(11);
    }

}
