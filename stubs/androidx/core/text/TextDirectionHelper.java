// Stand-in for androidx core's internal text-direction algorithm interface (obfuscated as f0).
package androidx.core.text;

public interface TextDirectionHelper {

    // 0: right-to-left, 1: left-to-right, 2: neither found.
    int isRtlText(CharSequence text, int start, int count);
}
