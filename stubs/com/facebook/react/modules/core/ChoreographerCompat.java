// Stand-in for React Native's ChoreographerCompat: a lazy singleton over android.view.Choreographer.
package com.facebook.react.modules.core;

import android.view.Choreographer;

public final class ChoreographerCompat {
    private static ChoreographerCompat sInstance;

    public final Choreographer choreographer;

    private ChoreographerCompat() {
        choreographer = Choreographer.getInstance();
    }

    public static synchronized ChoreographerCompat getInstance() {
        if (sInstance == null) {
            sInstance = new ChoreographerCompat();
        }
        return sInstance;
    }
}
