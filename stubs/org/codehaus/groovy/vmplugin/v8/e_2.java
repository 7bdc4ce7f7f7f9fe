// Stand-in for Groovy's MethodHandleWrapper (obfuscated e_2): a selected call target and whether a
// call site may keep it.
package org.codehaus.groovy.vmplugin.v8;

import java.lang.invoke.MethodHandle;

public class e_2 {
    public final MethodHandle a;
    /** canSetTarget */
    public final boolean c;

    public e_2(MethodHandle target, boolean canSetTarget) {
        this.a = target;
        this.c = canSetTarget;
    }
}
