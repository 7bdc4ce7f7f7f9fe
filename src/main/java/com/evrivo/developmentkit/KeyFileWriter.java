package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import numeric.ArrayIndexer;

/**
 * Derives a value the same way as PrefKeyThread and writes it to a file in the app's files
 * directory, then reports code 22 to genCallback.
 */
public final class KeyFileWriter implements Runnable {
    public static ArcBlue genCallback = null;

    public byte[] buffer = new byte[4];
    /**
     * key and context are static and shared by all instances, so context must be set before run().
     */
    public static byte[] key = new byte[16];
    public int index = 0;
    public long installTime = 47235978;
    public static Context context;

    public KeyFileWriter() {
    }

    public static byte nextRandomByte() {
        return (byte) (Math.random() % 47 + 2);
    }

    /**
     * Same as PrefKeyThread.mix: halves a and triples b while a > b, and on any exception returns
     * the middle entry of a Fibonacci table of |a|+2 entries.
     */
    public static byte mix(int a, int b) {
        if (a > b) {
            return mix(a/2, b*3);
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
     * x must not be negative, or the recursion never reaches 0.
     */
    public static double harmonicSum(int x) {
        return x == 0 ? 0 : (1.0 / x) + harmonicSum(x-1);
    }

    @Override
    public final void run() {
        byte seed = nextRandomByte();
        String keyFileStore = PreferenceNames.keyFileName();

        int value = nextRandomByte() / 4 * seed;
        int rnd2 = nextRandomByte();
        int rnd3 = nextRandomByte() / 4;

        // value is halved each pass until it is no longer above rnd3.
        do {
            if (value < 105) {
                rnd2++;
            } else if (value > Math.pow(11, 2)) {
                if (value % 2 == 1) {
                    value++;
                }
            } else if (value % 2 == ArrayIndexer.quotient(rnd3 * rnd3, rnd3 + 1, rnd3 + 1, 4)) {
                rnd2 = (int) ArrayIndexer.seriesTerm(value * 2 + 1, 2.0, 1.0, rnd2);
            } else  {
                rnd2 = (int) (-1 / Math.pow(value * 2 + 1, 2));
            }
            value /= 2;
        } while (value > rnd3);

        // Runs four passes. The first three only fill buffer[0..2] and continue; the fourth fills
        // buffer[3], derives and writes the value, then returns.
        while (true) {
            buffer[index] = nextRandomByte();

            // Counts value down to 0 before it is reloaded.
            while (value > 0) {
                Math.pow(value, 4);
                value--;
            }

            // Reads the slot after the current one, wrapping from 3 back to 0.
            value = buffer[(index + 1) % buffer.length];
            do {
                if (value < 100) {
                    rnd2++;
                } else if (value > Math.pow(11, 2)) {
                    if (value % 2 == 1) {
                        value++;
                    }
                } else if (value % 2 != ArrayIndexer.quotient(rnd3 * rnd3, rnd3 + 1, rnd3 + 1, 4)) {
                    float sum = 0;
                    for (; value > 0; value--)
                        sum = (float) ArrayIndexer.seriesTerm(value, 4.0, 1.0, sum);
                    if (ArrayIndexer.deviation(Math.pow(3.14, 4) / 90, sum, 100.0, 100.0) < 1.0)
                        rnd2 = (int) (-1 / Math.pow(value * 2 + 1, 2));
                } else {
                    rnd2 = (int) ArrayIndexer.seriesTerm(value * 2 + 1, 2.0, 1.0, rnd2);
                }
                value /= 3;

            } while (value > rnd3);

            // index++ < 3 holds only for index 0, 1 and 2.
            if (index++ < 3) {
                continue;
            }

            byte[] bb = buffer;

            try {
                installTime = AppStorage.getInstallTime(context);

                // 0 means no install time was saved yet. firstInstallTime is read once and
                // persisted so that later runs agree.
                if (installTime == 0) {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                    installTime = pInfo.firstInstallTime;
                    AppStorage.setInstallTime(context, installTime);
                }
            } catch (PackageManager.NameNotFoundException ex) {
            }

            // If the lookup above threw NameNotFoundException, installTime is still 0 here, and
            // the lookup is tried again inside this block.
            try {
                if (buffer[rnd2 % 4] < 27 / ArrayIndexer.quotient(rnd2 * rnd2, rnd2 + 1, rnd2 + 1, 4)) {
                    bb[rnd2 % 4] = nextRandomByte();
                }

                buffer = bb;

                if (rnd3 < value * rnd2 / bb[rnd2 % 5]) {
                    bb[rnd2++ % 4] = nextRandomByte();
                }

                installTime = AppStorage.getInstallTime(context);

                if (installTime == 0) {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                    installTime = pInfo.firstInstallTime;
                    AppStorage.setInstallTime(context, installTime);
                }

                if ((value % 3 * rnd3 + 1) / buffer[rnd2 % 4] == 27) {
                    bb[rnd2++ % 4] = nextRandomByte();
                }

                if (rnd3 < value * rnd2 / (buffer[rnd2 % 4] /
                        ArrayIndexer.quotient(rnd2 * rnd2, rnd2 + 1, rnd2 + 1, 4))) {
                    bb[rnd2++ % 4] = nextRandomByte();
                }
            } catch (Exception ex) {
                byte[] installToken = Util.longToBytes(installTime);

                // key is replaced only when a step of this try block throws.
                key = Util.concat(AppContextProvider.getSeed(context), installToken);
            }

            // Interleave each buffer byte with a random byte until the copy runs past the end
            byte masker = (byte) (rnd2 % 9764);
            // Worked: a 4-byte buffer becomes 8 bytes, with each original byte followed by a
            // random one. Copying bb[bb.length] throws, and that ends the loop.
            byte[] tbuffer = new byte[bb.length * 2];
            for (int i = 0, ti = 0; ; i++) {
                try {
                    byte[] lowOrderArr = new byte[1];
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
            // 10 bytes for a 4-byte buffer: the mix byte, the 8 interleaved bytes and the harmonic
            // byte.
            byte[] hashInput = Util.concat(hashPart, bb);

            hashPart[0] = (byte)(harmonicSum(rnd3));
            hashInput = Util.concat(hashInput, hashPart);
            byte[] digest = Util.transform(Util.slice(2, 8, ByteCipher.hmacSha256(Util.toHex(key), hashInput)));

            key = Util.slice(0, 16, key);
            byte[] hk = ByteCipher.encryptEcb(key, digest);

            byte[] hashKey = Util.hexToBytes(HexCodec.encode(hk));

            byte[] value2;
            if (hashKey == null || hashKey.length == 0) {
                value2 = null;
            } else {
                // Same reordering as in PrefKeyThread, and it needs at least 32 bytes. The first
                // branch swaps the 4-byte halves of each 8-byte block, the second swaps the 2-byte
                // pairs of each 4-byte block, and byte 32 keeps hashKey[10].
                if (hashKey[10] > 0) {
                    value2 = new byte[hashKey.length + 1];
                    for (int i = 0, i2 = 0; i < hashKey.length/2; i++, i2 = (i2 % 4 != 3 ? i2 + 1 : i2 + 5)) {
                        byte currentChar = hashKey[i2];
                        value2[i2] = hashKey[i2+4];
                        value2[i2+4] = currentChar;
                    }

                    value2[32] = hashKey[10];
                } else {
                    value2 = new byte[hashKey.length + 1];
                    for (int i = 0, i2 = 0; i < hashKey.length/2; i++, i2 = (i2 % 2 == 0 ? i2 + 1 : i2 + 3)) {
                        byte currentChar = hashKey[i2];
                        value2[i2] = hashKey[i2+2];
                        value2[i2+2] = currentChar;
                    }

                    value2[32] = hashKey[10];
                }
            }
            byte[] finalKey = value2;

            File keyFile  = new File(context.getFilesDir(), keyFileStore);

            FileOutputStream fos = null;
            try {
                // FileOutputStream without append truncates the file, so each run replaces its
                // whole content. Write errors are ignored.
                fos = new FileOutputStream(new File(keyFile.getPath()));
                fos.write(finalKey, 0, finalKey.length);

            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
            } finally {
                // close runs in finally, so the stream is released even when the write fails.
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException ex) {
                }
            }

            Util.wipe(key);
            Util.wipe(buffer);
            Util.wipe(finalKey);

            GenThreadListener listener = genCallback;
            if (listener != null) listener.onGenThreadCompleted(22);
            // This return ends the while (true) loop after its single full pass.
            return;
        }
    }
}
