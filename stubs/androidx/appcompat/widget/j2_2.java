// Stand-in for an appcompat widget lambda holder (obfuscated j2_2, an AAR): the end-icon delegate
// it carries.
package androidx.appcompat.widget;

public class j2_2 {
    public final Object endIconDelegate;

    public j2_2(Object endIconDelegate) {
        this.endIconDelegate = endIconDelegate;
    }
}
