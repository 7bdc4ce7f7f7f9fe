/*
 * Runs a pop command against a StackController. Kind 0 pops the whole stack back to its root, and
 * any other kind pops one screen. Both branches forward the same stored options and command
 * listener, so the listener that receives the result is the one the creator supplied.
 */
package app.nav;

import com.reactnativenavigation.options.Options;
import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.utils.Functions;
import com.reactnativenavigation.viewcontrollers.stack.StackController;

public final class StackPopAction implements Functions.Func1<StackController> {
    public final int kind;
    public final Options options;
    public final CommandListener listener;

    public StackPopAction(Options options, CommandListener listener, int kind) {
        this.kind = kind;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void run(StackController stackController) {
        switch (kind) {
            case 0:
                stackController.popToRoot(options, listener);
                return;
            default:
                stackController.pop(options, listener);
                return;
        }
    }
}
