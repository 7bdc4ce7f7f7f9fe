// Stand-in for Play services iid's request failure (zzaa, an obfuscated name of the AAR): an error
// code and a message.
package com.google.android.gms.iid;

public class zzaa extends Exception {
    public final int code;

    public zzaa(int code, String message) {
        super(message);
        this.code = code;
    }
}
