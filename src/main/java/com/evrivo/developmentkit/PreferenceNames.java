package com.evrivo.developmentkit;

/**
 * Names of the key record stores. Writers (PrefKeyThread, KeyFileWriter) and the reader
 * (SecretKeyLoader) must use the same names.
 */
public final class PreferenceNames {
    private PreferenceNames() {
    }

    public static String keyFileName() {
        return "kit_key.bin";
    }

    public static String storeName() {
        return "kit_key_store";
    }

    public static String keyName() {
        return "kit_key";
    }
}
