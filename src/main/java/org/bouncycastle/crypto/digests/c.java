package org.bouncycastle.crypto.digests;

/** The app's string-joining helper (it only shares the package name with Bouncy Castle). */
public final class c {
    private c() {
    }

    public static String q(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
