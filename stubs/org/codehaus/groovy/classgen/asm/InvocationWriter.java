// Stand-in for Groovy's InvocationWriter: only the adapter for calls on the current object.
package org.codehaus.groovy.classgen.asm;

public class InvocationWriter {
    public static final MethodCallerMultiAdapter invokeMethodOnCurrent = new MethodCallerMultiAdapter("invokeMethodOnCurrent");
}
