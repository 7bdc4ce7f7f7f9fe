// Stand-in for Groovy's MethodHandleWrapper: a selected call target and whether a call site may
// keep it.
package org.codehaus.groovy.vmplugin.v8;

import java.lang.invoke.MethodHandle;

public class MethodHandleWrapper {
    public final MethodHandle targetMethodHandle;
    public final boolean canSetTarget;

    public MethodHandleWrapper(MethodHandle target, boolean canSetTarget) {
        this.targetMethodHandle = target;
        this.canSetTarget = canSetTarget;
    }
}
