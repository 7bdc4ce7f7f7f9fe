// Stand-in for Play services cloudmessaging's request failure (zzp, an obfuscated name of the AAR): an error
// code and a message.
package com.google.android.gms.cloudmessaging;

public class zzp extends Exception {
    public final int code;

    public zzp(int code, String message) {
        super(message);
        this.code = code;
    }
}
