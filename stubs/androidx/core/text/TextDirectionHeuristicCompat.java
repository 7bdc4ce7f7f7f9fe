// Stand-in for androidx.core.text.TextDirectionHeuristicCompat (androidx core is an AAR).
package androidx.core.text;

public interface TextDirectionHeuristicCompat {

    boolean isRtl(CharSequence text, int start, int count);
}
