// Stand-in for an appcompat widget lambda holder (an AAR): the end-icon delegate
// it carries.
package androidx.appcompat.widget;

public class EndIconDelegateHolder {
    public final Object endIconDelegate;

    public EndIconDelegateHolder(Object endIconDelegate) {
        this.endIconDelegate = endIconDelegate;
    }
}
