// Stand-in for Groovy's MethodCallerMultiAdapter: names the runtime helper a call is compiled to.
package org.codehaus.groovy.classgen.asm;

public class MethodCallerMultiAdapter {
    public final String methodName;

    public MethodCallerMultiAdapter(String methodName) {
        this.methodName = methodName;
    }
}
