// Stand-in for React Native's ReactChoreographer (com.facebook.react:react-android, an AAR with
// native code): only the lazily filled choreographer field that app/tasks/TaskRunner sets.
package com.facebook.react.modules.core;

public final class ReactChoreographer {
    /** Filled on first use, under the class lock. */
    public ChoreographerCompat a;
}
