package app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.view.View;

import com.reactnativenavigation.options.Options;
import com.reactnativenavigation.react.CommandListener;
import com.reactnativenavigation.viewcontrollers.navigator.Navigator;
import com.reactnativenavigation.viewcontrollers.stack.StackController;
import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final List<String> events = new ArrayList<>();
    private final CommandListener listener = new CommandListener() {
        public void onSuccess(String childId) { events.add("success " + childId); }
        public void onError(String message) { events.add("error " + message); }
    };

    @Test
    public void popsOneScreenOrBackToTheRoot() {
        ViewController root = new ViewController("root");
        ViewController top = new ViewController("top");
        StackController stack = new StackController("stack", root, new ViewController("mid"), top);
        new StackPopAction(new Options(), listener, 1).run(stack);
        assertTrue(top.isDestroyed);
        assertEquals(2, stack.children.size());
        new StackPopAction(new Options(), listener, 0).run(stack);
        assertEquals(List.of(root), stack.children);
        assertEquals(List.of("success top", "success root"), events);
    }

    @Test
    public void afterSetRootTheOldRootIsDestroyedBeforeSuccessIsForwarded() {
        Navigator navigator = new Navigator();
        navigator.root = new ViewController("new") {
            @Override
            public void onViewDidAppear() { events.add("appear"); }
        };
        ViewController previous = new ViewController("old") {
            @Override
            public void destroy() { events.add("destroy"); }
        };
        navigator.previousRoot = previous;
        navigator.rootLayout = new FrameLayout(RuntimeEnvironment.getApplication());
        View first = new View(RuntimeEnvironment.getApplication());
        navigator.rootLayout.addView(first);
        navigator.rootLayout.addView(new View(RuntimeEnvironment.getApplication()));
        ViewDismissListener dismiss = new ViewDismissListener(navigator, listener, true);
        dismiss.onSuccess("new");
        assertEquals(List.of("appear", "destroy", "success new"), events);
        assertEquals(1, navigator.rootLayout.getChildCount());
        assertNull(navigator.previousRoot);

        new ViewDismissListener(navigator, null, false).onSuccess("again");
        assertEquals(1, navigator.rootLayout.getChildCount());
    }
}
