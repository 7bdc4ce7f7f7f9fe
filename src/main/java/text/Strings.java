package text;

/**
 * The app's string-joining helper. Kept here rather than in Bouncy Castle's digests package, whose
 * jar is signed: a class of ours there fails to load beside the real digests.
 */
public final class Strings {
    private Strings() {
    }

    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
