package helpers;

public final class MathHelper {
    private MathHelper() {
    }

    /** Appends the exception's message and returns the whole text. */
    public static String appendCause(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }
}
