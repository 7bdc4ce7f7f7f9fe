package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

/**
 * Derives the internal secret key and stops the process on rooted devices.
 */
public final class SecretKeyDeriver {


    /**
     * The B offset.
     */
    public int offsetB;
    /**
     * The C offset.
     */
    public int offsetC;
    /**
     * The D offset.
     */
    public int offsetD;
    /**
     * The E offset.
     */
    public int offsetE;
    /**
     * The F offset.
     */
    public int offsetF;
    /**
     * The countdown latch.
     */
    public CountDownLatch latch;
    /**
     * The source buffers.
     */
    public SecretKeyLoader sourceBuffers;
    /**
     * The context of this application.
     */
    public final Context context;

    /**
     * The key.
     */
    public byte[] key = new byte[32];

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    /**
     * The cached key.
     */
    public static volatile byte[] cachedKey;

    /**
     * @param context  Context
     * @constructor Creates an instance of <code>SecretKeyDeriver       </code>
     */
    public SecretKeyDeriver(Context context) {
        this.context = context;
    }


    /**
     * Clears the cached key.
     */
    public static synchronized void clearCachedKey() {
        if (cachedKey == null) return;
        byte[] key = cachedKey;
        if (key != null) {
            Util.wipe(key);
        }

        cachedKey = null;
    }

    /**
     * Derives the internal key from the source buffers filled by the loader threads.
     *
     * @return The derived key.
     */
    public final byte[] deriveKey() {
        Context ctx = this.context;
        // Without a context it returns 16 zero bytes instead of deriving.
        if (ctx == null) return new byte[16];
        byte[] cachedKey = SecretKeyDeriver.cachedKey;
        // Returns the static cache when it is set. This method never assigns it, so otherwise
        // every call derives again.
        if (cachedKey != null) return cachedKey;

        // Refuse to run on rooted devices
        boolean isEmulatedOrRooted = false;
        // Three checks run in turn: test-keys in the build tags, an su binary at a known path,
        // then output from "which su". Each runs only if the earlier ones found nothing.
        String buildTags = Build.TAGS;
        if (buildTags != null) {
            isEmulatedOrRooted = buildTags.contains("test-keys");
        }
        if (!isEmulatedOrRooted) {
            String[] rootPaths = new String[]{
                    "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            for (String rootPath : rootPaths) {
                if (new File(rootPath).exists()) {
                    isEmulatedOrRooted = true;
                    break;
                }
            }
            if (!isEmulatedOrRooted) {
                BufferedReader reader = null;
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Any line of output counts as found. A failed exec leaves the flag false.
                    isEmulatedOrRooted = reader.readLine() != null;
                } catch (Throwable ignored) {
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored2) {
                            // ignored
                        }
                    }
                }
            }
        }

        // The status is sent before the shutdown and the process kill, because nothing after the
        // kill runs.
        if (isEmulatedOrRooted) {
            StatusNotifier.sendStatus(this.context, 56);
            TaptapService.stopSelfSafely();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // await returns only after four count-downs, one from each loader; sourceBuffers is the
        // fourth.
        this.latch = new CountDownLatch(4);
        SecretKeyLoader firstMixer = new SecretKeyLoader(0);
        SecretKeyLoader secondMixer = new SecretKeyLoader(1);

        SecretKeyLoader loader = new SecretKeyLoader(0);

        firstMixer.context = this.context;
        firstMixer.keyHolder = this;
        (new Thread(firstMixer)).start();

        secondMixer.context = this.context;
        secondMixer.keyHolder = this;
        (new Thread(secondMixer)).start();

        loader.context = this.context;
        loader.keyHolder = this;
        (new Thread(loader)).start();

        this.sourceBuffers = new SecretKeyLoader(2);
        this.sourceBuffers.context = this.context;
        this.sourceBuffers.keyHolder = this;
        (new Thread(this.sourceBuffers)).start();


        try {
            this.latch.await();
        } catch (InterruptedException e) {
            // On interrupt the method goes on with whatever the worker threads have written so
            // far.
            e.printStackTrace();
        }

        // Each of these 16 lines copies one byte from a worker buffer into key, at a position
        // computed from the offsets. All offsets must be set before the latch opens.
        this.key[ByteMixer.firstOffset(this.offsetC)] = firstMixer.key[ByteMixer.firstOffset(this.offsetD)];
        this.key[ByteMixer.combinedOffset(this.offsetB, this.offsetC, this.offsetD)] = firstMixer.key[ByteMixer.shortOffset(this.offsetE) + 1];
        this.key[ByteMixer.combinedOffset(this.offsetB, this.offsetC, this.offsetD) + ByteMixer.combinedOffset(this.offsetE, this.offsetF, this.offsetD)] = firstMixer.key[ByteMixer.longOffset(this.offsetB) - 3];
        this.key[ByteMixer.baseOffset(this.offsetC) * 2] = firstMixer.key[ByteMixer.shortOffset(this.offsetB) + 5];
        this.key[ByteMixer.baseOffset(this.offsetC) * 2 + ByteMixer.shortOffset(this.offsetB)] = secondMixer.key[ByteMixer.firstOffset(this.offsetD)];
        this.key[ByteMixer.shortOffset(this.offsetB)] = secondMixer.key[ByteMixer.shortOffset(this.offsetF) + 1];
        this.key[ByteMixer.combinedOffset(this.offsetB, this.offsetC, this.offsetD) + ByteMixer.shortOffset(this.offsetE)] = secondMixer.key[ByteMixer.longOffset(this.offsetB) - 3];
        this.key[ByteMixer.baseOffset(this.offsetC) + 3] = secondMixer.key[ByteMixer.baseOffset(this.offsetE)];
        this.key[ByteMixer.combinedOffset(this.offsetB, this.offsetC, this.offsetD) + 6] = loader.key[ByteMixer.firstOffset(this.offsetD)];
        this.key[ByteMixer.longOffset(this.offsetF) * 2] = loader.key[ByteMixer.shortOffset(this.offsetF) + 1];
        this.key[ByteMixer.shortOffset(this.offsetF) + ByteMixer.shortOffset(this.offsetE)] = loader.key[ByteMixer.combinedOffset(this.offsetB, this.offsetE, this.offsetF)];
        this.key[ByteMixer.baseOffset(this.offsetC)] = loader.key[ByteMixer.shortOffset(this.offsetB) + 5];
        this.key[ByteMixer.longOffset(this.offsetE)] = this.sourceBuffers.key[ByteMixer.firstOffset(this.offsetD)];
        this.key[ByteMixer.baseOffset(this.offsetC) + 6 - ByteMixer.shortOffset(this.offsetB)] = this.sourceBuffers.key[ByteMixer.shortOffset(this.offsetE) + ByteMixer.shortOffset(this.offsetF)];
        this.key[ByteMixer.longOffset(this.offsetE) + 7 + ByteMixer.shortOffset(this.offsetE)] = this.sourceBuffers.key[ByteMixer.shortOffset(this.offsetB) + 3];
        this.key[ByteMixer.baseOffset(this.offsetC) / 2] = this.sourceBuffers.key[ByteMixer.longOffset(this.offsetE) - 1];

        // The worker buffers are wiped once their bytes are copied.
        Util.wipe(firstMixer.key);
        Util.wipe(secondMixer.key);
        Util.wipe(loader.key);
        Util.wipe(this.sourceBuffers.key);
        // Only the first 16 of the 32 key bytes are returned.
        return Util.slice(0, 16, this.key);
    }
}
