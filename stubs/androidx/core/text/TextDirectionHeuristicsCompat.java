// Stand-in for androidx.core.text.TextDirectionHeuristicsCompat (androidx core is an AAR): LTR only.
package androidx.core.text;

public final class TextDirectionHeuristicsCompat {
    public static final TextDirectionHeuristicCompat LTR = new TextDirectionHeuristicCompat() {
        @Override
        public boolean isRtl(CharSequence text, int start, int count) {
            return false;
        }
    };

    private TextDirectionHeuristicsCompat() {
    }
}
