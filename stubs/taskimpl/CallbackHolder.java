// Stand-in for Play services tasks' completion-listener holders (library internals, merged): a lock
// and the listener (or, for continueWith, the continuation and the task it completes).
package taskimpl;

public class CallbackHolder {
    public final Object primary;
    /** set to null once no listener is left */
    public Object secondary;

    public CallbackHolder(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
