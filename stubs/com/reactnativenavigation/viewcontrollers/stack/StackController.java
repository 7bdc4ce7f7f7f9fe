// Stand-in for react-native-navigation's StackController: a stack of screens, root first.
package com.reactnativenavigation.viewcontrollers.stack;

import com.reactnativenavigation.options.Options;
import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StackController extends ViewController {
    public final List<ViewController> children;

    public StackController(String id, ViewController... children) {
        super(id);
        this.children = new ArrayList<>(Arrays.asList(children));
    }

    /** Removes and destroys the top screen; the root stays. */
    public void pop(Options options, CommandListener listener) {
        if (children.size() <= 1) {
            listener.onError("Nothing to pop");
            return;
        }
        ViewController disappearing = children.remove(children.size() - 1);
        disappearing.destroy();
        children.get(children.size() - 1).onViewDidAppear();
        listener.onSuccess(disappearing.getId());
    }

    /** Removes and destroys every screen above the root. */
    public void popToRoot(Options options, CommandListener listener) {
        while (children.size() > 1) {
            children.remove(children.size() - 1).destroy();
        }
        ViewController root = children.get(0);
        root.onViewDidAppear();
        listener.onSuccess(root.getId());
    }
}
