// Stand-in for androidx.lifecycle:lifecycle-process (an AAR): the lifecycle of the whole app,
// started while any activity is started and resumed while any is resumed. init() is what the
// library's startup initializer does on a phone.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final LinkedHashMap<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();

    private Lifecycle.State state = Lifecycle.State.CREATED;

    private int started;

    private int resumed;

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            // A new observer is brought up to the current state, as the library does.
            eventObserver.onStateChanged(INSTANCE, Lifecycle.Event.ON_CREATE);
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                eventObserver.onStateChanged(INSTANCE, Lifecycle.Event.ON_START);
            }
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                eventObserver.onStateChanged(INSTANCE, Lifecycle.Event.ON_RESUME);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }
    };

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    // Called once per app start, which begins the app's lifecycle afresh.
    public static void init(Context context) {
        INSTANCE.observers.clear();
        INSTANCE.state = Lifecycle.State.CREATED;
        INSTANCE.started = 0;
        INSTANCE.resumed = 0;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (INSTANCE.started++ == 0) {
                    INSTANCE.dispatch(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (INSTANCE.resumed++ == 0) {
                    INSTANCE.dispatch(Lifecycle.Event.ON_RESUME);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (--INSTANCE.resumed == 0) {
                    INSTANCE.dispatch(Lifecycle.Event.ON_PAUSE);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--INSTANCE.started == 0) {
                    INSTANCE.dispatch(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void dispatch(Lifecycle.Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
            observer.onStateChanged(this, event);
        }
    }
}
