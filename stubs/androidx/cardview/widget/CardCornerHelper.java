// Stand-in for cardview's internal shadow/corner padding helper (obfuscated as n).
package androidx.cardview.widget;

public final class CardCornerHelper {
    public static final double COS45 = Math.cos(Math.toRadians(45));
    public static int shadowPadding;

    private CardCornerHelper() {
    }

    /** Vertical inset of a card shadow: 1.5 x shadowSize, plus the corner's share when kept clear. */
    public static float calculatePadding(float radius, float shadowSize, boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (shadowSize * 1.5f + (1 - COS45) * radius) : shadowSize * 1.5f;
    }
}
