/*
 * Wraps a CommandListener so that, when the command succeeds, the navigator's root is told it
 * appeared and the view at index 0 of the root layout is removed when requested. The previous root
 * is then destroyed and cleared before success is passed on to the wrapped listener.
 */
package app.nav;

import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.react.CommandListenerAdapter;
import com.reactnativenavigation.viewcontrollers.navigator.Navigator;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

public final class ViewDismissListener extends CommandListenerAdapter {
    public final Navigator navigator;
    public final boolean removeFirstView;

    public ViewDismissListener(Navigator navigator, CommandListener listener, boolean removeFirstView) {
        super(listener);
        this.navigator = navigator;
        this.removeFirstView = removeFirstView;
    }

    @Override
    public void onSuccess(String childId) {
        navigator.root.onViewDidAppear();

        if (removeFirstView) {
            navigator.rootLayout.removeViewAt(0);
        }
        ViewController previous = navigator.previousRoot;
        if (previous != null) {
            previous.destroy();
        }
        navigator.previousRoot = null;
        // Called last, so the wrapped listener runs after the cleanup is done.
        super.onSuccess(childId);
    }
}
